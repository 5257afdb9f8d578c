/*
 * Checks that once LogCacheUtils is started, a line logged through LogUtils.infoLog is appended to
 * today's file under BelnetiaLog on external storage. The line has the form "I/Tag method(12):
 * message" and ends with a newline.
 */
package com.belnetia.util;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogCacheUtilsTest {

    @Test
    public void logLineIsAppendedToTodaysFileOnceStarted() throws Exception {
        LogCacheUtils.getInstance().start();
        // nanoTime makes the message unique, so a line left in today's file by an earlier run
        // cannot satisfy the assertion.
        String msg = "cached " + System.nanoTime();
        LogUtils.getInstance().infoLog("Tag", "method", "12", msg);

        // The name follows yyyy-MM-dd plus ".log", for example 2024-05-01.log for the first of May
        // 2024.
        File file = new File(Environment.getExternalStorageDirectory(), "BelnetiaLog/"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("I/Tag method(12): " + msg + "\n"));
    }
}
