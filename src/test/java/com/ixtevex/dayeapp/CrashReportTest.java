/*
 * Checks that the app's uncaught-exception handler writes a crash report to a file, then hands the
 * exception on to the handler that was the default before it. A recording handler is made the
 * default before init so the hand-off can be seen. The earlier default is restored in the finally
 * block, so later tests run with it no matter how this one ends.
 */
package com.ixtevex.dayeapp;

import android.os.Build;

import com.ixtevex.dayeapp.common.MyExceptionHandler;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsWrittenThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        try {
            // Installed before init, so this recorder is the handler the crash handler is expected
            // to pass the exception on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            MyExceptionHandler.getInstance().init(app);
            RuntimeException crash = new RuntimeException("blade jammed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // Exactly one file whose name starts with mower-crash- must appear in the app's files
            // directory. It is read as a Java properties file holding the stack trace, the device
            // model and the app's versionName.
            File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("mower-crash-"));
            assertEquals(1, reports.length);
            Properties report = new Properties();
            try (FileInputStream in = new FileInputStream(reports[0])) {
                report.load(in);
            }
            assertTrue(report.getProperty("STACK_TRACE").contains("blade jammed"));
            assertEquals(Build.MODEL, report.getProperty("MODEL"));
            assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                    report.getProperty("versionName"));
            assertEquals(Collections.singletonList(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
