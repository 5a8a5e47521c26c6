/*
 * Drives the game activity through Robolectric launches, pauses, resumes and new intents. It
 * checks three things: what reaches Unity, read from the Unity log tag through TestSupport; what
 * activities the game starts; and which statics and preferences it leaves. Robolectric keeps
 * statics between tests. For that reason reset clears the URL receiver name and
 * DeviceInfo.InputUrl before each test, since a leftover receiver would change when links are
 * delivered.
 */
package com.cymeza;

import static com.cymeza.TestSupport.*;
import static com.cymeza.notifications.logs.NotificationTrackingHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.social.GooglePlayGamesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomCymezaNativeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        setStatic(CustomCymezaNativeActivity.class, "UrlReceiverName", null);
        DeviceInfo.InputUrl = null;
    }

    @Test
    public void launchSetsUpTheGameAndLifecycleIsRecorded() {
        // A notification posted before launch must be gone once setup has finished, so launching
        // clears the existing notifications.
        notifications(app).notify(5, new Notification());
        ActivityController<CustomCymezaNativeActivity> controller = launch(null);
        CustomCymezaNativeActivity activity = controller.get();

        // After setup, the decor view must carry the immersive-sticky flag among its system UI
        // flags.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertEquals(0, shadowOf(notifications(app)).size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Launch itself asks for permission to write external storage, under request code 60301.
        assertEquals(60301, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);

        SharedPreferences prefs = activity.getSharedPreferences("CustomCymezaNativeActivity", Context.MODE_PRIVATE);
        assertTrue(CustomApplication.isActivityVisible());
        // SHOW_NOTIFICATION_KEY is false while the activity is in front and true after pause, in
        // step with CustomApplication's visibility flag. Each read passes the opposite default, so
        // a missing key fails the assertion.
        assertFalse(prefs.getBoolean(CustomCymezaNativeActivity.SHOW_NOTIFICATION_KEY, true));
        controller.pause();
        assertFalse(CustomApplication.isActivityVisible());
        assertTrue(prefs.getBoolean(CustomCymezaNativeActivity.SHOW_NOTIFICATION_KEY, false));
    }

    @Test
    public void deepLinkReachesUnityOnEveryReceiverCallAndNewIntent() {
        ActivityController<CustomCymezaNativeActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/1")));
        // No receiver is set yet, so the launch link is held rather than sent.
        assertTrue(unity().isEmpty());
        CustomCymezaNativeActivity.setUrlReceiver("Links", "OnUrl");
        // The second call delivers the held link again, so the link is not cleared after its first
        // delivery.
        CustomCymezaNativeActivity.setUrlReceiver("Links", "OnUrl");
        // With a receiver already set, a new intent's link goes to Unity straight away.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/2")));

        assertEquals(Arrays.asList("Links.OnUrl(game://level/1)", "Links.OnUrl(game://level/1)",
                "Links.OnUrl(game://level/2)"), unity());
    }

    @Test
    public void openReasonFollowsHowTheGameWasOpened() {
        ActivityController<CustomCymezaNativeActivity> controller = launch(new Intent(app, CustomCymezaNativeActivity.class)
                .putExtra(OPEN_FROM_KEY, OPENED_FROM_NOTIFICATION));
        // When the activity is opened with the notification extra, the reason is
        // OpenFromNotification.
        assertEquals(OpenFromNotification, GetOpenReason());

        // A new intent without that extra counts as an icon launch. Below, a pause and resume with
        // no new intent counts as a return from the tray.
        controller.pause().newIntent(new Intent().putExtra("other", 1)).resume();
        assertEquals(OpenFromIcon, GetOpenReason());

        controller.pause().resume();
        assertEquals(OpenFromTray, GetOpenReason());
    }

    @Test
    public void copyReferalLinkFillsClipboardAndShowsToast() {
        // The first argument goes onto the clipboard as the primary clip, and the second is shown
        // as a toast.
        launch(null).get().CopyReferalLink("https://game.example/r/42", "Link copied");

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://game.example/r/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsMailAndShareOpenTheirClients() {
        CustomCymezaNativeActivity activity = launch(null).get();
        activity.OpenSMSClient("Join me");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        // The SMS intent uses the bare sms: address, so no recipient is set, and the text travels
        // in the sms_body extra.
        assertEquals("Join me", sms.getStringExtra("sms_body"));

        activity.OpenMailClient("Hi", "Play");
        assertEquals("mailto:?subject=Hi&body=Play", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.OpenMailClient("Q&A", "Win? #1");
        // Subject and body are percent-encoded, with spaces as %20. For example, "Q&A" becomes
        // Q%26A and "Win? #1" becomes Win%3F%20%231.
        assertEquals("mailto:?subject=Q%26A&body=Win%3F%20%231", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.ShareLink("Join", "https://game.example");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser. Its wrapped intent carries the title and the link joined by
        // CRLF.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join\r\nhttps://game.example", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clearNextStartedActivities();
        // A null title or a null link starts nothing at all.
        activity.ShareLink(null, "https://game.example");
        activity.ShareLink("Join", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tryOpenAppTellsWhetherAnAppOpenedTheLink() {
        CustomCymezaNativeActivity activity = launch(null).get();
        // An empty link gives false.
        assertFalse(activity.TryOpenApp(""));
        // With activity checking on, starting an intent that no activity resolves fails, so false
        // is returned. With checking off, the start succeeds, true is returned and the started
        // intent carries the link.
        shadowOf(app).checkActivities(true);
        assertFalse(activity.TryOpenApp("otherapp://open"));
        shadowOf(app).checkActivities(false);
        assertTrue(activity.TryOpenApp("otherapp://open"));
        assertEquals("otherapp://open", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void keyboardHelperHidesSoftKeyboardAlsoOnPause() {
        ActivityController<CustomCymezaNativeActivity> controller = launch(null);
        CustomCymezaNativeActivity activity = controller.get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getWindow().getDecorView();

        imm.showSoftInput(view, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Close must hide a keyboard shown on the decor view.
        activity.GetKeyboardHelper().Close();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        imm.showSoftInput(view, 0);
        // Pausing hides the keyboard as well, without Unity calling Close.
        controller.pause();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void permissionResultReachesOnlyTheCallbackOfItsCode() {
        CustomCymezaNativeActivity activity = launch(null).get();
        final List<String> results = new ArrayList<String>();
        CustomCymezaNativeActivity.addPermissionRequestCallback(777, new RequestPermissionCallback() {
            public void Call(String[] permissions, int[] grantResults) {
                results.add(permissions[0] + "=" + grantResults[0]);
            }
        });
        String[] permissions = { Manifest.permission.GET_ACCOUNTS };
        // Only code 777 has a callback, so the result for 778 reaches nothing. Exactly one entry
        // is recorded, and 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(777, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(778, permissions, new int[] { PackageManager.PERMISSION_DENIED });

        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS + "=0"), results);
    }

    @Test
    public void activityResultPassesBillingAndReachesPlayGames() throws Exception {
        // The Play Games singleton is cleared, so init builds a new one for the receiver named
        // Games.
        setStatic(GooglePlayGamesService.class, "mInstance", null);
        CustomCymezaNativeActivity activity = launch(null).get();
        com.cymeza.billing.PurchaseHelper.Init("Shop");
        GooglePlayGamesService.init("Games");
        // Billing and Play Games setup finish on the main looper, so idle runs them before the
        // result arrives.
        idle();

        // The result must get past the billing step and reach Play Games. The last Unity message
        // is then a logout carrying an empty JSON object.
        activity.onActivityResult(15002, 10001, null);
        assertEquals("Games.OnLogout({})", unity().get(unity().size() - 1));
    }
}
