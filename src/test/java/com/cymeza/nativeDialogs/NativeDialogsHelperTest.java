/*
 * Checks that messageBox shows an alert with the given message and buttons "No" (negative),
 * "Later" (neutral) and "Yes" (positive). A click reports the label, together with the uid
 * returned by the call, to the named Unity object.
 */
package com.cymeza.nativeDialogs;

import static com.cymeza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogsHelperTest {
    @Test
    public void messageBoxShowsButtonsAndReportsTheClickedOne() {
        launch(null);
        ArrayList<String> buttons = new ArrayList<String>(Arrays.asList("No", "Later", "Yes", "Ignored"));
        int uid = new NativeDialogsHelper().messageBox("Quit?", "Leave the game?", buttons, null, "Dialogs", true);
        // The dialog is shown through the main looper, so idle runs before the latest dialog is
        // read.
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The message joins "MessageBox", the uid and the clicked label with newlines.
        assertEquals(Arrays.asList("Dialogs.MessageBoxButtonClicked(MessageBox\n" + uid + "\nYes)"), unity());
    }
}
