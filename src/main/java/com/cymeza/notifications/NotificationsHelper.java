/*
 * Lets Unity schedule and cancel local notifications through AlarmManager. Initialization must run
 * first, because Schedule and Cancel both use the stored context. Schedule sets a one-shot alarm
 * that broadcasts a type-1 intent to LocalNotifier, which posts the notification. The caller's id
 * is the PendingIntent request code, so Cancel uses it to find the alarm.
 */
package com.cymeza.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymeza.unity.UnityCallable;

import java.util.Calendar;

@SuppressWarnings({"UnusedDeclaration"})
public final class NotificationsHelper {
    public static final String TAG = "Notification";

    private static Context _appContext;
    @UnityCallable
    public static void Initialization(Context ctx) {
        _appContext = ctx;
    }

    @UnityCallable
    public static void Schedule(int id, boolean enableSound, String title, String message, int deltaSec, int typeId) {
        Log.d(TAG, "Sheduling starting ...");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is now plus deltaSec seconds in wall-clock time, so deltaSec 3600 fires
        // about an hour later.
        calendar.add(Calendar.SECOND, deltaSec);

        Intent intent = new Intent(_appContext, LocalNotifier.class);
        intent.putExtra(NotificationKeys.L_TITLE_KEY, title);
        intent.putExtra(NotificationKeys.L_MESSAGE_KEY, message);
        intent.putExtra(NotificationKeys.L_TYPE_KEY, LocalNotifier.NotificationShowType);
        intent.putExtra(NotificationKeys.L_SOUND_KEY, enableSound);
        intent.putExtra(NotificationKeys.L_TYPE_ID_KEY, typeId);

        // The same id reuses the PendingIntent and FLAG_UPDATE_CURRENT swaps in these extras, so
        // scheduling an existing id replaces the earlier alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(_appContext, id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);

        Log.d(TAG, "Sheduling ... OK");
    }

    @UnityCallable
    public static  void Cancel(int id)
    {
        Log.d(TAG, "Canceling starting ...");

        // PendingIntent matching ignores extras, so a bare intent to LocalNotifier with the same
        // id finds the scheduled one. FLAG_NO_CREATE returns null when no such alarm exists, so
        // cancelling an unknown id does nothing.
        PendingIntent pending = PendingIntent.getBroadcast(_appContext, id,
                new Intent(_appContext, LocalNotifier.class), PendingIntent.FLAG_NO_CREATE);
        if (pending != null)
        {
            final AlarmManager alarmManager = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
            pending.cancel();
        }

        Log.d(TAG, "Canceling ... OK");
    }
}
