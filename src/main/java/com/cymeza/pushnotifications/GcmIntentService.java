/*
 * Handles each incoming cloud-messaging intent on the IntentService worker thread. Intents without
 * extras are dropped, send-error and deleted-message events are only logged, and ordinary messages
 * go to sendNotification. sendNotification tries three handlers in a fixed order:
 * KayakoNotificationHelper.ProcessNotification, then ProcessGamePush, then ProcessUnknown. It
 * stops at the first one that returns true. Each handler checks its required keys with
 * GcmNotificationHelper.ContainsStringKey before reading them, so a payload goes to the first
 * handler whose key set it fully satisfies.
 */
package com.cymeza.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymeza.notifications.NotificationKeys;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

public class GcmIntentService extends IntentService
{
    public static final String TAG = "GCMIntentService";
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // The empty-extras check comes before the type checks, so even a send-error or deleted
        // event that arrives without extras is not logged.
        if (extras == null || extras.isEmpty())
        {
            return;
        }

        // Any message type other than the three tested, including a null type, falls through and
        // nothing is done.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
        {
            Log.e(TAG, "Send error: " + extras.toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        {
            Log.w(TAG, "Deleted messages on server: " + extras.toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        {
            sendNotification(extras);
            Log.i(TAG, "Received: " + extras.toString());
        }
    }

    private void sendNotification(Bundle data)
    {
        // Order matters because ProcessUnknown needs only the message key and would accept almost
        // every payload if it ran first. The stricter key sets must be tried before it.
        if (KayakoNotificationHelper.ProcessNotification(this, data))
            return;

        if (ProcessGamePush(data))
            return;

        if (ProcessUnknown(data))
            return;
        
    	Log.e(TAG, "Push notification error: can't process notification data");
    }

    private boolean ProcessGamePush(Bundle data)
    {
        // A game push needs all four keys, each with a non-blank string value. A payload missing
        // only the date key fails here and falls through to ProcessUnknown.
        if (data == null ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_SOUND) ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_ID) ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_MESSAGE) ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_DATE))
        {
            return false;
        }

    	try
    	{
	    	// Sound is on unless the value is exactly "0", so "1", "yes" or " 0" all enable it.
	    	// The "1" default is never used here, because the check above requires the key.
	    	boolean sound = !data.getString(NotificationKeys.P_EXTRA_SOUND, "1").equals("0");
	    	String message = data.getString(NotificationKeys.P_EXTRA_MESSAGE);

            // Tracking is logged before the notification is shown. If either call throws, this
            // returns false and sendNotification moves on to ProcessUnknown, which may still show
            // the same message.
            NotificationTrackingHelper.LogPushNotification(this, data);
            NotificationSender.SendNotification(this, message, sound);
    	}
    	catch (Exception ex)
    	{
            Log.e(TAG, ex.getMessage());
            return false;
    	}

    	Log.i(TAG, "Push processed as 'Game push'");
    	return true;
    }
    
    private boolean ProcessUnknown(Bundle data)
    {
        if (data == null || !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_MESSAGE))
        {
            return false;
        }

    	// The sound key is optional here, so a missing key falls back to "1" and the notification
    	// plays sound.
    	boolean sound = !data.getString(NotificationKeys.P_EXTRA_SOUND, "1").equals("0");
    	String message = data.getString(NotificationKeys.P_EXTRA_MESSAGE);
    	
    	NotificationSender.SendNotification(this, message, sound);

    	Log.i(TAG, "Push processed as 'Unknown'");
    	return true;
    }
}
