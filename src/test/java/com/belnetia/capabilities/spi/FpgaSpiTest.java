/*
 * Checks that SettingManager's brightness and angle settings reach the FPGA as SPI instructions,
 * by reading only the lines appended to SPIPORT_LOG during this test.
 */
package com.belnetia.capabilities.spi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belnetia.capabilities.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The FPGA through velvator.spiport: the stand-in libspiport.so logs each instruction to
 * SPIPORT_LOG, one line a call ("instruction: id value", in hex).
 */
@RunWith(RobolectricTestRunner.class)
public class FpgaSpiTest {

    @Test
    public void settingsReachTheSpiLog() throws Exception {
        String name = System.getenv("SPIPORT_LOG");
        assertNotNull("SPIPORT_LOG must name the stand-in's log (surefire environmentVariables)", name);
        File log = new File(name);
        // The log's length before the calls marks where this test's lines begin, so lines from
        // earlier runs are skipped.
        long start = log.length();

        SpiPortManager.getInstance().openSpiPort();
        SettingManager.getInstance().setLighten(9);
        SettingManager.getInstance().setAngle(90); // 90 * 5.7 = 513 = 0x0201, low byte first

        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
        }
        String lines = new String(bytes);
        assertTrue(lines, lines.contains("instruction: 01 09\n"));
        // The two angle lines must be adjacent and in this order: instruction 02 carries the low
        // byte 01 and instruction 03 the high byte 02.
        assertTrue(lines, lines.contains("instruction: 02 01\ninstruction: 03 02\n"));
    }
}
