package com.cymeza.InstallTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymeza.unity.UnityMessage;

import java.net.URLDecoder;

/**
 * Keeps the store's install referrer and hands it to a Unity object. The referrer and the request
 * for it can arrive in either order, so both are held in static fields.
 */
public class InstalTrackingReceiver extends BroadcastReceiver {

    // The Action name used by Market to communicate with third parties
    private static final String ActionName = "com.android.vending.INSTALL_REFERRER";

    //The key name used to retrieve information
    private static final String ReferrerKey = "referrer";

    //Log tag
    private static final String TAG = "InstalTrackingReceiver";

    /**
     * Cached so a referrer that arrives before the game registers its receiver can still be
     * delivered later.
     */
    private static volatile String _installInfo;
    private static volatile String _receiverName;

    public InstalTrackingReceiver(){

    }

    /**
     * Method for requesting install information received from the store.
     * @param receiverName The name of the game object in the game that will receive the information
     */
    public static void RequestInstallInfo(String receiverName)
    {
        // If a referrer is already cached it is sent at once. Otherwise it is sent when the
        // broadcast arrives.
        _receiverName=receiverName;
        sendInstallInfo(_installInfo);
    }

    /**
     * Callback method called by Android OS when a broadcast is received
     * @param context The Context in which the receiver is running
     * @param intent The intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ActionName.equals(intent.getAction())) {
            try {
                String rawReferrer = intent.getStringExtra(ReferrerKey);
                if (rawReferrer != null && !rawReferrer.isEmpty()) {
                    // Example: "utm_source%3Dabc%26x%3D1" decodes to "utm_source=abc&x=1". One
                    // that can't be decoded is kept as it came.
                    try {
                        _installInfo = URLDecoder.decode(rawReferrer,"UTF-8");
                    } catch (IllegalArgumentException e) {
                        _installInfo = rawReferrer;
                    }
                    Log.i(TAG, "Received referrer =  " +_installInfo);

                    // Sent now only if a receiver name has already been set, so the game may get
                    // the value twice.
                    sendInstallInfo(_installInfo);
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
            }
        }
    }

    private static void sendInstallInfo(String installInfo)
    {
        // Both values must be present, otherwise nothing is sent and the value stays cached.
        if(installInfo!=null && !installInfo.isEmpty() && _receiverName!=null && !_receiverName.isEmpty()) {
            //Send data to the game
            new UnityMessage(_receiverName, "OnInstallInfoReceived").sendString(installInfo);
        }
    }
}
