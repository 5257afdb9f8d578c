/*
 * Drives the app's phone-facing servers over loopback: a framed command channel on 8000, an upload
 * channel on 8002, an HTTP configuration page on 8008, and UDP discovery on 1900. The servers are
 * started once, guarded by a static flag, and stay up for every test in the class. Because
 * startServerAsync returns before the ports listen, each client retries its connect. The tests
 * share DseeAppliction.mDevicesState and VideoManager's static lists, so each checks values it set
 * itself.
 */
package com.belnetia.capabilities.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnetia.capabilities.ssdp.SSDPManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.model.Video;
import com.belnetia.service.InitServer;
import com.belnetia.util.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The phone's side of ports 8000, 8002, 8008 and discovery, against the app's own servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {

    /**
     * Static, so only the first test of the class starts the servers and the rest reuse them.
     */
    private static boolean sStarted;

    @Before
    public void startServers() {
        if (!sStarted) {
            sStarted = true;
            SocketManager.getInstance().startServerAsync();
        }
    }

    private static Socket connect(int port) throws Exception {
        // Tries 51 times, 100 ms apart, before rethrowing; the 10 s read timeout turns a missing
        // reply into a failure instead of a hang.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        // readFully blocks until exactly n bytes arrive and throws EOFException if the stream ends
        // first, so a short reply fails the test.
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /**
     * Writes the first byte, then, only when size is 0 or more, a long total of 16 plus name
     * length plus size, then the name length as a long and the UTF-8 name. For "h2_clip.mp4" (11
     * bytes) and size 100 the total is 127. A negative size leaves the total out, as the 0x81
     * resume header needs.
     */
    private static byte[] uploadHead(int first, String name, long size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(first);
        if (size >= 0) out.writeLong(16 + nameBytes.length + size);
        out.writeLong(nameBytes.length);
        out.write(nameBytes);
        return bytes.toByteArray();
    }

    private static boolean inUseList(String name) {
        for (Video v : VideoManager.usePlayList) {
            if (name.equals(v.getName())) return true;
        }
        return false;
    }

    @Test
    public void brightnessIsSetAndDeviceStateReportsIt() throws Exception {
        try (Socket socket = connect(8000)) {
            OutputStream out = socket.getOutputStream();
            // A length byte 5 counts the five bytes after it: 0x35 0xA4, command 3 and the
            // two-byte value 0x0020, applied as brightness 32. The reply echoes the header and
            // command followed by two zero bytes.
            out.write(new byte[]{5, 0x35, (byte) 0xA4, 3, 0x00, 0x20});
            assertArrayEquals(new byte[]{0x35, (byte) 0xA4, 3, 0, 0}, read(socket.getInputStream(), 5));
            assertEquals(32, DseeAppliction.mDevicesState.getBrightness());

            // Command 10 has a length byte of 3 and no value. The reply is the 3-byte echo, then a
            // 4-byte big-endian length, then that many bytes of DevicesState JSON.
            out.write(new byte[]{3, 0x35, (byte) 0xA4, 10});
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertArrayEquals(new byte[]{0x35, (byte) 0xA4, 10}, read(in, 3));
            String json = new String(read(in, in.readInt()), StandardCharsets.UTF_8);
            assertEquals(32, GsonUtil.GsonToBean(json, DevicesState.class).getBrightness());
        }
    }

    @Test
    public void stationModeAsksForThePassword() throws Exception {
        // With AP mode off, the server expects the device password first: a wrong one gets '0' and
        // the connection closed, the right one gets '1' and then the command channel.
        DseeAppliction.mDevicesState.setApMode(false);
        try (Socket socket = connect(8000)) {
            socket.getOutputStream().write("wrong!!!".getBytes());
            assertEquals('0', socket.getInputStream().read());
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = connect(8000)) {
            OutputStream out = socket.getOutputStream();
            out.write(DseeAppliction.AP_PASS.getBytes());
            assertEquals('1', socket.getInputStream().read());
            // Command 54 with value 3 is expected to set the switch interval to 2000 ms.
            out.write(new byte[]{5, 0x35, (byte) 0xA4, 54, 0x00, 0x03});
            assertArrayEquals(new byte[]{0x35, (byte) 0xA4, 54, 0, 0}, read(socket.getInputStream(), 5));
            assertEquals(2000, VideoManager.mIntervalTime);
        }
    }

    @Test
    public void uploadedVideoJoinsTheListInUse() throws Exception {
        try (Socket socket = connect(8002)) {
            OutputStream out = socket.getOutputStream();
            // Header type 1, then exactly the 100 announced bytes; the reply byte 1 marks the
            // upload complete.
            out.write(uploadHead(1, "h2_clip.mp4", 100));
            out.write(new byte[100]);
            assertEquals(1, socket.getInputStream().read());
        }
        assertTrue(inUseList("h2_clip.mp4"));
        assertEquals(100, new File(SocketManager.mFilePath + "h2_clip.mp4").length());
    }

    @Test
    public void cutUploadResumesAndCompletes() throws Exception {
        try (Socket socket = connect(8002)) {
            socket.getOutputStream().write(uploadHead(1, "h2_part.mp4", 100));
            socket.getOutputStream().write(new byte[40]);
            // shutdownOutput sends EOF after 40 of the 100 bytes. The server closes without a
            // reply, and the partial file must stay out of the list in use.
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        }
        assertFalse(inUseList("h2_part.mp4"));
        try (Socket socket = connect(8002)) {
            OutputStream out = socket.getOutputStream();
            // The resume header 0x81 has no total. The server answers with the 4-byte count
            // already stored, 40, and the client sends the remaining 60.
            out.write(uploadHead(0x81, "h2_part.mp4", -1));
            assertEquals(40, new DataInputStream(socket.getInputStream()).readInt());
            out.write(new byte[60]);
            assertEquals(1, socket.getInputStream().read());
        }
        assertTrue(inUseList("h2_part.mp4"));
        assertEquals(100, new File(SocketManager.mFilePath + "h2_part.mp4").length());
    }

    @Test
    public void wifiPageListsNetworksAndConfigSwitchesToStation() throws Exception {
        // The static scan list is replaced with a single network, so the page must show that
        // option.
        InitServer.mWifiList.clear();
        InitServer.mWifiList.add(ShadowScanResult.newInstance("H2Net", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412));
        String page = null;
        // Retries until the HTTP server answers, up to 51 tries 100 ms apart.
        for (int i = 0; page == null; i++) {
            try {
                HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8008/").openConnection();
                get.setReadTimeout(10000);
                page = new Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        assertTrue(page.contains("<option>H2Net</option>"));

        String body = "{\"wifiName\":\"H2Net\",\"wifiPassword\":\"secret12\",\"mqttServer\":1";
        // A body without devicePassword gets 401 and leaves the Wi-Fi name unchanged. Adding the
        // device password gives 200 and switches to station mode with H2Net and server type 1.
        assertEquals(401, postConfig(body + "}"));
        assertFalse("H2Net".equals(DseeAppliction.mDevicesState.getWIFI_NAME()));
        assertEquals(200, postConfig(body + ",\"devicePassword\":\"" + DseeAppliction.AP_PASS + "\"}"));
        assertFalse(DseeAppliction.mDevicesState.isApMode());
        assertEquals("H2Net", DseeAppliction.mDevicesState.getWIFI_NAME());
        assertEquals(1, DseeAppliction.mDevicesState.getServerType());
    }

    private static int postConfig(String json) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8008/config").openConnection();
        post.setReadTimeout(10000);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(json.getBytes());
        return post.getResponseCode();
    }

    @Test
    public void discoveryProbeIsAnsweredOn1901AndCloseFreesPort1900() throws Exception {
        SSDPManager.getInstance().open();
        // The probe names the search target ssdp:belnetia_client; the reply goes back to the
        // sender's port 1901 and must carry the device name and a LOCATION line.
        byte[] probe = "M-SEARCH * HTTP/1.1\r\nST: ssdp:belnetia_client\r\n".getBytes();
        try (DatagramSocket socket = new DatagramSocket(1901)) {
            socket.setSoTimeout(1000);
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            // The probe is resent after each 1 s timeout, 16 tries in all, in case a datagram is
            // lost or sent before the listener is ready.
            for (int i = 0; ; i++) {
                socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName("127.0.0.1"), 1900));
                try {
                    socket.receive(reply);
                    break;
                } catch (SocketTimeoutException e) {
                    if (i == 15) throw e;
                }
            }
            String text = new String(reply.getData(), 0, reply.getLength());
            assertTrue(text.contains("SERVER:" + DseeAppliction.AP_NAME));
            assertTrue(text.contains("LOCATION:"));
        }
        SSDPManager.getInstance().close();
        Thread.sleep(11000); // the listener waits 10 s after its socket fails
        // Binding 1900 throws if the listener still holds the port, so this line fails the test
        // unless close released it.
        new DatagramSocket(1900).close();
    }
}
