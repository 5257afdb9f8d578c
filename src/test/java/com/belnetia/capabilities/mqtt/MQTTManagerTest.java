/*
 * Runs the device's MQTTManager against a real local broker, with a Paho client acting as the
 * cloud. The cloud subscribes to device/<AP_NAME>/report and publishes tasks to
 * device/<AP_NAME>/task. Reports arrive on Paho's callback thread and are parsed into a blocking
 * queue, which nextReport drains in arrival order with a 20 s timeout. The broker is started once
 * per class, only if nothing answers on port 1883, and stopped only if this class started it. Each
 * test uses its own AP_NAME and restores the old one after both sides disconnect.
 */
package com.belnetia.capabilities.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.Video;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The cloud is played by a test client on the local mosquitto (the broker host names resolve to
 * 127.0.0.1 through stubs/hosts). A mosquitto is started here when none answers on port 1883.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTManagerTest {
    private static final String BROKER = "tcp://api.holovendor.example:1883";
    /**
     * Set only when startBroker launched mosquitto itself, so stopBroker leaves a broker that was
     * already running alone.
     */
    private static Process sMosquitto;

    private String mApName;
    private MqttClient mCloud;
    /**
     * Filled on the MQTT callback thread and drained on the test thread; its blocking poll is what
     * lets a test wait for a report.
     */
    private final BlockingQueue<JsonObject> mReports = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        if (answers()) {
            return;
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "listener 1883 127.0.0.1\nallow_anonymous true\n".getBytes(StandardCharsets.UTF_8));
        sMosquitto = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to about 5 s (50 checks, 100 ms apart) for the broker to accept connections; if
        // it never does, the loop just ends and the connect in setUp fails.
        for (int i = 0; i < 50 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * True if a TCP connection to loopback port 1883 succeeds within 500 ms; any exception, a
     * timeout included, counts as no broker.
     */
    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1883), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stopBroker() {
        if (sMosquitto != null) {
            sMosquitto.destroy();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Names of their own, so that runs sharing the broker do not take over each other.
        mApName = DseeAppliction.AP_NAME;
        // nanoTime makes the name differ between tests and between runs, so topics and client ids
        // do not collide on a shared broker.
        DseeAppliction.AP_NAME = "test-" + System.nanoTime();
        mCloud = new MqttClient(BROKER, "cloud-" + DseeAppliction.AP_NAME, new MemoryPersistence());
        mCloud.connect();
        // The QoS 1 subscription is made before the device connects, so its first report already
        // lands in the queue.
        mCloud.subscribe("device/" + DseeAppliction.AP_NAME + "/report", 1, (topic, message) ->
                mReports.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
    }

    @After
    public void tearDown() throws Exception {
        // The device is disconnected first, before the name it used is restored.
        MQTTManager.getInstance().disconnect();
        if (mCloud.isConnected()) {
            mCloud.disconnect();
        }
        mCloud.close();
        DseeAppliction.AP_NAME = mApName;
    }

    /** Connects the device and returns its first report. */
    private JsonObject connectDevice() throws Exception {
        MQTTManager.getInstance().setServerType(0);
        MQTTManager.getInstance().connect();
        return nextReport();
    }

    private JsonObject nextReport() throws Exception {
        // A null after 20 s becomes an assertion failure with the message "no report".
        JsonObject report = mReports.poll(20, TimeUnit.SECONDS);
        assertNotNull("no report", report);
        return report;
    }

    private void publishTask(String json) throws Exception {
        mCloud.publish("device/" + DseeAppliction.AP_NAME + "/task", json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * Reads TimerManager's static mHeartbeatDisposable by reflection; non-null after connect and
     * null after disconnect shows that the heartbeat started and stopped.
     */
    private static Object heartbeat() throws Exception {
        Field field = TimerManager.class.getDeclaredField("mHeartbeatDisposable");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void connectReportsDeviceAndDownloadTaskAddsVideoAndReportsDone() throws Exception {
        // 3000 zero bytes, served with a Content-Length by an in-process HttpServer on a free
        // loopback port (port 0 picks one).
        byte[] clip = new byte[3000];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, clip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        http.start();
        try {
            JsonObject device = connectDevice();
            assertEquals(1, device.get("type").getAsInt());
            assertEquals(DseeAppliction.AP_NAME, device.get("deviceSn").getAsString());
            assertNotNull(heartbeat());

            // A type 1 download task with one URL, played once, with id 7; the next report must be
            // its done result for task 41.
            publishTask("{\"type\":1,\"taskId\":41,\"isSameCover\":0,\"list\":[{\"url\":\"http://localhost:"
                    + http.getAddress().getPort() + "/clip.mp4\",\"times\":1,\"id\":7}]}");
            JsonObject done = nextReport();
            assertEquals(41, done.get("taskId").getAsInt());
            assertEquals(1, done.get("type").getAsInt());
            assertEquals("done", done.get("result").getAsString());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            http.stop(0);
        }
        // The file must be under TaskManager.mFilePathRoot with all 3000 bytes, and the local
        // video list must hold a clip.mp4 entry with the task's id 7.
        assertEquals(clip.length, new File(TaskManager.mFilePathRoot + "clip.mp4").length());
        boolean listed = false;
        for (Video video : VideoManager.getInstance().getLocalVideoList()) {
            listed |= "clip.mp4".equals(video.getName()) && video.getId() == 7;
        }
        assertTrue(listed);

        MQTTManager.getInstance().disconnect();
        assertNull(heartbeat());
    }

    @Test
    public void advertisingOrderDatedYesterdayIsRefusedWithErrorReport() throws Exception {
        connectDevice();
        // Yesterday is now minus 86400000 ms (one day), formatted yyyy-MM-dd; a type 28 order for
        // that date must get an error report.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        publishTask("{\"type\":28,\"taskId\":42,\"date\":\"" + yesterday + "\",\"list\":[]}");
        JsonObject report = nextReport();
        assertEquals(42, report.get("taskId").getAsInt());
        assertEquals("error", report.get("result").getAsString());
    }

    @Test
    public void unknownTypeIsIgnoredAndNextTaskTakesItsFieldValue() throws Exception {
        connectDevice();
        // Type 99 gets no report, so the first report queued must belong to task 44; a report for
        // 43 would fail the taskId check.
        publishTask("{\"type\":99,\"taskId\":43}");
        publishTask("{\"type\":24,\"taskId\":44,\"switchTime\":2}");
        JsonObject report = nextReport();
        assertEquals(44, report.get("taskId").getAsInt());
        assertEquals("done", report.get("result").getAsString());
        // The type 24 task with switchTime 2 is expected to set a 1500 ms interval and switch type
        // 2 in the device state.
        assertEquals(1500, VideoManager.mIntervalTime);
        assertEquals(2, DseeAppliction.mDevicesState.getSwitchType());
    }

    @Test
    public void downloadWithoutLengthIsWholeAndKeptWhileTheServerIsGone() throws Exception {
        byte[] clip = new byte[5000];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/chunked.mp4", exchange -> {
            // Length 0 makes the JDK server use chunked transfer encoding, so the client gets no
            // Content-Length and must read to the end of the stream.
            exchange.sendResponseHeaders(200, 0); // no Content-Length: chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        http.start();
        String task = "\"isSameCover\":0,\"list\":[{\"url\":\"http://localhost:" + http.getAddress().getPort()
                + "/chunked.mp4\",\"times\":1,\"id\":8}]}";
        File file = new File(TaskManager.mFilePathRoot + "chunked.mp4");
        // Deleted first so a file left by an earlier run cannot make the length check pass.
        file.delete();
        connectDevice();
        try {
            publishTask("{\"type\":1,\"taskId\":45," + task);
            assertEquals("done", nextReport().get("result").getAsString());
        } finally {
            http.stop(0);
        }
        assertEquals(clip.length, file.length());
        // The same download is sent again after the server has stopped; a done result with the
        // length still 5000 shows the existing file was kept.
        publishTask("{\"type\":1,\"taskId\":46," + task);
        assertEquals("done", nextReport().get("result").getAsString());
        assertEquals(clip.length, file.length());
    }
}
