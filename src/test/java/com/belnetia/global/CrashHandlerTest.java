/*
 * Checks that CrashHandler, initialised twice, writes a trace file for an uncaught exception and
 * passes that exception exactly once to the handler that was in place before it.
 */
package com.belnetia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionLeavesATraceFileAndIsPassedOn() throws Exception {
        // The nanoTime suffix makes the message unique, so trace files left by earlier runs do not
        // match.
        String message = "boom-" + System.nanoTime();
        // The JVM-wide default handler is saved and restored in finally, so the recording handler
        // does not outlive this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // Set before init, this recording handler takes the place of the default handler that
            // CrashHandler passes crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            CrashHandler.getsInstance().init(RuntimeEnvironment.getApplication());
            CrashHandler.getsInstance().init(RuntimeEnvironment.getApplication()); // as a second launch does
            // A thread that throws hands its exception to the uncaught handler on that same
            // thread; join waits until that has finished.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            crash.start();
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // the default handler, which ends the process, gets the crash once
        assertEquals(1, passedOn.size());
        assertEquals(message, passedOn.get(0).getMessage());
        // PATH is fixed when the class loads, from the external storage of the test running then
        Field path = CrashHandler.class.getDeclaredField("PATH");
        path.setAccessible(true);
        File dir = new File((String) path.get(null));
        assertTrue(dir.getPath(), dir.getPath().endsWith("/CrashLog/com.belnetia"));
        String found = null;
        for (File file : dir.listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (file.getName().startsWith("log") && file.getName().endsWith(".trace") && text.contains(message)) {
                found = text;
            }
        }
        assertNotNull("no trace file with " + message, found);
        assertTrue(found, found.contains("App Version:1.0.0"));
        assertTrue(found.contains("IllegalStateException: " + message));
    }
}
