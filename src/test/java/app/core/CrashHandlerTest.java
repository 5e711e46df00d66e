/*
 * Checks that CrashHandler writes an uncaught exception to a file in the app's external "crash"
 * directory and then calls the default handler. The replacement default handler records that it
 * ran and whether a non-empty file already existed at that moment. The test then polls the
 * directory for the exception text.
 */
package app.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLogAndHandedOn() throws Exception {
        boolean[] handedOn = {false}, loggedFirst = {false};
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getExternalFilesDir(null), "crash");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handedOn[0] = true;
            File[] files = dir.listFiles();
            // Checked at call time, this is what shows the log was complete before the exception
            // was handed on.
            loggedFirst[0] = files != null && files.length > 0 && files[0].length() > 0;
        });
        new CrashHandler(context).uncaughtException(Thread.currentThread(), new IllegalStateException("probe lost"));
        String log = "";
        // Polls every 100 ms, at most 50 times, until the first file found has content.
        for (int i = 0; i < 50 && log.isEmpty(); i++) {
            Thread.sleep(100);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                log = new String(Files.readAllBytes(files[0].toPath()));
            }
        }
        assertTrue(log, log.contains("IllegalStateException: probe lost"));
        assertTrue(handedOn[0]);
        // the default handler ends the process, so the log must be on disk before it runs
        assertTrue(loggedFirst[0]);
    }
}
