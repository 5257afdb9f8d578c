package com.belnetia.capabilities.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnetia.capabilities.BoardEnd;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The motor board over a socat pty pair: its five-byte frames (0xB6, command, two values, CRC-8)
 * act, a wrong check byte is dropped, and the app's own frames reach the board.
 */
@RunWith(RobolectricTestRunner.class)
public class MotorBoardTest {

    private BoardEnd board;

    @Before
    public void open() throws Exception {
        board = new BoardEnd(null);
    }

    @After
    public void close() throws Exception {
        board.close();
    }

    @Test
    public void boardFramesActAndAppFramesReachTheBoard() throws Exception {
        DevicesState state = DseeAppliction.mDevicesState;
        board.send(0xB6, 0x11, 3, 0x00, 0x1A);    // speed 3
        board.send(0xB6, 0x08, 0x01, 0x2C, 0x6C); // shader radius 0x012C
        board.send(0xB6, 0x02, 9, 0x00, 0x87);    // brightness 9
        board.send(0xB6, 0x06, 1, 2, 0x8A);       // network operation: state 1, play index 2
        // each frame is answered 0xB7, command; brightness goes on to the slaves (main mode)
        assertTrue(board.waitFor(0xB7, 0x02, 0xB8, 0x02, 9, 0x00));
        for (int i = 0; i < 100 && state.getBrightness() != 9; i++) Thread.sleep(50);
        assertEquals(9, state.getBrightness());
        assertEquals(3, state.getDeviceSpeed());
        assertEquals(300, state.getRadius());
        assertTrue(board.waitFor(0xB7, 0x06));
        boolean playsIndex2 = false;
        for (int i = 0; i < 100 && !playsIndex2; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoManager")) playsIndex2 |= "播放:2".equals(item.msg);
        }
        assertTrue(playsIndex2);

        SerialPortManager.getInstance().preparePlayIndex((byte) 5);
        assertTrue(board.waitFor(0xB8, 0x06, 0x00, 5));
    }

    @Test
    public void wrongCheckByteDoesNothing() throws Exception {
        DevicesState state = DseeAppliction.mDevicesState;
        board.send(0xB6, 0x13, 1, 0x00, 0xE7);    // emergency switch, check byte 0xE6 + 1
        board.send(0xB6, 0x12, 1, 0x00, 0x8D);    // remote switch
        assertTrue(board.waitFor(0xB7, 0x12));
        for (int i = 0; i < 100 && state.getRemoteControlSwitch() != 1; i++) Thread.sleep(50);
        assertEquals(1, state.getRemoteControlSwitch());
        assertEquals(-1, state.getMotorEmergency());
        assertEquals(-1, BoardEnd.indexOf(board.received(), 0xB7, 0x13));
    }
}
