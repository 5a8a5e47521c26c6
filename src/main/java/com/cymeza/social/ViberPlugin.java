package com.cymeza.social;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class ViberPlugin
{
    private static final String ViberPackageName = "com.viber.voip";
    private static final String Tag = "ViberPlugin";

    @UnityCallable
    public static boolean IsAvailable()
    {
        // Any exception, including NameNotFoundException when the package is not installed, gives
        // false.
        boolean result = true;
        try
        {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(ViberPackageName, PackageManager.GET_ACTIVITIES);
        }
        catch (Exception ex) {
            Log.e(Tag, ex.getMessage());
            result = false;
        }

        return result;
    }

    @UnityCallable
    public static void Connect(String appId, int scope)
    {
        // scope is formatted as a decimal. The key hash is URL-encoded, so that a "+" in it stays;
        // it is "" when it could not be computed.
        Uri viberUri = Uri.parse(String.format("viber://auth/?app-id=%s&scope=%d&identifier=%s", appId, scope, Uri.encode(getKeyHash())));
        Intent authIntent = new Intent(Intent.ACTION_VIEW, viberUri);
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException back
        // to the Unity caller.
        UnityPlayer.currentActivity.startActivity(authIntent);
    }

    private static String getKeyHash() {
        try {
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                    UnityPlayer.currentActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;
            // Only the first signature is hashed, and an empty array gives an empty identifier.
            if (signatures.length == 0)
                return "";

            Signature signature = signatures[0];
            MessageDigest md;
            // In Java's standard algorithm names "SHA" means SHA-1, a 20-byte digest. That encodes
            // to 28 Base64 characters, ending in one "=".
            md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            // Base64.DEFAULT ends its output with a line break, which trim and replace remove so
            // the URI parameter is a single line.
            return keyHash.trim().replace("\n","");

        } catch (Exception ex) {
            Log.e(Tag, ex.getMessage());
            return "";
        }
    }
}
