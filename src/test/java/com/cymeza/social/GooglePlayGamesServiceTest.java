/*
 * Tests Play Games sign-in, leaderboards, achievements, the accounts permission and the Viber link
 * against the GoogleApiClient stub, whose sign-in depends on a "com.google" account in
 * Robolectric's AccountManager. Each test starts with mInstance cleared, the resolving flag off, a
 * launched activity with no queued starts, and the service initialised for receiver "Games".
 * Results are read from started activities and from Unity messages.
 */
package com.cymeza.social;

import static com.cymeza.TestSupport.*;
import static com.cymeza.social.GooglePlayGamesService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.cymeza.CustomCymezaNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesServiceTest {
    private CustomCymezaNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Static fields can carry over from an earlier test, so both are reset before each test.
        setStatic(GooglePlayGamesService.class, "mInstance", null);
        setStatic(GooglePlayGamesService.class, "mResolvingConnectionFailure", false);
        activity = launch(null).get();
        // Clears starts made during launch, so the checks see only activities started by the
        // test's own calls.
        shadowOf(activity).clearNextStartedActivities();
        init("Games");
    }

    private void addAccount() {
        // The client stub signs in only when an account of this type exists.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    }

    private void login(boolean force) {
        GooglePlayGamesService.login(force);
        // Lets main-looper work run before the checks, including the client stub's posted
        // connection answer.
        idle();
    }

    @Test
    public void signInAndExplicitSignOutAreRemembered() {
        addAccount();
        login(false);
        assertTrue(isSignedIn());
        assertEquals("player@example.com", getAccountName());
        assertEquals(Arrays.asList("Games.OnLoginSuccess({})"), unity());

        logout();
        assertFalse(isSignedIn());
        assertEquals("", getAccountName());
        // After an explicit logout, a silent login stays signed out; only the forced login that
        // follows signs in again.
        login(false);
        assertFalse(isSignedIn());
        login(true);
        assertTrue(isSignedIn());
    }

    @Test
    public void failedLoginResolvesOnlyWhenForcedOrAutoSignInIsOn() {
        // With no account and no force, the failure is left unresolved and Unity hears nothing.
        login(false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(unity().isEmpty());

        // A forced login opens the add-account screen from the failure's resolution, and
        // cancelling that screen reports OnLoginFailed.
        login(true);
        ShadowActivity.IntentForResult addAccount = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());
        shadowOf(activity).receiveResult(addAccount.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Games.OnLoginFailed({})"), unity());

        addAccount();
        // After one successful silent login, a later silent login that fails does open the
        // add-account screen, so a successful sign-in turns on automatic resolution.
        login(false);
        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        login(false);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scoresAndAchievementsAreShownAndSignOutThereLogsOut() {
        addAccount();
        login(true);
        reportRaiting("board", 100);
        reportRaiting("board", 50);
        showLeaderboard("board");
        ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        // Of the two scores reported for one board, the screen is expected to show 100, the higher
        // score, not the later 50.
        assertEquals(100, board.intent.getLongExtra("score", 0));

        reportAchievements("first_win", 3);
        showAchievements();
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, achievements.intent.getBundleExtra("steps").getInt("first_win"));

        // Answering the achievements screen with result code 10001 is expected to log out: Unity
        // gets OnLogout and the service reports signed out.
        shadowOf(activity).receiveResult(achievements.intent, 10001, null);
        assertEquals("Games.OnLogout({})", unity().get(unity().size() - 1));
        assertFalse(isSignedIn());
    }

    @Test
    public void playGamesPermissionIsAskedAndAnsweredToUnity() {
        assertFalse(hasPermission());
        requestPlayGamesPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request goes through the activity with the service's own request code and asks for
        // GET_ACCOUNTS first.
        assertEquals(PlayGamesPermissionsCode, request.requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);

        // Granting answers the pending request through the activity, as the system does.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        assertTrue(hasPermission());
        // The grant reaches Unity as a JSON object with granted set to true.
        assertEquals(Arrays.asList("Games.OnConfirmPermissions({\"granted\":true})"), unity());
    }

    @Test
    public void viberIsAvailableOnlyWhenInstalledAndConnectOpensAuthLink() {
        assertFalse(ViberPlugin.IsAvailable());
        PackageInfo viber = new PackageInfo();
        viber.packageName = "com.viber.voip";
        shadowOf(activity.getPackageManager()).installPackage(viber);
        // Viber counts as available only once the com.viber.voip package is installed.
        assertTrue(ViberPlugin.IsAvailable());

        // The key hash of this signature holds a "+", which must reach Viber as it is.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0})};
        ViberPlugin.Connect("app1", 2);
        Uri auth = shadowOf(activity).getNextStartedActivity().getData();
        // The app ID and scope arrive as query parameters in the order they are given.
        assertTrue(auth.toString().startsWith("viber://auth/?app-id=app1&scope=2&identifier="));
        assertEquals("W6k8nbDP+T9StSHXQg5D9u2ieE8=", auth.getQueryParameter("identifier"));
    }
}
