/*
 * Posts the app's single notification and keeps a short history of recent message texts in
 * SharedPreferences so the notification can list them in inbox style. SendNotification puts the
 * new message in front of the stored history, writes the history back, then posts under one fixed
 * id, so each call replaces the notification already shown. The notification's delete intent
 * broadcasts type 2 to LocalNotifier, which calls ClearMessages to cancel notifications and drop
 * the history. Tapping the notification opens the main activity with the open reason as an extra.
 */
package com.cymeza.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

import java.util.ArrayList;

public final class NotificationSender {
    private static final String TAG = "Notification";
    /**
     * Every post uses this fixed id, so each one replaces the notification already shown.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * History entries are stored under this prefix plus an index, with index 0 holding the newest.
     */
    private static final String MESSAGES_KEY = "last_messages_tag_";
    private static final String EMPTY = "";
    private static final int MessagesSize = 5;
    private static final int OPEN_ID = 1;
    private static final int DELETE_ID = 2;
	
	public static void SendNotification(Context context, String message, boolean enableSound, int openedReason) {
        Log.d(TAG, "Notification starting ...");
        // The user setting SHOW_NOTIFICATION_KEY defaults to true. When it is false, the call
        // returns before the history is touched.
        if (!NeedNotification(context)) {
            return;
        }

        SharedPreferences _preferences = context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        ArrayList<String> messages = new ArrayList<String>();
        messages.add(message);
        // Reads at most four stored entries after the new one and stops at the first empty slot,
        // so the list holds up to five. With A,B,C,D stored and new message E, the list becomes
        // E,A,B,C,D and the previous fifth entry is overwritten.
        for (int i = 0; i < MessagesSize - 1; i ++) {
            String read = _preferences.getString(MESSAGES_KEY + Integer.toString(i), EMPTY);
            // An empty string marks the end of the history, so an empty message is stored but cuts
            // the history off at that point on the next read.
            if (read.equals(EMPTY))
                break;
            messages.add(read);
        }

        int number = 0;
        SharedPreferences.Editor editor = _preferences.edit();
        // Rewrites every slot from index 0, which moves each old entry up by one index.
        for (String s : messages) {
            editor.putString(MESSAGES_KEY + Integer.toString(number++), s);
        }
        editor.apply();
		
		Intent openIntent = new Intent(context, CustomCymezaNativeActivity.class);
		openIntent.putExtra(NotificationTrackingHelper.OPEN_FROM_KEY, openedReason);
		// FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent and replaces
		// its extras, so a tap delivers the open reason of the latest post.
		PendingIntent openPendingIntent = PendingIntent.getActivity(context, OPEN_ID,
		openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Dismissing the notification fires this broadcast, which LocalNotifier routes to
        // ClearMessages.
        Intent delIntent = new Intent(context, LocalNotifier.class);
        delIntent.putExtra(NotificationKeys.L_TYPE_KEY, LocalNotifier.ClearMessagesType);
        PendingIntent delPendingIntent = PendingIntent.getBroadcast(context, DELETE_ID,
                delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String packageName = context.getPackageName();
        Resources resources = context.getResources();
		
		// Resources are looked up by name at run time; getIdentifier returns 0 when a name is
		// absent.
		int smallIconId = resources.getIdentifier("ic_notifications_small", "drawable", packageName);
		int iconId = resources.getIdentifier("ic_notifications", "drawable", packageName);
        int notificationTitleId = resources.getIdentifier("notification_title", "string", packageName);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Lines are added newest first, matching the history order.
        for (String s : messages) {
            inboxStyle.addLine(s);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(openPendingIntent)
                .setDeleteIntent(delPendingIntent).setAutoCancel(true)
                .setLargeIcon(icon)
                .setSmallIcon(smallIconId)
                .setContentTitle(context.getString(notificationTitleId))
                .setTicker(message)
                .setContentText(message)
                .setStyle(inboxStyle);

        // Enable sound from params
        if (enableSound)
            builder.setSound(soundUri);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());

        Log.d(TAG, "Notification ... OK");
    }
	
	/**
	 * Defaults openedReason to NotificationTrackingHelper.OPENED_FROM_NOTIFICATION.
	 */
	public static void SendNotification(Context context, String message, boolean enableSound) {
		SendNotification(context, message, enableSound, NotificationTrackingHelper.OPENED_FROM_NOTIFICATION);
	}

    public static void ClearMessages(Context context)
	{
        Log.d(TAG, "Start clear messages ...");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification of this app, not only the one posted under
        // NOTIFICATION_ID.
        manager.cancelAll();

        SharedPreferences _preferences = context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _preferences.edit();
        for (int i = 0; i < MessagesSize - 1; i++) {
            editor.remove(MESSAGES_KEY + Integer.toString(i));
        }

        // commit writes synchronously and reports success, unlike the apply used when storing.
        if (editor.commit())
            Log.d(TAG, "Commit ... OK");
        else
            Log.d(TAG, "Commit failed. Messages not deleted;");
    }

    private static boolean NeedNotification(Context context) {
        SharedPreferences _preferences = context.getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return _preferences.getBoolean(CustomCymezaNativeActivity.SHOW_NOTIFICATION_KEY, true);
    }
}
