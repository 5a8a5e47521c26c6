package com.cymeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share. Robolectric keeps static fields from test to test, so each test sets the
 * statics its job starts from.
 */
public final class TestSupport {
    /** The activity as Android launches it: created, started and resumed. */
    public static ActivityController<CustomCymezaNativeActivity> launch(Intent intent) {
        return Robolectric.buildActivity(CustomCymezaNativeActivity.class, intent).setup();
    }

    /** The messages that went back to Unity, as "object.method(message)". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
