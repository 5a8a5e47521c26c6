/*
 * Checks local notifications. Schedule sets an alarm, and that alarm shows a tracked notification
 * only while the game is paused. Cancel removes one alarm by its id. SendNotification stacks text
 * lines in notification 1, and its delete intent clears them. setUp names the push receiver Push,
 * launches the activity and initialises NotificationsHelper with it.
 */
package com.cymeza.notifications;

import static com.cymeza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.pushnotifications.GcmNotificationHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<CustomCymezaNativeActivity> controller;
    private CustomCymezaNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        setStatic(GcmNotificationHelper.class, "_receiverName", "Push");
        controller = launch(null);
        activity = controller.get();
        NotificationsHelper.Initialization(activity);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private String lines() {
        Notification notification = shadowOf(notifications(activity)).getNotification(1);
        return Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void alarmShowsTrackedNotificationOnlyWhileGameIsAway() throws Exception {
        NotificationsHelper.Schedule(7, false, "Lives", "Come back", 60, 3);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The delay is given in seconds: 60 puts the alarm about 60000 ms ahead, allowing one
        // second of slack.
        assertEquals(60000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);

        alarm.operation.send();
        idle();
        // While the activity is resumed, the alarm shows nothing and records no tracking entry.
        assertEquals(0, shadowOf(notifications(activity)).size());
        assertNull(NotificationTrackingHelper.GetLastNotification());

        controller.pause();
        alarm.operation.send();
        idle();
        Notification notification = shadowOf(notifications(activity)).getNotification(1);
        // The title is fixed, not taken from the "Lives" argument, while the text is the message.
        assertEquals("Game notifications", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertNotEquals(0, notification.getSmallIcon().getResId());
        JSONObject record = new JSONObject(NotificationTrackingHelper.GetLastNotification());
        // The tracking record keeps the last argument, 3, as TypeId and marks the notification as
        // local.
        assertEquals(3, record.getInt("TypeId"));
        assertTrue(record.getBoolean("IsLocal"));
        // Showing the notification also tells the push receiver Push that messages were loaded,
        // with an empty JSON object.
        assertEquals(Arrays.asList("Push.OnMessagesLoadedCallback({})"), unity());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        NotificationsHelper.Schedule(7, true, "Lives", "Come back", 60, 3);
        NotificationsHelper.Schedule(8, true, "Gift", "A gift waits", 120, 4);
        NotificationsHelper.Cancel(7);
        // Cancelling an id that was never scheduled changes nothing. The pending intent's request
        // code is the notification id, so the alarm left is 8.
        NotificationsHelper.Cancel(9);

        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(8, shadowOf(alarms().getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void notificationStacksFiveNewestAndDismissingClearsHistory() throws Exception {
        controller.pause();
        for (int i = 1; i <= 6; i++) {
            NotificationSender.SendNotification(activity, "m" + i, true);
        }
        // Six sends keep only the five newest lines, newest first, so m1 drops out.
        assertEquals("[m6, m5, m4, m3, m2]", lines());

        // Sending the delete intent removes the notification and clears its history, so the next
        // send starts a new stack of one.
        shadowOf(notifications(activity)).getNotification(1).deleteIntent.send();
        idle();
        assertEquals(0, shadowOf(notifications(activity)).size());
        NotificationSender.SendNotification(activity, "m7", true);
        assertEquals("[m7]", lines());
    }
}
