package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the board's serial-port driver, not the real one: it opens the file named by the
 * environment variable SERIAL_PORT (a pseudo-terminal made by socat, say) in place of the board's
 * UART, else (unset, or it does not open) the device given; IOException when neither opens. Files
 * that do not exist are not created. The baud rate and flags are the terminal's business here (a
 * socat pty takes raw,echo=0).
 */
public class SerialPort {
    private final RandomAccessFile mPort;
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String override = System.getenv("SERIAL_PORT");
        RandomAccessFile port = override != null && !override.isEmpty() ? open(new File(override)) : null;
        if (port == null) {
            port = open(device);
        }
        if (port == null) {
            throw new IOException("cannot open serial port " + (override != null ? override : device));
        }
        mPort = port;
        mInputStream = new FileInputStream(mPort.getFD());
        mOutputStream = new FileOutputStream(mPort.getFD());
    }

    /** The file as it is, or null: a name that does not exist is not created. */
    private static RandomAccessFile open(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mPort.close();
        } catch (IOException ignored) {
        }
    }
}
