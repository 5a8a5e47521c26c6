package com.cymeza.pushnotifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.KayakoHelper;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

public final class KayakoNotificationHelper {
	static final String TAG = "KayakoNotificationHelper";

	/**
	 * Consumes the push (returns true) once KayakoHelper has been told, even when the notification
	 * is skipped because the activity is visible. Any exception returns false, which lets the
	 * caller try the game and fallback handlers.
	 */
	public static boolean ProcessNotification(Context context, Bundle data)
	{
	    if (data == null ||
                !GcmNotificationHelper.ContainsStringKey(data, "ti") ||
	            !GcmNotificationHelper.ContainsStringKey(data, "message") ||
                !GcmNotificationHelper.ContainsStringKey(data, "sound") ||
                !GcmNotificationHelper.ContainsStringKey(data, "t"))
        {
            return false;
        }

		try
		{
	    	boolean sound = !data.getString("sound", "1").equals("0");
	    	String message = data.getString("message");
	    	String questionId = data.getString("ti");
            String answerId = data.getString("t");

	    	KayakoHelper.onKayakoAnswerReceived(context, questionId, answerId);

            if (!CustomApplication.isActivityVisible())
            {
                NotificationSender.SendNotification(context, message, sound, NotificationTrackingHelper.OPENED_FROM_KAYAKO);
            }
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
            return false;
		}

		Log.i(TAG, "Push processed as 'Kayako push'");

		return true;
	}
}
