/*
 * Static bridge that exposes Google Play Games sign-in, leaderboards and achievements to Unity.
 * init creates one instance and one GoogleApiClient, both held in static fields, and registers a
 * permission callback. Every other call checks isInited, so calls made before init, or after a
 * failed init, do nothing. login connects the client, and the connection callbacks decide whether
 * to start a resolution flow. The host activity must pass activity results to
 * processActivityResult for sign-in to finish. Two preference flags, explicit sign-out and auto
 * sign-in, control whether a non-forced login is attempted and whether its failure is resolved.
 * Outcomes reach Unity as UnityMessage callbacks.
 */
package com.cymeza.social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.cymeza.CustomCymezaNativeActivity;
import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public class GooglePlayGamesService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * The sole instance, used only as the client's connection callback target.
     */
    private static GooglePlayGamesService mInstance;
    private static GoogleApiClient mGoogleApiClient;
    private static final String LOG_TAG = "GooglePlayGamesService";
    /**
     * Default for the stored auto sign-in flag: until one connection has succeeded, a failed
     * non-forced login is not resolved.
     */
    private static final boolean AUTO_SIGNIN_ENABLED = false;

    private static final String PREFERENCE_KEY = "GooglePlayGamesServicePreferenceKey";
    private static final String EXPLICIT_SIGN_OUT_KEY = "ExplicitSignOutKey";
    private static final String AUTO_SIGN_IN_KEY = "AutoSignInKey";

    /**
     * Request codes passed to startResolutionForResult and startActivityForResult and matched in
     * processActivityResult. Another component reusing them would have its results handled as
     * these.
     */
    private static final int RC_SIGN_IN = 15001;
    private static final int RC_SHOW_LEADERBOARD = 15002;
    private static final int RC_SHOW_ACHIEVEMENTS = 15003;

    /**
     * Used both as the key for the permission callback registered in init and as the request code
     * in requestPlayGamesPermissions, which routes the result to processPermissionsResult.
     */
    public static final int PlayGamesPermissionsCode = 60302;

    private static Activity mMainActivity;
    private static String mReceiverName;
    /**
     * True while a resolution activity is open. Further connection failures are ignored until
     * processActivityResult clears it, so only one resolution screen is shown at a time.
     */
    private static boolean mResolvingConnectionFailure = false;
    /**
     * Marks the current connect attempt as coming from login(true), so onConnectionFailed resolves
     * it even when auto sign-in is off. It is reset on the first failure.
     */
    private static boolean mForceLogin = false;
    /**
     * Becomes false only if building the client throws. Because mInstance is assigned before the
     * build, a later init call does not retry and the flag stays false.
     */
    private static boolean mServiceAvailable = true;

    @UnityCallable
    public static void init(String receiverObjectName) {
        // Once mInstance exists, further calls are ignored, so a different receiver name passed
        // later is not picked up.
        if (mInstance == null) {
            Log.v(LOG_TAG, "Init service with [receiverName=" + receiverObjectName + "]");
            mReceiverName = receiverObjectName;
            mMainActivity = UnityPlayer.currentActivity;
            try {
                mInstance = new GooglePlayGamesService();
                // The client is built against the current Unity activity, which is also used later
                // for resolution and for the leaderboard and achievement screens.
                mGoogleApiClient = new GoogleApiClient.Builder(mMainActivity)
                        .addConnectionCallbacks(mInstance)
                        .addOnConnectionFailedListener(mInstance)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .build();
                CustomCymezaNativeActivity.addPermissionRequestCallback(PlayGamesPermissionsCode, new RequestPermissionCallback()
                {
                    @Override
                    public void Call(String[] grantedPermissions, int[] grantedResults)
                    {
                        processPermissionsResult(grantedPermissions, grantedResults);
                    }
                });
            } catch (Exception ex) {
                mServiceAvailable = false;
                Log.v(LOG_TAG, "Exception on GoogleApiClient initialization. Set service is disabled");
            }
        }
    }

    // true is logged in
    @UnityCallable
    public static boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @UnityCallable
    public static boolean isAvailable() {
        return mServiceAvailable;
    }

    @UnityCallable
    public static String getAccountName() {
        Log.v(LOG_TAG, "getAccountName");
        // Returns "" both before init and while disconnected.
        if (isInited() && isSignedIn()) {
            return Games.getCurrentAccountName(mGoogleApiClient);
        } else {
            return "";
        }
    }

    // force - real login. Show authorization window
    @UnityCallable
    public static void login(boolean force) {
        Log.v(LOG_TAG, "Login");
        if (isInited()) {
            // A non-forced login is skipped after logout until a forced one clears the flag. For
            // example, after logout, login(false) is skipped; login(true) clears the flag and
            // connects; later login(false) calls work again.
            if (force || !isExplicitSignOut()) {
                setExplicitSignOut(false);
                mForceLogin = force;
                // The result arrives asynchronously through onConnected or onConnectionFailed.
                mGoogleApiClient.connect();
            } else {
                Log.v(LOG_TAG, "User is explicit signOut! Skip login.");
            }
        }
    }

    @UnityCallable
    public static void logout() {
        Log.v(LOG_TAG, "Logout");
        if (isInited()) {
            // Calling logout while already disconnected does not set the explicit sign-out flag.
            if (!mGoogleApiClient.isConnected()) {
                Log.v(LOG_TAG, "User already is disconnected");
            } else {
                // signOut is called while the client is still connected. The flag is set
                // afterwards so that later non-forced logins are skipped.
                Games.signOut(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                setExplicitSignOut(true);
            }
        }
    }

    @UnityCallable
    public static void reportRaiting(String id, long rating) {
        Log.v(LOG_TAG, "ReportRaiting: [id=" + id + "] [value=" + rating + "]");
        if (isInited()) {
            if (mGoogleApiClient.isConnected()) {
                // Submitted only while connected. Otherwise the score is logged as skipped and not
                // kept for later.
                Games.Leaderboards.submitScore(mGoogleApiClient, id, rating);
            } else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @UnityCallable
    public static void showLeaderboard(String id) {
        Log.v(LOG_TAG, "ShowLeaderboard: [id=" + id + "]");
        if (isInited()) {
            if (mGoogleApiClient.isConnected()) {
                // The screen's result code comes back through processActivityResult with
                // RC_SHOW_LEADERBOARD.
                mMainActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id), RC_SHOW_LEADERBOARD);
            } else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @UnityCallable
    public static void showAchievements() {
        Log.v(LOG_TAG, "showAchievements");
        if (isInited()) {
            if (mGoogleApiClient.isConnected()) {
                mMainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_SHOW_ACHIEVEMENTS);
            } else {
                Log.v(LOG_TAG, "User is disconnected");
            }
        }
    }

    @UnityCallable
    public static void reportAchievements(String id, int rating) {
        Log.v(LOG_TAG, "ReportAchievements: [id=" + id + "] [value=" + rating + "]");
        // Unlike the other reporting calls, a disconnected client drops this report without any
        // log line.
        if (isInited() && mGoogleApiClient.isConnected()) {
            Games.Achievements.setSteps(mGoogleApiClient, id, rating);
        }
    }

    @UnityCallable
    public static boolean hasPermission()
    {
        // Reports true whenever there is no activity or
        // CustomCymezaNativeActivity.canShowPermissions() is false.
        if (mMainActivity == null || !CustomCymezaNativeActivity.canShowPermissions())
        {
            return true;
        }
        return mMainActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    @UnityCallable
    public static void requestPlayGamesPermissions()
    {
        Log.i(LOG_TAG, "Request play games permission");
        // Relies on init having set mMainActivity. The answer returns through the callback
        // registered under PlayGamesPermissionsCode.
        mMainActivity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, PlayGamesPermissionsCode);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(LOG_TAG, "User is successfully logged in");
        // A successful connection turns auto sign-in on, so later non-forced login failures will
        // be resolved.
        setNeedAutoSignIn(true);
        if (mReceiverName != null && !mReceiverName.isEmpty()) {
            new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.LOGIN_SUCCESS).send();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(LOG_TAG, "onConnectionSuspended(): ");
        // Reconnects immediately, whatever the suspension cause code.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(LOG_TAG, "User login failed with [id=" + connectionResult.getErrorCode() + "] and [message=" + connectionResult.toString() + "]");
        if (mResolvingConnectionFailure) {
            Log.v(LOG_TAG, "onConnectionFailed(): already resolving");
            return;
        }

        // A forced login is always resolved; a non-forced one only if the stored auto sign-in flag
        // is true. On a first login(false) with the default false, this returns without notifying
        // Unity at all.
        if (!mForceLogin) {
            if (!isNeedAutoSignIn()) {
                Log.v(LOG_TAG, "onConnectionFailed(): auto sign in was disabled, skip resolving.");
                return;
            }
            Log.v(LOG_TAG, "onConnectionFailed(): auto sign in was enabled.");
        }
        mForceLogin = false;

        if (connectionResult.hasResolution()) {
            mResolvingConnectionFailure = true;
            try {
                Log.v(LOG_TAG, "onConnectionFailed(): try resolve");
                // Opens the resolution UI. Its result returns to processActivityResult under
                // RC_SIGN_IN, which clears mResolvingConnectionFailure.
                connectionResult.startResolutionForResult(mMainActivity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, connect is retried and the guard is
                // cleared so the next failure can be resolved.
                mGoogleApiClient.connect();
                mResolvingConnectionFailure = false;
            }
        } else {
            // An unresolvable failure turns auto sign-in off, so later non-forced logins stop
            // prompting, and Unity receives LOGIN_FAILED.
            setNeedAutoSignIn(false);
            if (mReceiverName != null && !mReceiverName.isEmpty()) {
                new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.LOGIN_FAILED).send();
            }
        }
    }

    /**
     * Returns false in every case, including when init has not run, so the caller keeps handling
     * the result as well.
     */
    public static boolean processActivityResult(int requestCode, int resultCode, Intent intent) {
        if (isInited()) {
            switch (requestCode) {
                case RC_SIGN_IN:
                    Log.v(LOG_TAG, "ProcessActivityResult():RC_SIGN_IN resultCode == " + resultCode);
                    // RESULT_OK reconnects, which should end in onConnected. Any other code sends
                    // LOGIN_FAILED and leaves the auto sign-in flag unchanged.
                    if (resultCode == Activity.RESULT_OK) {
                        Log.v(LOG_TAG, "ProcessActivityResult(): get RESULT_OK");
                        mGoogleApiClient.connect();
                    } else {
                        if (mReceiverName != null && !mReceiverName.isEmpty()) {
                            new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.LOGIN_FAILED).send();
                        }
                    }
                    // Cleared in both branches so that later failures can start a resolution
                    // again.
                    mResolvingConnectionFailure = false;
                    return false;

                case RC_SHOW_LEADERBOARD:
                    Log.v(LOG_TAG, "ProcessActivityResult():RC_SHOW_LEADERBOARD resultCode == " + resultCode);
                    // 10001: reconnect required, the user signed out from the Games UI
                    if (resultCode == 10001) {
                        // Unity is told LOGOUT first; the disconnect is skipped if the client is
                        // already disconnected.
                        if (mReceiverName != null && !mReceiverName.isEmpty()) {
                            new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.LOGOUT).send();
                        }
                        if (mGoogleApiClient.isConnected()) {
                            Log.v(LOG_TAG, "disconnect");
                            mGoogleApiClient.disconnect();
                        }
                    }
                    return false;

                case RC_SHOW_ACHIEVEMENTS:
                    Log.v(LOG_TAG, "ProcessActivityResult():RC_SHOW_ACHIEVEMENTS resultCode == " + resultCode);
                    if (resultCode == 10001) {
                        // Same handling as the leaderboard case, for a result coming back from the
                        // achievements screen.
                        if (mReceiverName != null && !mReceiverName.isEmpty()) {
                            new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.LOGOUT).send();
                        }
                        if (mGoogleApiClient.isConnected()) {
                            Log.v(LOG_TAG, "disconnect");
                            mGoogleApiClient.disconnect();
                        }
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * False before init or after a failed client build. The log line is written only when the
     * service is still marked available.
     */
    private static boolean isInited() {
        boolean result = false;
        if (mServiceAvailable) {
            if (mInstance != null && mGoogleApiClient != null) {
                result = true;
            } else {
                Log.v(LOG_TAG, "Service is not inited yet!");
            }
        }
        return result;
    }

    private static boolean isExplicitSignOut() {
        // Without an activity the flag reads as false, so non-forced logins are not blocked.
        if (mMainActivity != null){
            SharedPreferences sPrefs = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Activity.MODE_PRIVATE);
            return sPrefs.getBoolean(EXPLICIT_SIGN_OUT_KEY, false);
        } else {
            return false;
        }
    }

    private static void setExplicitSignOut(boolean value) {
        if (mMainActivity != null){
            SharedPreferences sPrefs = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Activity.MODE_PRIVATE);
            SharedPreferences.Editor sEdit = sPrefs.edit();
            sEdit.putBoolean(EXPLICIT_SIGN_OUT_KEY, value);
            // apply writes to disk asynchronously, but the next getBoolean already sees the new
            // value in memory.
            sEdit.apply();
        }
    }

    private static boolean isNeedAutoSignIn() {
        if (mMainActivity != null){
            SharedPreferences sPrefs = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Activity.MODE_PRIVATE);
            // Falls back to AUTO_SIGNIN_ENABLED when nothing has been stored yet.
            return sPrefs.getBoolean(AUTO_SIGN_IN_KEY, AUTO_SIGNIN_ENABLED);
        } else {
            return false;
        }
    }

    private static void setNeedAutoSignIn(boolean value) {
        if (mMainActivity != null){
            SharedPreferences sPrefs = mMainActivity.getSharedPreferences(PREFERENCE_KEY, Activity.MODE_PRIVATE);
            SharedPreferences.Editor sEdit = sPrefs.edit();
            sEdit.putBoolean(AUTO_SIGN_IN_KEY, value);
            sEdit.apply();
        }
    }

    private static void processPermissionsResult(String[] grantedPermissions, int[] grantedResults)
    {
        // With null arrays, Unity receives no CONFIRM_PERMISSIONS message at all.
        if (grantedPermissions == null || grantedResults == null)
        {
            Log.e(LOG_TAG, "Arguments is null");
            return;
        }

        if (mReceiverName != null && !mReceiverName.isEmpty()) {
            // The "granted" value is whatever CustomCymezaNativeActivity.GrantedAll returns for
            // the result array. Nothing is sent when there is no receiver name.
            boolean result = CustomCymezaNativeActivity.GrantedAll(grantedResults);
            new UnityMessage(mReceiverName, GooglePlayGamesServiceCallbackMethods.CONFIRM_PERMISSIONS)
                    .put("granted", result)
                    .send();
        }
    }
}
