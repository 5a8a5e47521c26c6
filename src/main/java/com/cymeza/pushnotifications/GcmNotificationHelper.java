/*
 * Registers the device for cloud messaging on behalf of Unity and reports the token back.
 * Initialization must run first: it stores the application context, sender id and receiver name in
 * static fields that the other methods read. A cached registration id is reused only if it was
 * saved under the current app versionCode. Otherwise registration runs on an AsyncTask, which
 * stores the new id with that versionCode in private shared preferences. The id, or "" on failure,
 * is delivered to the receiver through OnTokenReceived. ContainsStringKey is shared with the push
 * handlers for testing payload keys.
 */
package com.cymeza.pushnotifications;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmNotificationHelper {
	static final String Tag = "GgmNotificationHelper";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String SHARED_PREFERENCES_NAME = "GcmNotificationHelper";

	/**
	 * Set only by Initialization and read by registerInBackground and storeRegistrationId, so
	 * neither can work before Initialization has run.
	 */
	private static Context _appContext;

	// Sender id = project id in google projects
	private static String _senderId;
	// Unity message receiver
	private static String _receiverName;

	/**
	 * Created by Initialization once the Play Services check passes, or lazily inside the
	 * background task if it is still null there.
	 */
	private static GoogleCloudMessaging gcm;

	@UnityCallable
	public static void Initialization(String senderId, String receiverName) {
		Log.i(Tag, "Started GcmNotificationHelper");
		try {
			// Requires UnityPlayer.currentActivity to be set. The application context kept here
			// outlives that activity.
			_appContext = UnityPlayer.currentActivity.getApplicationContext();
			_senderId = senderId;
			_receiverName = receiverName;

			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(_appContext);

				String regid = getRegistrationId(_appContext);
				Log.i(Tag, "regid - " + regid);
				// An empty id means either nothing is stored or the stored id belongs to another
				// versionCode. AsyncTask must be started from the UI thread, so registration is
				// posted there.
				if (regid.isEmpty()) {
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							registerInBackground();
						}
					});
				} else {
					// A cached id is delivered synchronously on the caller's thread, while a fresh
					// one arrives later through onPostExecute.
					OnTokenReceived(regid);
				}
			} else {
				Log.i(Tag, "No valid Google Play Services APK found.");
			}
		} catch (ExceptionInInitializerError ex) {
			Crittercism.logHandledException(ex);
		}
	}

	private static boolean checkPlayServices() {
		boolean result = true;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(_appContext);
		// Any code other than SUCCESS, including ones the user could fix, makes Initialization
		// skip registration without showing a dialog.
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.e(Tag, "Error code :" + resultCode);
			result = false;
		}
		return result;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * 
	 * @return registration ID, or empty string if there is no valid
	 *         registration ID.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(Tag, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the stored registration ID is not
		// used since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(Tag, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static SharedPreferences getGcmPreferences(Context context) {
		// Reads and writes both go through this one private preferences file, so getRegistrationId
		// sees exactly what storeRegistrationId wrote.
		return new ContextWrapper(context).getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private static void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(_appContext);
					}
					// register performs blocking network I/O, which is why it runs in
					// doInBackground.
					String regid = gcm.register(_senderId);
					msg = regid;

					// Persist the regID - no need to register again.
					storeRegistrationId(_appContext, regid);
					Log.i(Tag, "Device registered, registration ID=" + regid);
				} catch (IOException ex) {
					// On IOException nothing is stored and OnTokenReceived gets "". The next
					// Initialization therefore finds no id and tries again.
					msg = "";
					Log.e(Tag, "Error :" + ex.getMessage());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				OnTokenReceived(msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);

		Log.i(Tag, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// AsyncTask's background thread.
		editor.commit();
	}

	public static void OnTokenReceived(String token) {
		// With no receiver name the token is dropped silently; this also covers calls made before
		// Initialization.
		if (_receiverName == null || _receiverName.isEmpty()) {
			return;
		}

		UnityMessage message = new UnityMessage(_receiverName,
				GcmNotificationCallbackMethods.TOKEN_RECEIVED);
		// A null token is sent as "", the same value the receiver gets for a failed registration.
		message.sendString(token == null ? "" : token);
	}

	public static void OnLoadNotifications() {
		Log.i(Tag, "Received new messages");

		if (_receiverName == null || _receiverName.isEmpty()) {
			return;
		}

		UnityMessage message = new UnityMessage(_receiverName,
				GcmNotificationCallbackMethods.MESSAGE_LOADED);
		// Sends MESSAGE_LOADED with no payload, under the same receiver-name rule as
		// OnTokenReceived.
		message.send();
	}

	public static boolean ContainsStringKey(Bundle data, String key) {
		if (data == null || !data.containsKey(key)) {
			return false;
		}

		String value = data.getString(key);
		// Whitespace-only values count as missing, so "  " gives false. A key holding a non-String
		// value also fails, because getString returns null for it.
		return value != null && !value.trim().isEmpty();
	}
}
