/*
 * Checks what the Tests helpers leave behind. Two handled exceptions are logged with their
 * throwables under the Crittercism tag, in call order. The crash helper's NullPointerException
 * reaches the default uncaught-exception handler and adds no third log entry.
 */
package com.crittercism.unity;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TestsTest {
    @Test
    public void handledExceptionsAreReportedAndCrashIsUncaughtOnItsThread() throws Exception {
        // Each handled exception must appear as its own log item, so the expected count is exactly
        // two, and their order matters.
        Tests.MakeJavaException();
        Tests.MakeJavaNullRef();
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crittercism");
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).throwable instanceof ArrayIndexOutOfBoundsException);
        assertTrue(reports.get(1).throwable instanceof NullPointerException);

        // A blocking queue lets the test wait for a crash that may be thrown on another thread. If
        // nothing arrives, poll gives null after 10 seconds, and the instanceof check then fails.
        final LinkedBlockingQueue<Throwable> crashes = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            Tests.MakeJavaCrash();
            assertTrue(crashes.poll(10, TimeUnit.SECONDS) instanceof NullPointerException);
        } finally {
            // The default handler is JVM-wide, so the earlier one is put back even when the
            // assertion throws.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The uncaught crash must not also be logged as a handled report.
        assertEquals(2, ShadowLog.getLogsForTag("Crittercism").size());
    }
}
