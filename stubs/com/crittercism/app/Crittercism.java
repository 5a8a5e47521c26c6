// Stand-in for the Crittercism crash reporter, which no registry here serves: a handled exception
// is logged with its stack trace under the tag "Crittercism" instead of being uploaded.
package com.crittercism.app;

import android.util.Log;

public final class Crittercism {
    public static void logHandledException(Throwable throwable) {
        Log.e("Crittercism", "Handled exception", throwable);
    }
}
