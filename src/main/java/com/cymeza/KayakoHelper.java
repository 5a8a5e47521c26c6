package com.cymeza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymeza.notifications.NotificationKeys;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the Kayako support tickets that got an answer by push, in the preferences that the
 * notification code uses.
 */
public final class KayakoHelper {
    private static final String TAG = "KayakoHelper";

    /**
     * Stores the answered ticket's id under KAYAKO_TICKETS_SET_KEY.
     */
    public static void onKayakoAnswerReceived(Context context, String questionId, String answerId) {
        Log.i(TAG, "Answer " + answerId + " received for ticket " + questionId);

        SharedPreferences prefs = context.getSharedPreferences(
                CustomCymezaNativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // Copy: the set returned by SharedPreferences must not be modified
        Set<String> tickets = new LinkedHashSet<String>(
                prefs.getStringSet(NotificationKeys.KAYAKO_TICKETS_SET_KEY, new LinkedHashSet<String>()));
        tickets.add(questionId);
        prefs.edit().putStringSet(NotificationKeys.KAYAKO_TICKETS_SET_KEY, tickets).apply();
    }

    /**
     * The Kayako step of the activity's onActivityResult. No code here opens a Kayako screen, so
     * no result is claimed and false is returned.
     */
    public static boolean kayakoProcessResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
