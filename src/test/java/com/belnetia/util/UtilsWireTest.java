/*
 * Checks the Utils wire helpers. Play-list text made of "name,size,count," lines ending in CRLF
 * parses and rebuilds unchanged. Byte arrays are read and written most significant byte first.
 * returnShaderInfo builds a frame from the shared DevicesState fields in command order.
 */
package com.belnetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsWireTest {

    @Test
    public void playListTextRoundTrip() {
        String text = "a.mp4,1.5MB,3,\r\nb c.mp4,2MB,-1,\r\n";
        // Fields split at commas and lines at CRLF, so a name with a space stays whole and a count
        // of -1 is kept as is.
        List<Video> videos = Utils.parsePlayList(text);
        assertEquals(2, videos.size());
        assertEquals("b c.mp4", videos.get(1).getName());
        assertEquals("2MB", videos.get(1).getSize());
        assertEquals(-1, videos.get(1).getCount());
        // The text has no path field, so parsed videos get an empty path.
        assertTrue(TextUtils.isEmpty(videos.get(0).getPath()));
        // Rebuilding gives back the exact input, trailing commas and final CRLF included.
        assertEquals(text, Utils.getPlayList(videos));
    }

    @Test
    public void valuesAreBigEndian() {
        // 0xFF01 is 65281, which shows the high byte is read unsigned and first.
        assertEquals(0xFF01, Utils.byteArrayToInt(new byte[]{(byte) 0xFF, 0x01}));
        // Only the last three of eight bytes are set: 0x011170 is 65536 + 4464 = 70000, and
        // longToByteArray2 writes the same value into four bytes.
        assertEquals(70000, Utils.byteArrayToInt(new byte[]{0, 0, 0, 0, 0, 0x01, 0x11, 0x70}));
        assertArrayEquals(new byte[]{0, 0x01, 0x11, 0x70}, Utils.longToByteArray2(70000, 4));
    }

    @Test
    public void shaderInfoFollowsCommandOrder() {
        DevicesState state = new DevicesState();
        state.setMode(1);
        state.setTestmode(2);
        state.setRadius(300);
        state.setSpreadvalue(4);
        state.setZone1_angle(5);
        state.setZone1_distance(6);
        state.setZone2_angle(7);
        state.setZone2_distance(8);
        state.setZone3_angle(9);
        state.setZone3_distance(10);
        state.setZone4_angle(1536);
        state.setZone4_distance(12);
        // mDevicesState is static and is what returnShaderInfo reads, so this assignment also
        // replaces it for any later test.
        DseeAppliction.mDevicesState = state;
        // After 0x35, 0xA4 and the argument 46, each field appears as two big-endian bytes in the
        // order set above; radius 300 becomes 0x01 0x2C and zone 4 angle 1536 becomes 0x06 0x00.
        assertArrayEquals(new byte[]{0x35, (byte) 0xA4, 46, 0, 1, 0, 2, 0x01, 0x2C, 0, 4, 0, 5, 0, 6,
                        0, 7, 0, 8, 0, 9, 0, 10, 0x06, 0x00, 0, 12},
                Utils.returnShaderInfo(46));
    }
}
