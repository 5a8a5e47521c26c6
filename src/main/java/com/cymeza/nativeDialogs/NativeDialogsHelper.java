/*
 * Shows a native Android alert dialog when Unity asks for one, and reports the tapped button back
 * to a Unity object. messageBox picks a random id, posts the dialog build to the UI thread and
 * returns the id at once, before the dialog exists. Each button gets its own ButtonOnClickListener
 * holding that id, its label and the receiver name. A tap therefore sends one text message that
 * the caller can match to the id it was given.
 */
package com.cymeza.nativeDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Random;

public final class NativeDialogsHelper {
    private final static String METHOD_NAME = "MessageBox";
    private final static String MESSAGE_BOX_CLICKED = "MessageBoxButtonClicked";

    @UnityCallable
    public int messageBox(final String caption, final String message, final ArrayList buttons, final ArrayList values,
        final String receiver, final boolean cancelable) {
        final Random rand = new Random();
        // The id is returned synchronously but the dialog appears later, so the caller must keep
        // the id to recognise the click message that arrives afterwards.
        final int uid = rand.nextInt();
        // Dialog views must be built on the UI thread and the caller may be on another thread, so
        // the build is posted as a Runnable.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
                if (caption != null)
                    alertDialogBuilder.setTitle(caption);
                if (message != null)
                    alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(cancelable);
                if (buttons != null) {
                    // Labels map by position: index 0 becomes the negative button, 1 the neutral
                    // and 2 the positive. Entries past the third are ignored and each entry is
                    // cast to String, so ["No","Later","Yes"] gives three buttons.
                    final int size = buttons.size();
                    if (size >= 1)
                        alertDialogBuilder
                            .setNegativeButton((String)buttons.get(0), new ButtonOnClickListener(uid, (String)buttons.get(0), receiver));
                    if (size >= 2)
                        alertDialogBuilder
                            .setNeutralButton((String)buttons.get(1), new ButtonOnClickListener(uid, (String)buttons.get(1), receiver));
                    if (size >= 3)
                        alertDialogBuilder
                            .setPositiveButton((String)buttons.get(2), new ButtonOnClickListener(uid, (String)buttons.get(2), receiver));
                }
                alertDialogBuilder.show();
            }
        });
        return uid;
    }

    /**
     * Carries what one button must report; one instance is made for each button.
     */
    private class ButtonOnClickListener implements DialogInterface.OnClickListener {
        private int mUid;
        private String mName;
        private String mReceiver;

        public ButtonOnClickListener(int uid, String name, String receiver) {
            this.mUid = uid;
            this.mName = name;
            this.mReceiver = receiver;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With a null receiver a tap only closes the dialog and nothing is sent.
            if (this.mReceiver != null) {
                new UnityMessage(this.mReceiver, NativeDialogsHelper.MESSAGE_BOX_CLICKED)
                    .sendString(this.CreateCallbackData(this.mUid, this.mName));
            }
        }

        /**
         * Builds three newline-separated lines: the method name, the id and the button label. Id
         * 42 and label "OK" give "MessageBox\n42\nOK".
         */
        private String CreateCallbackData(int uid, String name) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(NativeDialogsHelper.METHOD_NAME).append("\n");
            stringBuilder.append(uid).append("\n");
            stringBuilder.append(name);
            return stringBuilder.toString();
        }
    }
}
