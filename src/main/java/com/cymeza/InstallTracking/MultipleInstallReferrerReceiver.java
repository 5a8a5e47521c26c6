/*
 * Hands an incoming broadcast on to other receivers named in this receiver's own manifest
 * meta-data. It reads its receiver info with meta-data from the package manager and walks every
 * key with the prefix. For each one, it creates the named class by reflection and calls its
 * onReceive with the same context and intent. A failure for one class is logged and the loop moves
 * on to the next key, while any other failure ends the pass with a warning.
 */
package com.cymeza.InstallTracking;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Set;

/**
 * MultipleInstallReferrer allows multiple
 * install referrer recievers
 * which are specified in the android manifest file as meta data and start with "CYMEZA_FORWARD_REFERRAL"
 * e.g.
 * <meta-data android:name="CYMEZA_FORWARD_REFERRAL_1" android:value="com.vungle.publisher.analytics.ReferralStorageReceiver" />
 */

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "UnityCymezaActivity";
    private static final String SUBSTRING_KEY = "CYMEZA_FORWARD_REFERRAL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "Received Referral Intent");

        try {

            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager == null) {
                return; // NO package manager
            }

            // Names this class itself, so getReceiverInfo returns the manifest entry and meta-data
            // declared for this receiver.
            ComponentName myReceiver = new ComponentName(context, MultipleInstallReferrerReceiver.class);

            // Load this class meta data and look for "CYMEZA_FORWARD_REFERRAL_nnn" values
            ActivityInfo ai = pkgManager.getReceiverInfo(myReceiver, PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                return;  // No info
            }

            Set<String> keys = ai.metaData.keySet();
            if (keys == null) {
                return;
            }

            for(String key:keys) {
                // The prefix test ignores case, so "cymeza_forward_referral_2" matches while
                // "OTHER_KEY" and keys shorter than the prefix are skipped.
                if (!key.regionMatches(true, 0, SUBSTRING_KEY, 0, SUBSTRING_KEY.length())) {
                    continue;
                }

                //This metadata item is one we're looking for

                Log.i(LOG_TAG, "Found Forwarding : " + key);

                // Declared outside the try so the catch can name the class in its warning.
                String className = "";
                try {
                    className = ai.metaData.getString(key);
                    Class<?> forwardAppCls = Class.forName(className);
                    // The class needs a no-arg constructor and must extend BroadcastReceiver, or
                    // this throws and only this key is skipped.
                    BroadcastReceiver forwardApp = (BroadcastReceiver) forwardAppCls.newInstance();
                    forwardApp.onReceive(context, intent);
                    Log.i(LOG_TAG, "Successfully forwarded install notification to " + className);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Could not forward Market's INSTALL_REFERRER intent to " + className);

                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Unhandled exception while forwarding install intents. Possibly lost some install information", e);
        }
    }
}
