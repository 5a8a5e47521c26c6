/*
 * Runs push registration and push delivery end to end under Robolectric. Registration runs the
 * helper's AsyncTask on a paused executor and reads the token back from the last Unity callback.
 * Delivery broadcasts a GCM receive intent and then runs the service that the broadcast started.
 * The tests check the notification shown and the tracking record for game, Kayako and other
 * pushes, as well as when a stored token is reused.
 */
package com.cymeza.pushnotifications;

import static com.cymeza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.notifications.NotificationKeys;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private CustomCymezaNativeActivity activity;

    @Before
    public void setUp() {
        activity = launch(null).pause().get();
    }

    /**
     * Replaces AsyncTask's executor with a paused one, so the registration task runs only at
     * runAll(). The idle calls before and after it let main-thread work posted around the task
     * run.
     */
    private String register(String senderId) {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        GcmNotificationHelper.Initialization(senderId, "Push");
        idle();
        executor.runAll();
        idle();
        List<String> messages = unity();
        String last = messages.get(messages.size() - 1);
        // Cuts the argument out of the last message. For example,
        // "Push.OnTokenReceivedCallback(1234:x)" gives "1234:x".
        return last.substring("Push.OnTokenReceivedCallback(".length(), last.length() - 1);
    }

    /** Android delivers the push broadcast; the service it starts handles it. */
    private void push(Intent intent) {
        activity.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE"));
        idle();
        // Robolectric only records started services, so the intent is taken from that queue and
        // handled here.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // onHandleIntent runs on the test thread, so the push has been fully handled when push()
        // returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private Notification shown() {
        // Every push checked here is read under notification ID 1, so each shown push replaces the
        // previous one.
        return shadowOf(notifications(activity)).getNotification(1);
    }

    @Test
    public void tokenIsSentAndReusedUntilAppVersionChanges() {
        String token = register("1234");
        assertTrue(token.startsWith("1234:"));
        // Registering again with the same sender ID returns the stored token rather than a new
        // one.
        assertEquals(token, register("1234"));

        // Storing an appVersion of 0 stands for an app update, and the next registration is
        // expected to fetch a different token.
        activity.getSharedPreferences("GcmNotificationHelper", Context.MODE_PRIVATE).edit().putInt("appVersion", 0).commit();
        String renewed = register("1234");
        assertNotEquals(token, renewed);
        assertTrue(renewed.startsWith("1234:"));
    }

    @Test
    public void failedRegistrationSendsEmptyToken() {
        // A blank sender ID makes registration fail, but the token callback still fires, with an
        // empty argument.
        assertEquals("", register(" "));
    }

    @Test
    public void gamePushIsShownAndTracked() throws Exception {
        setStatic(GcmNotificationHelper.class, "_receiverName", "Push");
        // Sound "0" is expected to give a silent notification, "t" carries type ID 5, and "d" is
        // the sending date, which is kept exactly as sent.
        push(new Intent().putExtra("sound", "0").putExtra("t", "5").putExtra("message", "Event!").putExtra("d", "2026-12-17"));

        assertEquals("Event!", shown().extras.getString(Notification.EXTRA_TEXT));
        assertNull(shown().sound);
        JSONObject record = new JSONObject(NotificationTrackingHelper.GetLastNotification());
        assertEquals(5, record.getInt("TypeId"));
        assertEquals("2026-12-17", record.getString("SendingDate"));
    }

    @Test
    public void kayakoPushComesBeforeGamePushAndOpensWithReasonTwo() throws Exception {
        UnityPlayer.currentActivity = null;
        // This push carries both a ticket ID "ti" and game keys. The Kayako branch is expected to
        // win: the ticket is stored and no game record is logged.
        push(new Intent().putExtra("ti", "42").putExtra("message", "Answered").putExtra("sound", "1")
                .putExtra("t", "7").putExtra("d", "2026-12-17"));

        assertTrue(activity.getSharedPreferences("CustomCymezaNativeActivity", Context.MODE_PRIVATE)
                .getStringSet(NotificationKeys.KAYAKO_TICKETS_SET_KEY, null).contains("42"));
        // The saved intent behind the notification's PendingIntent shows which open-from value a
        // tap would deliver.
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(NotificationTrackingHelper.OPENED_FROM_KAYAKO, open.getIntExtra(NotificationTrackingHelper.OPEN_FROM_KEY, -1));
        UnityPlayer.currentActivity = activity;
        assertNull(NotificationTrackingHelper.GetLastNotification());
    }

    @Test
    public void otherPushesAreShownAndTrackedOrLogged() throws Exception {
        // A push carrying only a message is shown but leaves no tracking record.
        push(new Intent().putExtra("message", "Hello"));
        assertEquals("Hello", shown().extras.getString(Notification.EXTRA_TEXT));
        assertNull(NotificationTrackingHelper.GetLastNotification());

        // A type that is not a number, such as "daily", is still tracked, with TypeId -1.
        push(new Intent().putExtra("sound", "1").putExtra("t", "daily").putExtra("message", "Unknown").putExtra("d", "1"));
        assertEquals("Unknown", shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(-1, new JSONObject(NotificationTrackingHelper.GetLastNotification()).getInt("TypeId"));

        push(new Intent().putExtra("message_type", "send_error").putExtra("message", "Lost"));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "Lost"));
        // Neither the send_error push nor the deleted_messages push shows anything, so the last
        // notification is still "Unknown".
        assertEquals("Unknown", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void containsStringKeyNeedsNonBlankString() {
        Bundle data = new Bundle();
        data.putString("blank", "  ");
        data.putInt("number", 5);
        data.putString("text", "x");
        // A null bundle, a missing key, a whitespace-only value and a non-string value all give
        // false; only a non-blank string gives true.
        assertFalse(GcmNotificationHelper.ContainsStringKey(null, "text"));
        assertFalse(GcmNotificationHelper.ContainsStringKey(data, "missing"));
        assertFalse(GcmNotificationHelper.ContainsStringKey(data, "blank"));
        assertFalse(GcmNotificationHelper.ContainsStringKey(data, "number"));
        assertTrue(GcmNotificationHelper.ContainsStringKey(data, "text"));
    }
}
