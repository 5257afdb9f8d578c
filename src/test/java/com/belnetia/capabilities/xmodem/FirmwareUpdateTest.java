/*
 * Builds firmware files byte by byte and feeds them to XmodemManager. firmware() writes the head,
 * payload and CRC, optionally with a wrong logo or CRC. BootLoader plays the board side behind
 * BoardEnd, recording each XMODEM block it receives. The tests check that a good file arrives as
 * numbered 128-byte blocks ending with EOT, that the private fileTest check refuses damaged files,
 * and that nothing is sent while the serial port was never opened.
 */
package com.belnetia.capabilities.xmodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnetia.Fresh;
import com.belnetia.capabilities.BoardEnd;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.global.DseeAppliction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Firmware files in the layout fileTest reads: logo "BelneTia", head length, head (type, -, -,
 * version, -), payload length, payload, CRC-32 (seed 0xF58E5BDC, register inverted after every
 * byte) over everything between logo and CRC; all numbers big-endian.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * 300 bytes need three 128-byte blocks, the last one padded; i * 7 cast to a byte gives a
     * pattern in which a shifted or dropped byte shows.
     */
    private static final byte[] PAYLOAD = new byte[300];

    static {
        for (int i = 0; i < PAYLOAD.length; i++) PAYLOAD[i] = (byte) (i * 7);
    }

    private static File firmware(String logo, int crcDelta) throws IOException {
        ByteArrayOutputStream checked = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(checked);
        out.writeInt(5);
        out.write(new byte[]{0, 0, 0, 1, 0}); // type 0 (.bin, motor board), version 1
        out.writeInt(PAYLOAD.length);
        out.write(PAYLOAD);
        // Bitwise CRC-32 with the reflected polynomial 0xEDB88320: -(crc & 1) is all ones only
        // when the low bit is set, so the polynomial is XORed in only then.
        int crc = 0xF58E5BDC;
        for (byte b : checked.toByteArray()) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            crc = ~crc;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileOut = new DataOutputStream(file);
        fileOut.write(logo.getBytes());
        fileOut.write(checked.toByteArray());
        // A crcDelta of 1 leaves every other byte right and only the stored CRC wrong.
        fileOut.writeInt(crc + crcDelta);
        File f = File.createTempFile("firmware", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), file.toByteArray());
        return f;
    }

    /** The board's boot loader: echoes all it gets, asks with C after the boot bytes, ACKs. */
    private static class BootLoader implements BoardEnd.Reply {
        /**
         * A synchronized list and a volatile flag, because onByte may run on a thread other than
         * the test's, which reads them after sendFile returns.
         */
        final List<byte[]> blocks = Collections.synchronizedList(new ArrayList<byte[]>());
        volatile boolean eot;
        private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        /**
         * The last four bytes seen before boot, shifted in one at a time; an int holds exactly
         * four.
         */
        private int last4;
        private boolean boot;

        @Override
        public void onByte(int b, OutputStream toApp) throws IOException {
            toApp.write(b);
            if (!boot) {
                last4 = (last4 << 8) | b;
                // Once the boot bytes arrive, C asks the sender for XMODEM with CRC.
                if (last4 == 0xB8FE0B11) {
                    boot = true;
                    toApp.write('C');
                }
            } else if (packet.size() == 0 && b == 0x04) {
                eot = true;
                toApp.write(0x06);
            } else {
                packet.write(b);
                // 133 bytes make one XMODEM-CRC block: SOH, the block number, its complement, 128
                // data bytes and a two-byte CRC.
                if (packet.size() == 133) {
                    blocks.add(packet.toByteArray());
                    packet.reset();
                    toApp.write(0x06);
                }
            }
        }
    }

    @Test
    public void goodBinGoesOutInXmodemBlocks() throws Exception {
        DseeAppliction.mDevicesState.setBasicVersion1(1);
        BootLoader loader = new BootLoader();
        BoardEnd board = new BoardEnd(loader);
        try {
            XmodemManager.getInstance().sendFile(0, firmware("BelneTia", 0).getPath());
        } finally {
            // Closed in finally, so the board end is shut even when sendFile throws.
            board.close();
        }
        assertTrue(loader.eot);
        assertEquals(3, loader.blocks.size());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int n = 1; n <= 3; n++) {
            byte[] block = loader.blocks.get(n - 1);
            // Block n starts with 1 (SOH), n, 255 - n; for example, block 2 starts 1, 2, 253.
            assertArrayEquals(new byte[]{1, (byte) n, (byte) (255 - n)}, Arrays.copyOf(block, 3));
            data.write(block, 3, 128);
        }
        // Only the first 300 of the 384 data bytes are compared; the rest is padding.
        assertArrayEquals(PAYLOAD, Arrays.copyOf(data.toByteArray(), PAYLOAD.length));
    }

    @Test
    public void badCrcOrLogoIsRefused() throws Exception {
        DseeAppliction.mDevicesState.setBasicVersion1(1);
        // fileTest is private, so it is reached through reflection and returns a Boolean.
        Method fileTest = XmodemManager.class.getDeclaredMethod("fileTest", String.class);
        fileTest.setAccessible(true);
        XmodemManager xmodem = XmodemManager.getInstance();
        // The first file differs only in its CRC, the second only in the case of one letter of the
        // logo.
        assertFalse((Boolean) fileTest.invoke(xmodem, firmware("BelneTia", 1).getPath()));
        assertFalse((Boolean) fileTest.invoke(xmodem, firmware("BelneTiA", 0).getPath()));
    }

    @Test
    public void binWithTheSerialPortNeverOpenedIsNotSent() throws Exception {
        DseeAppliction.mDevicesState.setBasicVersion1(1);
        // A new SerialPortManager whose port was never opened; the send must leave its boot status
        // false.
        Fresh.app(SerialPortManager.class);
        XmodemManager.getInstance().sendFile(0, firmware("BelneTia", 0).getPath());
        assertFalse(SerialPortManager.getInstance().getBootStatus());
    }
}
