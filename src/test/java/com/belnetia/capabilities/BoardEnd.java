/*
 * Creates a linked pseudo-terminal pair with socat, points the app's SerialPortManager singleton
 * at one end by writing its private path field, and acts as the board on the other end. A daemon
 * thread reads each byte from the app into a shared buffer under that buffer's lock, then passes
 * it to the optional Reply, which may answer through toApp. The test thread reads the same buffer
 * through received and waitFor. Construct it before the test uses the serial port, and call close
 * afterwards.
 */
package com.belnetia.capabilities;

import com.belnetia.capabilities.serial.SerialPortManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * Test helper: the motor board's end of a socat pseudo-terminal pair. The app's SerialPortManager
 * opens the other end (SERIAL_PORT where it is set, else target/tty-app through its path field).
 * Every byte from the app is kept, and handed to the board's reply, if any.
 */
public class BoardEnd {

    /**
     * Runs on the reader thread once per byte, after the byte is recorded; anything written to
     * toApp goes straight out of the board end to the app.
     */
    public interface Reply {
        void onByte(int b, OutputStream toApp) throws IOException;
    }

    private final Process socat;
    private final RandomAccessFile port;
    private final OutputStream toApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public BoardEnd(final Reply reply) throws Exception {
        String app = System.getenv("SERIAL_PORT");
        File appEnd = new File(app != null && !app.isEmpty() ? app : "target/tty-app").getAbsoluteFile();
        File boardEnd = new File("target/tty-board").getAbsoluteFile();
        // Old links from an earlier run are removed so the existence check below waits for this
        // socat's links instead of passing at once.
        appEnd.delete();
        boardEnd.delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + boardEnd)
                .redirectErrorStream(true).start();
        // Checks every 50 ms and gives up on the hundredth check, about 5 s after socat starts.
        for (int i = 0; !(appEnd.exists() && boardEnd.exists()); i++) {
            if (i == 100) throw new IOException("socat made no pty pair");
            Thread.sleep(50);
        }
        // One file opened "rw" serves both the reader thread and the writes from send and toApp.
        port = new RandomAccessFile(boardEnd, "rw");
        toApp = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                port.write(b);
            }
        };
        Thread reader = new Thread(() -> {
            try {
                int b;
                while ((b = port.read()) != -1) {
                    // Locked because received() copies the buffer from the test thread while this
                    // thread appends to it.
                    synchronized (received) {
                        received.write(b);
                    }
                    if (reply != null) reply.onByte(b, toApp);
                }
            } catch (IOException ignored) {
                // the pair is gone
            }
        });
        // A daemon thread, so a reader still blocked in read cannot keep the JVM alive once the
        // tests end.
        reader.setDaemon(true);
        reader.start();

        // Sets the path by reflection before openSerialPort, so the app opens appEnd.
        Field path = SerialPortManager.class.getDeclaredField("path");
        path.setAccessible(true);
        path.set(SerialPortManager.getInstance(), appEnd.getPath());
        SerialPortManager.getInstance().openSerialPort();
    }

    public void send(int... bytes) throws IOException {
        for (int b : bytes) port.write(b);
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Waits up to 10 s for the bytes, in a row, among those the app sent. */
    public boolean waitFor(int... bytes) throws InterruptedException {
        for (int t = 0; t < 200; t++) {
            if (indexOf(received(), bytes) >= 0) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Returns the first offset where the values occur in data as consecutive unsigned bytes, or
     * -1. Masking with 0xFF lets callers pass ints such as 0xB7: data B7 06 00 searched for 0xB7,
     * 0x06 gives 0.
     */
    public static int indexOf(byte[] data, int... bytes) {
        outer:
        for (int i = 0; i + bytes.length <= data.length; i++) {
            for (int j = 0; j < bytes.length; j++) {
                if ((data[i + j] & 0xFF) != bytes[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public void close() throws Exception {
        // The app closes its port first, then socat is stopped and awaited, and the board end is
        // closed last.
        SerialPortManager.getInstance().closeSerialPort();
        socat.destroy();
        socat.waitFor();
        port.close();
    }
}
