package com.cymeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Unity: launches the game activity, then makes each call of a calls file as the
 * C# scripts would, and prints what came back. Not a test, so it asserts nothing. Run it with
 *   mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt [-Durl=myapp://open/level5]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    // One argument: a double-quoted string, which may hold spaces, or a run of non-spaces.
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final PausedExecutorService executor = new PausedExecutorService();
    private Activity activity;
    private int unitySeen;

    @Test
    public void run() throws Exception {
        // AsyncTask work runs on this executor, so it can be run to its end after each call.
        ShadowPausedAsyncTask.overrideExecutor(executor);

        // Launched as the launcher does; a url makes it a deep link.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        System.out.println("> launch " + describe(intent));
        activity = Robolectric.buildActivity(CustomCymezaNativeActivity.class, intent).setup().get();
        settle();
        printAnswers();

        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> words = new ArrayList<String>();
            Matcher m = ARG.matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            System.out.println("> " + line);
            try {
                call(words.get(0), words.get(1), words.subList(2, words.size()));
            } catch (InvocationTargetException e) {
                System.out.println("  threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("  failed " + e);
            }
            printAnswers();
        }
        reader.close();
    }

    /** Calls the public method of that name and argument count, then lets the device catch up. */
    private void call(String className, String methodName, List<String> args) throws Exception {
        Class<?> cls = Class.forName(className);
        for (Method method : cls.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(methodName) || types.length != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(args.get(i), types[i]);
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = cls.isInstance(activity) ? activity : cls.newInstance();
            }
            Object result = method.invoke(target, values);
            settle();
            if (method.getReturnType() != void.class) {
                System.out.println("  returned " + result);
            }
            return;
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
    }

    /** Turns one argument of the calls file into the parameter's type. */
    private Object convert(String arg, Class<?> type) {
        if (arg.equals("@activity")) return activity;
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == float.class) return Float.parseFloat(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == ArrayList.class) return new ArrayList<String>(Arrays.asList(arg.split(",")));
        return arg;
    }

    /** Lets background work and the main thread run until neither has anything left. */
    private void settle() {
        do {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.hasQueuedTasks());
    }

    /** Prints the messages sent to Unity and the activities started since the last call. */
    private void printAnswers() {
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; unitySeen < unity.size(); unitySeen++) {
            System.out.println("  unity: " + unity.get(unitySeen).msg);
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + describe(started));
        }
    }

    private static String describe(Intent intent) {
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }
}
