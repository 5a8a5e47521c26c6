/*
 * Exercises the notification log and the launch-reason bookkeeping through their static entry
 * points under Robolectric. The first test logs two local notifications through a helper that
 * reads back the newest record's Id, then checks marking failures and clearing the log. The second
 * test feeds a sequence of launch intents and reads the reason after each one.
 */
package com.cymeza.notifications.logs;

import static com.cymeza.TestSupport.*;
import static com.cymeza.notifications.logs.NotificationTrackingHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.notifications.NotificationKeys;
import com.cymeza.pushnotifications.GcmNotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationTrackingHelperTest {
    /**
     * Logs a local notification with only a type ID and runs the main looper for one simulated
     * second so that posted work completes. It then returns the Id of the record the log now
     * reports as last.
     */
    private static String log(CustomCymezaNativeActivity activity, int typeId) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt(NotificationKeys.L_TYPE_ID_KEY, typeId);
        LogLocalNotification(activity, bundle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return new JSONObject(GetLastNotification()).getString("Id");
    }

    @Test
    public void recordsAreReadMarkedFailedOnlyWhenNewestAndRemoved() throws Exception {
        // Set by reflection so that callback strings carry the "Push." prefix asserted below.
        setStatic(GcmNotificationHelper.class, "_receiverName", "Push");
        CustomCymezaNativeActivity activity = launch(null).pause().get();
        String older = log(activity, 4);
        String newest = log(activity, 5);
        // Two logged notifications are expected to produce two Unity messages, the second being
        // the messages-loaded callback with an empty object.
        assertEquals(2, unity().size());
        assertEquals("Push.OnMessagesLoadedCallback({})", unity().get(1));
        assertNull(GetFailed());

        // Marking the older record records nothing, because only the record that is newest at that
        // moment can be marked as failed.
        MarkLastAsFailed(older, 1);
        assertNull(GetFailed());
        MarkLastAsFailed(newest, 1);
        JSONArray failed = new JSONArray(GetFailed());
        assertEquals(1, failed.length());
        JSONObject record = new JSONObject(failed.getString(0));
        assertEquals(newest, record.getString("Id"));
        assertEquals(1, record.getInt("Action"));
        // The failure is kept in its own list, and the stored notification set still holds both
        // logged records.
        assertEquals(2, activity.getSharedPreferences("CustomCymezaNativeActivity", Context.MODE_PRIVATE)
                .getStringSet(NotificationKeys.NOTIFICATION_SET_KEY, null).size());

        // A single RemoveLogs call is expected to clear both the last record and the failed list.
        RemoveLogs();
        assertNull(GetLastNotification());
        assertNull(GetFailed());
    }

    @Test
    public void launchReasonIsReadOnlyOnceAfterAnOpenAndKeptWithoutExtras() {
        Intent fromNotification = new Intent().putExtra(OPEN_FROM_KEY, OPENED_FROM_NOTIFICATION);
        OnOpenFromIntent();
        SetLaunchReason(fromNotification);
        assertEquals(OpenFromNotification, GetOpenReason());
        OnOpenFromIntent();
        // A null intent, and then an intent without the extra, leave the earlier reason in place,
        // even after two more opens.
        SetLaunchReason(null);
        OnOpenFromIntent();
        SetLaunchReason(new Intent());
        assertEquals(OpenFromNotification, GetOpenReason());
        OnOpenFromIntent();
        // An intent opened from Kayako is expected to be reported as OpenFromIcon, not as a
        // notification open.
        SetLaunchReason(new Intent().putExtra(OPEN_FROM_KEY, OPENED_FROM_KAYAKO));
        assertEquals(OpenFromIcon, GetOpenReason());
        // Without a fresh OnOpenFromIntent first, the same notification intent now yields
        // OpenFromTray.
        SetLaunchReason(fromNotification);
        assertEquals(OpenFromTray, GetOpenReason());
    }
}
