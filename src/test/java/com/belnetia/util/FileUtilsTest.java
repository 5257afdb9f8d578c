/*
 * Checks a resumable upload to a file. writeFileFromIS writes what a stream supplies and returns
 * the count. writeFileFromIs then appends from that offset and stops at the total length, leaving
 * later bytes in the stream unread.
 */
package com.belnetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void interruptedUploadResumesFromWhatArrived() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // The i * 7 pattern makes each position differ from its neighbours, so a misplaced or
            // repeated chunk fails the array comparison.
            data[i] = (byte) (i * 7);
        }
        String path = new File(tmp.getRoot(), "a.mp4").getPath();

        // the connection drops after 12000 of the 20000 bytes
        long have = FileUtils.writeFileFromIS(path, new ByteArrayInputStream(data, 0, 12000), data.length);
        assertEquals(12000, have);

        // the rest arrives, followed by bytes that belong to whatever comes next on the socket
        byte[] rest = Arrays.copyOf(Arrays.copyOfRange(data, 12000, data.length), data.length - 12000 + 3);
        ByteArrayInputStream in = new ByteArrayInputStream(rest);
        assertEquals(data.length, FileUtils.writeFileFromIs(path, have, data.length, in));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // Three bytes still unread show that the write stopped at 20000 total bytes rather than
        // reading to the end of the stream.
        assertEquals(3, in.available());
    }
}
