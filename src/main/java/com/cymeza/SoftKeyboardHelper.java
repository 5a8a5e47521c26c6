package com.cymeza;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cymeza.unity.UnityCallable;

/**
 * Controls the soft keyboard of one activity's window. Unity gets it from
 * CustomCymezaNativeActivity.GetKeyboardHelper.
 */
public class SoftKeyboardHelper {
    private final Activity mActivity;

    public SoftKeyboardHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Hides the soft keyboard, whichever view of the window holds it.
     */
    @UnityCallable
    public void Close() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = mActivity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
