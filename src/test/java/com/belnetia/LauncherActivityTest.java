/*
 * Writes a device-info file ending in a line feed and runs the launcher's private readWifiConfig
 * on an activity that is built but never created. It checks that the hotspot name and password
 * come out without the line feed. It then changes AP_PASS and expects resetSocketPassword to bring
 * back pw9. The finally block removes the file, removes the folder only if this test made it, and
 * restores both static fields for later tests.
 */
package com.belnetia;

import static org.junit.Assert.assertEquals;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.global.DseeAppliction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The board's device-info file, /bootloader/deviceInfo1.txt, as the launcher and command 66 read it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void deviceInfoEndingInALineFeedGivesThePlainPassword() throws Exception {
        String name = DseeAppliction.AP_NAME, pass = DseeAppliction.AP_PASS;
        File dir = new File("/bootloader");
        boolean made = dir.mkdirs();
        File info = new File(dir, "deviceInfo1.txt");
        Files.write(info.toPath(), "Ap1,pw9\n".getBytes(StandardCharsets.UTF_8));
        try {
            Method read = LauncherActivity.class.getDeclaredMethod("readWifiConfig");
            read.setAccessible(true);
            read.invoke(Robolectric.buildActivity(LauncherActivity.class).get());
            assertEquals("Ap1", DseeAppliction.AP_NAME);
            assertEquals("pw9", DseeAppliction.AP_PASS);
            DseeAppliction.AP_PASS = "changed";
            SettingManager.getInstance().resetSocketPassword();
            assertEquals("pw9", DseeAppliction.AP_PASS);
        } finally {
            info.delete();
            if (made) dir.delete();
            DseeAppliction.AP_NAME = name;
            DseeAppliction.AP_PASS = pass;
        }
    }
}
