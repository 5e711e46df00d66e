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
        boolean[] handedOn = {false};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = true);
        Context context = RuntimeEnvironment.getApplication();
        new CrashHandler(context).uncaughtException(Thread.currentThread(), new IllegalStateException("probe lost"));
        File dir = new File(context.getExternalFilesDir(null), "crash");
        String log = "";
        for (int i = 0; i < 50 && log.isEmpty(); i++) {
            Thread.sleep(100);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                log = new String(Files.readAllBytes(files[0].toPath()));
            }
        }
        assertTrue(log, log.contains("IllegalStateException: probe lost"));
        assertTrue(handedOn[0]);
    }
}
