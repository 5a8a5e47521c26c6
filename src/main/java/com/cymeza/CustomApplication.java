package com.cymeza;

import android.app.Application;

/**
 * The application class named in the manifest. Keeps whether the game activity is in front, as
 * the activity reports it from onResume and onPause.
 */
public class CustomApplication extends Application {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
