/*
 * Unity native activity that keeps the game in fullscreen, delivers incoming URLs to a Unity
 * receiver, asks for runtime permissions at startup and hands activity results to the billing,
 * games and support helpers in turn. A URL is sent once both a receiver and a URL are known,
 * whichever arrives last, through the static fields and DeviceInfo.InputUrl. A preference flag is
 * written false on resume and true on pause. It also exposes Unity-callable helpers for the
 * clipboard, SMS, mail, sharing and opening other apps.
 */
package com.cymeza;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.social.GooglePlayGamesService;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;

public class CustomCymezaNativeActivity extends UnityPlayerNativeActivity {
    private static final String LOG_TAG = "UnityCymezaActivity";

    /**
     * Static Unity target for URLs, set by setUrlReceiver; SendUrlData needs both names plus a
     * stored URL.
     */
    private static String UrlReceiverName;
    private static String UrlReceiverMethodName;

    private final static String[] CriticalPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final static String[] DangerousPermissions = { Manifest.permission.GET_ACCOUNTS };

    /**
     * Code for the startup permission request; onRequestPermissionsResult looks up a callback
     * under the returned code.
     */
    private static final int PermissionsRequestCode = 60301;

    /**
     * Static, so shared by every instance: maps a request code to the callback run when that
     * request's result arrives.
     */
    private final static SparseArray<RequestPermissionCallback> PermissionsCallback = new SparseArray<RequestPermissionCallback>();

    /**
     * Preference key holding true while the activity is paused and false while it is resumed.
     */
    public final static String SHOW_NOTIFICATION_KEY = "show_notification_tag";

    private SoftKeyboardHelper mKeyboardHelper;

    private View mDecorView;
    /**
     * Last flags applied by updateSystemUI; the visibility listener compares incoming values with
     * it.
     */
    private int mUIFlags = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Class.forName initialises AsyncTask here, on the thread running onCreate; any failure is
		// ignored.
		try { Class.forName("android.os.AsyncTask"); } catch (Throwable e) {}

        mDecorView = getWindow().getDecorView();
        updateSystemUI();
        NotificationTrackingHelper.OnOpenFromIntent();

        // The visibility listener is registered on every version except ICE_CREAM_SANDWICH_MR1
        // (API 15).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mDecorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Values of 0 and values equal to the flags already applied are
                            // ignored; any other value makes the activity reapply its flags.
                            if (visibility == 0 || visibility == mUIFlags) {
                                return;
                            }
                            // The listener is detached while updateSystemUI sets the visibility
                            // and reattached afterwards, so that call cannot re-enter this
                            // callback.
                            mDecorView.setOnSystemUiVisibilityChangeListener(null);
                            updateSystemUI();
                            mDecorView.setOnSystemUiVisibilityChangeListener(this);
                        }
                    });
        }

        NotificationSender.ClearMessages(this);

        mKeyboardHelper = new SoftKeyboardHelper(this);

        // Only permissions not yet granted are requested, under PermissionsRequestCode.
        tryRequestPermissions(CriticalPermissions);
        // Handles a URL carried by the intent that launched the activity.
        processingUri(getIntent());
	}

    @Override
    protected void onResume() {
        super.onResume();

        CustomApplication.activityResumed();
        NotificationTrackingHelper.SetLaunchReason(getIntent());
        writeNotificationPreferences(false);
        NotificationSender.ClearMessages(this);
        updateSystemUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null){
            NotificationTrackingHelper.OnOpenFromIntent();
            processingUri(intent);
            // setIntent makes later getIntent calls, such as the launch-reason check in onResume,
            // see this new intent.
            setIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        // The keyboard helper is closed before the superclass pause runs.
        if (mKeyboardHelper != null) {
            mKeyboardHelper.Close();
        }

        super.onPause();
        CustomApplication.activityPaused();
        writeNotificationPreferences(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must be called. Destroys google play in-app billing service if it has been initialized.
        PurchaseHelper.Destroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateSystemUI();
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("UnityActivity", "requestCode: " + requestCode + " resultCode:" + resultCode + " Intent:" + data);
        // Check if in-app billing proceeded.
        if(PurchaseHelper.ProcessActivityResult(requestCode, resultCode, data)) 
			return;

        // Handlers are tried in order, and the first that returns true takes the result; the
        // superclass sees it only if none does.
        if(GooglePlayGamesService.processActivityResult(requestCode, resultCode, data)) return;

        if(KayakoHelper.kayakoProcessResult(requestCode, resultCode, data)) return;

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(final int permsRequestCode,
                                           final String[] permissions,
                                           final int[] grantResult) {
        // permissions and grantResult are parallel arrays, so index i pairs a name with its
        // status.
        for(int i = 0; i < permissions.length; i++) {
            Log.i(LOG_TAG, permissions[i] + " permission status: " + grantResult[i]);
        }

        // With no callbacks registered, the result is only logged.
        if(PermissionsCallback == null || PermissionsCallback.size() == 0) {
            Log.i(LOG_TAG, "Callbacks array is null or empty");
            return;
        }

        // Callbacks are keyed by request code. The startup request uses PermissionsRequestCode and
        // reaches a callback only if one was registered under that id.
        final RequestPermissionCallback callback = PermissionsCallback.get(permsRequestCode);
        if(callback == null) {
            Log.w(LOG_TAG, "Callback id not found");
            return;
        }

        // The callback stays registered after it runs, so a later addPermissionRequestCallback
        // with the same id is refused.
        callback.Call(permissions, grantResult);
    }


	/* IMPORTANT interact with engine thread! */
	@UnityCallable
	public void CopyReferalLink(final String link, final String successfulDoneMessage) {

		// Clipboard and toast work is posted to the UI thread because this method is called from
		// the engine thread.
		runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Referal_link", link);
                clipboard.setPrimaryClip(clip);

                Context context = getApplicationContext();				
                Toast toast = Toast.makeText(context, successfulDoneMessage, Toast.LENGTH_SHORT);
                toast.show();
			}
		});
	}

	/* IMPORTANT interact with engine thread! */
	@UnityCallable
	public void OpenSMSClient(String message)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
    	// An sms: URI with no recipient lets the user pick one; the body is prefilled through the
    	// sms_body extra.
    	sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		sendIntent.putExtra("exit_on_sent", true);
		startActivity(sendIntent);
	}

	/* IMPORTANT interact with engine thread! */
	@UnityCallable
	public void OpenMailClient(String subject, String message) {
		Intent intent = new Intent(Intent.ACTION_VIEW);        
		// Uri.encode escapes the subject and body so that characters such as & or spaces cannot
		// split the query; for example, "a&b" becomes "a%26b".
		Uri uri = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message));
		intent.setData(uri);
		startActivity(intent);
	}

    @UnityCallable
    public void ShareLink(String shareText, String shareUri) {
        // Both values must be non-null; they are joined by CRLF and offered through a chooser with
        // no title.
        if (shareText != null && shareUri != null){
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\r\n" +  shareUri);
            this.startActivity(Intent.createChooser(sendIntent, null));
        } else {
            Log.v(LOG_TAG,"Text or link is null!");
        }
    }

    /**
     * Try to open app by uri
     * @param uri linkUri scheme [scheme]:[hierarchical part]
     * @return true - Application opened successfully, false - opening fails.
     */
    @UnityCallable
    public boolean TryOpenApp(String uri) {
        // A null or empty URI returns false without trying to start anything.
        if(uri == null || uri.isEmpty())
            return false;
        boolean result = false;
        try
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
            // true means only that startActivity returned; any exception is logged and leaves the
            // result false.
            result = true;
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return result;
    }

    @UnityCallable
    public static void setUrlReceiver(String receiverName, String receiverMethodName) {
        Log.v(LOG_TAG, "CustomCymezaActivity: SetReceiver [ObjectName=" + receiverName + "] [MethodName=" + receiverMethodName + "]");
        UrlReceiverName = receiverName;
        UrlReceiverMethodName = receiverMethodName;
        // Sends at once any URL that arrived before a receiver was registered.
        SendUrlData();
    }

    @UnityCallable
    public SoftKeyboardHelper GetKeyboardHelper() {
        // Normally created in onCreate; it is built here only if that has not happened yet.
        if (mKeyboardHelper == null) {
            mKeyboardHelper = new SoftKeyboardHelper(this);
        }

        return mKeyboardHelper;
    }

    public static void addPermissionRequestCallback( final int id, final RequestPermissionCallback callback) {
        // If an id is already registered, the first callback is kept and the new one is dropped.
        if(PermissionsCallback.indexOfKey(id) >= 0) {
            Log.e(CustomCymezaNativeActivity.LOG_TAG, "Key already exists");
            return;
        }
        PermissionsCallback.append(id, callback);
    }

    public static boolean canShowPermissions() {
        // Runtime permission requests exist from API 23 (M) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * An empty array returns true; a result of {0, -1} returns false at index 1.
     */
    public static boolean GrantedAll(int[] grantResult) {
        for(int i = 0; i < grantResult.length;i++)
            if(grantResult[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    private void tryRequestPermissions(String[] permissions)
    {
        if(permissions == null || permissions.length == 0) return;

        ArrayList<String> disabledPermissions = new ArrayList<String>();
        for(int i = 0; i < permissions.length; i++)
        {
            if(!hasPermission(permissions[i]))
                disabledPermissions.add(permissions[i]);
        }
        if(disabledPermissions.size() != 0)
        {
            // Below M, hasPermission treats every permission as granted, so the list stays empty
            // and this request call is not reached.
            requestPermissions(disabledPermissions.toArray(new String[disabledPermissions.size()]), PermissionsRequestCode);
        }
    }

    private boolean hasPermission(String permission) {
        // Below M, every permission counts as granted.
        return !canShowPermissions() || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void writeNotificationPreferences(boolean showNotif){
        // The preferences file is named after the class's simple name; apply() writes to disk
        // asynchronously.
        SharedPreferences share = getSharedPreferences(CustomCymezaNativeActivity.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor shareEdit = share.edit();
        shareEdit.putBoolean(SHOW_NOTIFICATION_KEY, showNotif);
        shareEdit.apply();
    }

    public void updateSystemUI() {
        if (mDecorView == null) {
            return;
        }
        // Flags accumulate by version: API 15 applies low profile only, Jelly Bean adds stable
        // fullscreen layout and KitKat adds hidden navigation with sticky immersion. Below API 15
        // nothing is applied and mUIFlags is unchanged.
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int newUiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            if (SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // Stored before it is applied, so the visibility listener compares incoming values
            // against these flags.
            mUIFlags = newUiOptions;
            mDecorView.setSystemUiVisibility(newUiOptions);
        }
    }

    private void processingUri(Intent intent){
        final Uri uri = intent.getData();

        if(uri != null){
            final String url = uri.toString();
            // Stored statically so that a receiver registered later can still receive this URL.
            DeviceInfo.InputUrl = url;
            Log.v(LOG_TAG, "CustomCymezaActivity.processUri url= " + url);
            SendUrlData();
        }
    }

    private static void SendUrlData() {
        // All three values are required. The URL is not cleared after sending, so each
        // setUrlReceiver call sends the last URL again.
        if( UrlReceiverName != null && UrlReceiverMethodName != null && DeviceInfo.InputUrl != null){
            new UnityMessage(UrlReceiverName, UrlReceiverMethodName).sendString(DeviceInfo.InputUrl);
        }
    }
}
