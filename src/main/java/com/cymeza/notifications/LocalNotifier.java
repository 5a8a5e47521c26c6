/*
 * Handles alarm and delete broadcasts by the integer stored under L_TYPE_KEY. Type 1 logs and
 * posts a notification with the bundled message, and type 2 clears posted notifications and the
 * stored message history. Any other type, or a missing key, does nothing.
 */
package com.cymeza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.notifications.logs.NotificationTrackingHelper;

public class LocalNotifier extends BroadcastReceiver {

    private static final String TAG = "Notification";
    public static final int NotificationShowType = 1;
    public static final int ClearMessagesType = 2;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Raceived intent. Start process ...");
        Bundle bundle = intent.getExtras();
        // NotificationsHelper.Schedule and NotificationSender's delete intent both set this key;
        // an intent without it is dropped.
        if (!bundle.containsKey(NotificationKeys.L_TYPE_KEY)) {
            Log.d(TAG, "Type not found. Stop process.");
            return;
        }
        final int type = bundle.getInt(NotificationKeys.L_TYPE_KEY);
        switch (type) {
            case NotificationShowType:
                String message = bundle.getString(NotificationKeys.L_MESSAGE_KEY);

                // A show request without a message is ignored entirely, so it is neither logged
                // nor posted.
                if (message != null)
                {
                    // Use default sound value, if local notification not contain information
                    final boolean enableSound = bundle.getBoolean(NotificationKeys.L_SOUND_KEY, true);

                    // The log entry is written before posting; LogLocalNotification skips it while
                    // the activity is visible.
                    NotificationTrackingHelper.LogLocalNotification(context, bundle);
                    NotificationSender.SendNotification(context, message, enableSound);
                }
                break;

            case ClearMessagesType:
                NotificationSender.ClearMessages(context);
                break;

            default:
                break;
        }
    }
}
