/*
 * Records notifications that arrive while the app is not visible, and tells Unity how the app was
 * opened. Each arrival becomes a NotificationData JSON string in a string set in
 * SharedPreferences. Readers load a copy of that set, and writers rewrite the whole set. The
 * latest entry is the one with the greatest ReceivingDate; GetLastNotification returns it and
 * MarkLastAsFailed may flag it as failed. Launch tracking takes two steps: OnOpenFromIntent sets a
 * flag that the next SetLaunchReason consumes to choose the OpenFrom value that GetOpenReason
 * returns.
 */
package com.cymeza.notifications.logs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.notifications.NotificationKeys;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration"})
public class NotificationTrackingHelper {

    // Values of the OPEN_FROM_KEY extra that NotificationSender puts on its open intent.
    public static final int OPENED_UNPARSED = -1;
    public static final int OPENED_FROM_NOTIFICATION = 1;
    public static final int OPENED_FROM_KAYAKO = 2;
	public static final String OPEN_FROM_KEY = "open_from_key";
	
	// Values returned by GetOpenReason.
	public static final int OpenFromTray = 0;
	public static final int OpenFromIcon = 1;
	public static final int OpenFromNotification = 2;
	
    private static final String Tag = "NotificationTrackingHelper";
    // Static state shared by SetLaunchReason and GetOpenReason; it is 0, which is OpenFromTray,
    // until SetLaunchReason assigns it.
    private static int mOpenReason;
    private static boolean mIsOpenFromIntent;

    @UnityCallable
    public static int GetOpenReason() {
        return mOpenReason;
    }

    @UnityCallable
    public static String GetLastNotification() {

        Set<String> notifications = readNotificationsLogs(UnityPlayer.currentActivity);

        String last;

        if (notifications.size() == 0) {
            Log.v(Tag, "New notification not saved");
            last = null;
        } else {
            // The result can still be null when no stored entry has a parsable ReceivingDate.
            last = getLastNotification(notifications);
            Log.v(Tag, "Last notification: " + last);
        }

        return last;
    }

    @UnityCallable
    public static String GetFailed() {
        Set<String> notifications = readNotificationsLogs(UnityPlayer.currentActivity);

        if (notifications.size() == 0) return null;

        JSONArray failedArray = new JSONArray();
        // Entries that fail to parse are logged and skipped. The result is a JSON array of the
        // stored strings themselves, so each element is JSON text, not an object.
        for (String notific : notifications) {
            try {
                JSONObject json = new JSONObject(notific);
                boolean isFailed = json.getBoolean("IsFailed");
                if (isFailed) failedArray.put(notific);
            } catch (Exception e) {
                Log.e(Tag, e.getMessage());
            }
        }
        Log.v(Tag, "Returned " + failedArray.length() + " failed notifications");

        // Returns null rather than "[]" when nothing has failed, matching the empty-log case
        // above.
        if(failedArray.length() == 0) return null;

        return failedArray.toString();
    }

    @UnityCallable
    public static void MarkLastAsFailed(String id, int action) {
        Set<String> notifications = readNotificationsLogs(UnityPlayer.currentActivity);

        if (notifications.size() == 0) return;

        String lastStr = getLastNotification(notifications);

        try {
            JSONObject json = new JSONObject(lastStr);
            String tempId = json.getString("Id");

            // Only the most recent entry can be marked, and only when the caller passes its Id;
            // any other id leaves the log untouched.
            if (!tempId.equals(id)) return;

            // The marked copy replaces the unfailed one, keeping its Id and ReceivingDate.
            NotificationData data = NotificationData.FromJson(json, id, action, true);
            if (data != null) {
                notifications.remove(lastStr);
                notifications.add(data.ToJson());
                updateNotificationsLogs(notifications, UnityPlayer.currentActivity);
            }
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
    }

    @UnityCallable
    public static void RemoveLogs() {
        // Passing null to putStringSet removes the key, so the next read yields an empty set.
        updateNotificationsLogs(null, UnityPlayer.currentActivity);
        Log.i(Tag, "Notifications removed");
    }

    public static void LogLocalNotification(Context context, Bundle bundle) {
        // Nothing is logged while the activity is visible, so only notifications that arrive in
        // the background are tracked.
        if (CustomApplication.isActivityVisible()) return;

        // A missing type id is logged as a parsing error but still saved, as -1.
        int typeId = bundle.getInt(NotificationKeys.L_TYPE_ID_KEY, -1);
        if (typeId == -1) {
            Log.i(Tag, "Parsing error: " + bundle.toString());
        }

        saveNotification(context, true, typeId, null, null);
        GcmNotificationHelper.OnLoadNotifications();
    }

    public static void LogPushNotification(Context context, Bundle bundle) {
        if (CustomApplication.isActivityVisible()) return;

        // The type id arrives as a string. One that doesn't parse as an int is still saved, as -1.
        String stringValue = bundle.getString(NotificationKeys.P_EXTRA_ID, "noname");
        String sendingDate = bundle.getString(NotificationKeys.P_EXTRA_DATE);
        String groupId = bundle.getString(NotificationKeys.P_EXTRA_GROUP_ID);

        int typeId;
        try {
            typeId = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            typeId = -1;
            Log.i(Tag, "Parsing error: " + bundle.toString());
        }
        saveNotification(context, false, typeId, sendingDate, groupId);
        GcmNotificationHelper.OnLoadNotifications();
    }

    // Must be called before SetLaunchReason for the intent to be examined; the next
    // SetLaunchReason consumes the flag.
    public static void OnOpenFromIntent() {
        mIsOpenFromIntent = true;
    }

    public static void SetLaunchReason(Intent intent) {
        // Without the flag the intent is ignored and the reason becomes OpenFromTray.
        if (!mIsOpenFromIntent) {
            mOpenReason = OpenFromTray;
            Log.i(Tag, "Open reason = " + mOpenReason);
            return;
        }

        // The flag is cleared first, so an early return below still consumes it; in that case
        // mOpenReason keeps its previous value.
        mIsOpenFromIntent = false;

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        // Only OPENED_FROM_NOTIFICATION counts as opening from a notification. Any other value,
        // including OPENED_UNPARSED when the extra is absent, becomes OpenFromIcon.
        final int openFrom = extras.getInt(OPEN_FROM_KEY, OPENED_UNPARSED);

        if (openFrom == OPENED_FROM_NOTIFICATION) {
			mOpenReason = OpenFromNotification;
		}
		else {
			mOpenReason = OpenFromIcon;
		}

        Log.i(Tag, "Open reason = " + mOpenReason);
    }

//    private methods:
    private static String getLastNotification(Set<String> notifications) {
        String lastStr = null;
        // The first dated entry is taken whatever its date, so this starting 0 never wins. Later
        // entries must be strictly greater, so on a tie the first in set order stays: dates 5, 9,
        // 9 pick the first 9.
        long lastDate = 0;
        for (String notific : notifications) {
            try {
                JSONObject json = new JSONObject(notific);
                if (json.has("ReceivingDate")) {
                    long tempNum = json.getLong("ReceivingDate");
                    if (lastStr == null) {
                        lastDate = tempNum;
                        lastStr = notific;
                    } else if (tempNum > lastDate) {
                        lastDate = tempNum;
                        lastStr = notific;
                    }
                }
            } catch (JSONException e) {
                Log.e(Tag, e.getMessage());
            }
        }
        return lastStr;
    }

    private static Set<String> readNotificationsLogs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Copy: the set returned by SharedPreferences must not be modified
        return new LinkedHashSet<String>(
                prefs.getStringSet(NotificationKeys.NOTIFICATION_SET_KEY, new LinkedHashSet<String>()));
    }

    // Replaces the whole stored set in one write; apply saves asynchronously.
    private static void updateNotificationsLogs(Set<String> notifications, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (notifications == null)
            Log.w(Tag, "Logs Set is null");

        editor.putStringSet(NotificationKeys.NOTIFICATION_SET_KEY, notifications);
        editor.apply();
    }

    private static void saveNotification(Context context, boolean islocal, int typeId,
                                         String sendingDate, String groupId) {
        // ReceivingDate is the current wall-clock time in milliseconds.
        Time now = new Time();
        now.setToNow();
        Set<String> notifications = readNotificationsLogs(context);

        NotificationData data = new NotificationData(
                islocal, typeId, now.toMillis(false), sendingDate, groupId);
        String notifStr = data.ToJson();

        // If serialising fails, the unchanged set is written back and the arrival is not recorded.
        if (notifStr != null) {
            notifications.add(notifStr);
            Log.i(Tag, "Saving notification: " + notifStr);
        }

        updateNotificationsLogs(notifications, context);
    }
}
