/*
 * Handles a push that carries the ticket key plus message, sound and id. It passes the ticket and
 * id values to KayakoHelper.onKayakoAnswerReceived as the question and answer ids. A notification
 * tagged OPENED_FROM_KAYAKO is shown only when CustomApplication reports the activity as not
 * visible. Returning false, on missing keys or any exception, lets GcmIntentService try its next
 * handler.
 */
package com.cymeza.pushnotifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.KayakoHelper;
import com.cymeza.notifications.NotificationKeys;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

public final class KayakoNotificationHelper {
	static final String TAG = "KayakoNotificationHelper";

	public static boolean ProcessNotification(Context context, Bundle data)
	{
	    if (data == null ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_KAYAKO_TICKET) ||
	            !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_MESSAGE) ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_SOUND) ||
                !GcmNotificationHelper.ContainsStringKey(data, NotificationKeys.P_EXTRA_ID))
        {
            return false;
        }

		try
		{
	    	boolean sound = !data.getString(NotificationKeys.P_EXTRA_SOUND, "1").equals("0");
	    	String message = data.getString(NotificationKeys.P_EXTRA_MESSAGE);
	    	String questionId = data.getString(NotificationKeys.P_KAYAKO_TICKET);
            String answerId = data.getString(NotificationKeys.P_EXTRA_ID);

	    	// The answer is recorded even when the activity is visible; only the system
	    	// notification is skipped in that case.
	    	KayakoHelper.onKayakoAnswerReceived(context, questionId, answerId);

            if (!CustomApplication.isActivityVisible())
            {
                NotificationSender.SendNotification(context, message, sound, NotificationTrackingHelper.OPENED_FROM_KAYAKO);
            }
		}
		catch (Exception ex)
		{
			// If an exception is thrown after the answer was recorded, false still lets the game
			// or plain handler show the same message.
			Log.e(TAG, ex.getMessage());
            return false;
		}

		Log.i(TAG, "Push processed as 'Kayako push'");

		return true;
	}
}
