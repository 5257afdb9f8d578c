/*
 * Runs a device's remote-control network services: a TCP command port, a TCP file-upload port and
 * a small HTTP server for Wi-Fi setup. startServerAsync sets the shared isEnable flag, then hands
 * each TCP accept loop to the cached thread pool, and each accepted connection gets its own pool
 * task. Command connections may first pass an 8-byte password check, then send length-prefixed
 * frames that handleInstruction turns into SettingManager, VideoManager or DeskTopActivity calls,
 * each answered on the same socket. File connections either upload a batch of files or resume one
 * partial upload recorded in the "belneTiaSP" preferences. stopServerAsync clears the flag and
 * closes the sockets so the accept loops end.
 */
package com.belnetia.capabilities.socket;

import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Log;

import com.belnetia.MainActivity;
import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.capabilities.xmodem.XmodemManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.launcher.DeskTopActivity;
import com.belnetia.model.LoadInfo;
import com.belnetia.model.NetInfo;
import com.belnetia.model.Video;
import com.belnetia.receiver.BluetoothReceiver;
import com.belnetia.service.InitServer;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.FileUtils;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.LogUtils;
import com.belnetia.util.SPUtils;
import com.belnetia.util.ShellUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.UpdateUtils;
import com.belnetia.util.Utils;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created singleton that owns the listening sockets and the worker pool; every caller goes
 * through getInstance.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";
    /**
     * Created on first use by getInstance with a plain null check, so the same instance is shared
     * by every later caller.
     */
    private static SocketManager mInstance;
    /**
     * Cached pool: it runs the accept loops and one task per accepted connection, and it grows a
     * new thread whenever all existing ones are busy.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Listening sockets for the command, RTSP and file ports; each is set by its accept loop, and
     * stopServerAsync closes the command and file sockets.
     */
    private ServerSocket mCmdSocket;
    private ServerSocket mRtspSocket;
    private ServerSocket mFileSocket;

    /**
     * Read by every accept loop as its continue condition; startServerAsync sets it before
     * submitting the loops, and stopServerAsync clears it.
     */
    private boolean isEnable;
    /**
     * Directory prefix joined directly to uploaded file names, so it is expected to end with a
     * separator; isInsideLoadDir resolves paths against it.
     */
    public static String mFilePath = Constant.LOAD_VIDEO; // 下载文件地址

    private SocketManager() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static SocketManager getInstance() {
        if (mInstance == null) {
            mInstance = new SocketManager();
        }
        return mInstance;
    }

    /**
     * 开启Socket异步指令、文件接收服务  以及HTTP服务
     */
    public void startServerAsync() {
        // Set before the loops are submitted, because each accept loop stops as soon as it sees
        // the flag false.
        isEnable = true;
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                doCmdProcSync();
            }
        });

        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                doFileProcSync();
            }
        });


        // The HTTP server is a local object with two routes: GET / serves the Wi-Fi form and POST
        // /config applies the chosen network.
        AsyncHttpServer server = new AsyncHttpServer();
        server.listen(Constant.WEB_SOCKET_PORT);
        server.get("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Loads the switchNet.html template and replaces its #WIFI_LIST# marker with one
                // option element per SSID in InitServer.mWifiList, so the form lists the networks
                // from the last scan.
                String html = FileUtils.getJson("switchNet.html");
                StringBuffer wifiOptions = new StringBuffer();

                // With an empty scan list the marker is replaced by an empty string and the page
                // shows no choices.
                for (ScanResult result : InitServer.mWifiList) {
                    wifiOptions.append("<option>").append(result.SSID).append("</option>");
                }
                response.send(html.replace("#WIFI_LIST#", wifiOptions.toString()));
            }
        });

        //无线切换
        server.post("/config", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    // Parses the JSON body into NetInfo; a malformed body or a null result raises
                    // an exception here or on the next line, and the catch below answers 500.
                    NetInfo netInfo = GsonUtil.GsonToBean(request.getBody().get().toString(), NetInfo.class);
                    // Like the command port's password step: only a client with the device password may switch.
                    if (!TextUtils.equals(netInfo.getDevicePassword(), DseeAppliction.AP_PASS)) {
                        // A wrong or missing device password returns 401 before any setting is
                        // touched.
                        response.code(401);
                        response.send("{code: 401}");
                        return;
                    }

                    // Server type is applied before the Wi-Fi switch, then the success reply is
                    // sent once apToSta returns.
                    SettingManager.getInstance().setServerType(netInfo.getMqttServer());
                    SettingManager.getInstance().apToSta(netInfo.getWifiName(), netInfo.getWifiPassword());

                    response.send("{code: 200}");
                } catch (Exception e) {
                    e.printStackTrace();
                    response.code(500);
                    response.send("{code: 500}");
                }
            }
        });

    }

    /**
     * 关闭服务
     */
    public void stopServerAsync() throws IOException {
        // Returns at once if the services were never started or are already stopped.
        if (!isEnable) {
            return;
        }
        isEnable = false;
        // Closing a ServerSocket makes its blocked accept() throw, which ends that accept loop
        // through its catch; nulling the command socket lets doCmdProcSync bind again on a later
        // start.
        mCmdSocket.close();
        mCmdSocket = null;
        mFileSocket.close();
        mFileSocket = null;
        // shutdown stops the pool taking new tasks; connection handlers that are already running
        // go on until their sockets close.
        threadPool.shutdown();
        LogUtils.getInstance().infoLog(TAG, "stopServerAsync", "98", "success");
    }

    /**
     * 启用Socket端口监听指令数据
     */
    private void doCmdProcSync() {
        try {
            // The command socket is only created and bound when none exists, so the bind and the
            // accept loop run at most once per stored socket.
            SocketAddress localAddr = new InetSocketAddress(Constant.INSTRUCTION_PORT);
            if (mCmdSocket == null) {
                mCmdSocket = new ServerSocket();
                mCmdSocket.bind(localAddr);
                // Each accepted client is handled on its own pool thread, so a slow client does
                // not block further accepts.
                while (isEnable) {
                    final Socket remotePeer = mCmdSocket.accept();
                    threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            onAcceptRemoteCmd(remotePeer);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogUtils.getInstance().errorLog(TAG, "doCmdProcSync", "122", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 启用Socket端口监听接收数据
     */
    private void doFileProcSync() {
        try {
            // Unlike the command loop, this always makes a new socket and assigns it to
            // mFileSocket before binding.
            SocketAddress localAddr = new InetSocketAddress(Constant.FILE_PORT);
            mFileSocket = new ServerSocket();
            mFileSocket.bind(localAddr);
            // The loop ends when isEnable is false after an accept returns, or when closing the
            // socket makes accept() throw.
            while (isEnable) {
                final Socket remoteFile = mFileSocket.accept();
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        onAcceptRemoteFile(remoteFile);
                    }
                });
            }
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "doFileProcSync", "148", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 启用Socket端口监听rtsp数据
     */
    private void doRtspProcSync() {


        try {
            // Same accept-and-dispatch pattern as the other loops, on the RTSP port, with each
            // connection going to onAcceptRemoteRtsp.
            SocketAddress localAddr = new InetSocketAddress(Constant.RTSP_PORT);
            mRtspSocket = new ServerSocket();
            mRtspSocket.bind(localAddr);
            while (isEnable) {
                final Socket remoteRtsp = mRtspSocket.accept();
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        onAcceptRemoteRtsp(remoteRtsp);
                    }
                });
            }
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "doRtspProcSync", "174", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 解析rtsp数据
     *
     * @param socket
     */
    private void onAcceptRemoteRtsp(Socket socket) {
        try {
            // Waits 100 ms before reading, then uses the same length-prefixed framing as the
            // command port but with no password step.
            Thread.sleep(100);
            byte[] buff = new byte[1024];
            InputStream inputStream = socket.getInputStream();

            // Each frame is one length byte read into buff[0], then that many bytes read over the
            // start of buff; the loop ends when the peer closes the stream.
            while (inputStream.read(buff, 0, 1) != -1) {

                if (inputStream.read(buff, 0, buff[0]) != -1) {
                    handleInstruction(buff, socket);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onAcceptRemoteRtsp error" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 解析指令数据
     *
     * @param socket
     */
    private void onAcceptRemoteCmd(Socket socket) {
        try {
            Thread.sleep(100);
            byte[] buff = new byte[1024];
            InputStream inputStream = socket.getInputStream();

            // The password step only runs when the device is not in AP mode; in AP mode any client
            // goes straight to the command loop.
            if (!DseeAppliction.mDevicesState.isApMode()) { //密码状态
                // Exactly 8 bytes are taken as the password and compared by checkPass; a failed
                // check closes the connection at once.
                inputStream.read(buff, 0, 8);   //Socket验证
                boolean hasPermission = checkPass(socket, Utils.interceptByteArray(buff, 0, 8));
                if (!hasPermission) {
                    inputStream.close();
                    socket.close();
                    return;
                }
            }

            // Frame format: one length byte, then that many bytes. For example the bytes 05 35 A4
            // 06 00 00 read length 5 into buff[0], then overwrite buff[0..4] with 35 A4 06 00 00,
            // so handleInstruction sees instruction 6 and pauses playback.
            while (inputStream.read(buff, 0, 1) != -1) {
                // The second read reuses buff from index 0, so the length byte is overwritten by
                // the frame's own first byte.
                if (inputStream.read(buff, 0, buff[0]) != -1) {
                    handleInstruction(buff, socket);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onAcceptRemoteCmd error" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 接收文件
     *
     * @param socket
     */
    private void onAcceptRemoteFile(Socket socket) {
        try {

            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            // 16 bytes is enough for the one-byte mode flag here, the 16-byte per-file header in
            // downLoadFile and the 8-byte name length on the resume path.
            byte[] buff = new byte[16];
            inputStream.read(buff, 0, 1);
            // The top bit of the first byte picks the mode: set means resume a partial upload,
            // clear means a new batch whose count is the byte itself.
            int isContinue = buff[0] & 0x80;
            if (isContinue > 0) {
                // isContinue is either 0 or 128 after the mask, so on this path the count is
                // always 128 - 127 = 1, one resumed file per connection.
                byte fileCount = (byte) (isContinue - 127);
                LoadInfo loadInfo = setContinuePosition(buff, inputStream, outputStream);
                // With no saved record the device answered 0, and the client starts a fresh upload.
                if (loadInfo != null) {
                    continueFile(fileCount, loadInfo, inputStream, outputStream, socket);
                }
            } else {
                // With the top bit clear this is 0 to 127; a count of 0 skips the loop and the
                // connection is closed with no files stored.
                int fileCount = buff[0];
                downLoadFile(fileCount, inputStream, buff, socket, outputStream);
            }
        } catch (Exception e) {
            Log.e(TAG, "onAcceptRemoteFile error" + e.getMessage());
            e.printStackTrace();
        } finally {
            // The socket is closed here whatever happened, including when downLoadFile returns
            // early after an APK or throws on a bad file name.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 处理下载文件
     *
     * @param fileCount
     * @param inputStream
     * @param buff
     * @param socket
     * @param outputStream
     * @throws IOException
     * @throws InterruptedException
     */
    private void downLoadFile(int fileCount, InputStream inputStream, byte[] buff, Socket socket, OutputStream outputStream) throws IOException, InterruptedException {
        // Reads fileCount files one after another from the same stream, each as a 16-byte header,
        // then the UTF-8 name, then the body.
        LogUtils.getInstance().infoLog(TAG, "downLoadFile", "292", "fileCount:" + fileCount);
        for (int i = 0; i < fileCount; i++) {
            // Header layout: bytes 0-7 hold the total record size and bytes 8-15 hold the name
            // length, each turned into an int by Utils.byteArrayToInt.
            inputStream.read(buff, 0, 16);
            byte[] temp = new byte[8];

            for (int j = 0; j < 8; j++) {
                temp[j] = buff[0 + j];
            }
            int size = Utils.byteArrayToInt(temp);
            for (int j = 0; j < 8; j++) {
                temp[j] = buff[8 + j];
            }
            int nameSize = Utils.byteArrayToInt(temp);

            byte[] nameArray = new byte[nameSize];
            // The name is read right after the header and decoded as UTF-8; it is then joined to
            // mFilePath to give the target path.
            inputStream.read(nameArray, 0, nameSize);
            String fileName = new String(nameArray, "UTF-8");

            String filePath = mFilePath + fileName;
            // A name that resolves outside the download directory, such as one with ../ segments,
            // throws here, which ends the whole connection before any body bytes are written.
            if (!isInsideLoadDir(filePath)) {
                throw new IOException("invalid file name: " + fileName);
            }
            // The body length is the record size less the 16-byte header and the name. For a size
            // of 1040 and the name "a.mp4" (5 bytes), 1040 - 16 - 5 = 1019 bytes are written.
            long len = FileUtils.writeFileFromIS(filePath, inputStream, size - buff.length - nameSize);

            // A short body counts as a failure: a LoadInfo with the name, path, expected length
            // and bytes written is saved under the file name, so a later resume connection can
            // find it through setContinuePosition.
            if (len == size - buff.length - nameSize) {
                // The text after the last dot picks the action, so "clip.final.mp4" is handled as
                // mp4 and a name with no dot falls to the default branch.
                String[] split = fileName.split("\\.");
                switch (split[split.length - 1]) {
                    case "txt":
                        File playlist = new File(filePath);
                        String s = FileUtils.readFileToString(playlist, new String());
                        VideoManager.getInstance().updatePlayListByName(fileName, s);
                        FileUtils.deleteFile(filePath);
                        break;

                    case "mp4":
                        // The stored video size is given by the body length; the resolution string
                        // is a fixed value.
                        VideoManager.getInstance().addVideo(new Video(filePath, fileName, "1024*1024", FileUtils.getFileSize(size - buff.length - nameSize), System.currentTimeMillis(), 0, 1));
                        // OutputStream.write(int) sends only the low 8 bits, so the client gets
                        // the batch count as one byte for each stored mp4.
                        outputStream.write(fileCount);
                        outputStream.flush();
                        break;
                    case "apk":
                        // Installs through DeskTopActivity when it is in front, otherwise through
                        // UpdateUtils.
                        if (DeskTopActivity.isTop) {
                            DeskTopActivity.getInstance().install(filePath);
                        } else {
                            UpdateUtils.getInstance().updateVersion(filePath);
                        }
                        // Returns instead of breaking, so any remaining files in the batch are not
                        // read and the closing steps below are skipped; onAcceptRemoteFile's
                        // finally still closes the socket.
                        return;
                    case "bin":
                        // Firmware images are sent over XmodemManager with a file type constant,
                        // then the device reboots through a root shell command.
                        XmodemManager.getInstance().sendFile(Constant.UPDATE_BIN_FILE, filePath);
                        ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                        break;
                    case "pof":
                        XmodemManager.getInstance().sendFile(Constant.UPDATE_POF_FILE, filePath);
                        ShellUtils.execCmd(Constant.REBOOT_PHONE, true);

                        break;
                    default:
                        // A file of any other type is written in full and then deleted, so only
                        // the listed types are kept or used.
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                }
                LogUtils.getInstance().infoLog(TAG, "downLoadFile", "329", "download file success:" + fileName + " index:" + i);
            } else {
                //将下载失败的文件存储在SP中
                SPUtils.getInstance("belneTiaSP").put(fileName, GsonUtil.GsonString(new LoadInfo(fileName, filePath, size - buff.length - nameSize, len, true)));
                LogUtils.getInstance().infoLog(TAG, "downLoadFile", "334", "download file failed:" + fileName + " " + (size - buff.length - nameSize) + " " + len);
            }
        }
        // After the last file, output is shut down and both streams and the socket are closed.
        socket.shutdownOutput();
        inputStream.close();
        outputStream.close();
        socket.close();
    }

    /**
     * 判断文件路径是否位于下载目录内
     *
     * @param filePath
     * @throws IOException
     */
    private static boolean isInsideLoadDir(String filePath) throws IOException {
        // Both paths are canonicalised, so "." and ".." segments and links are resolved before
        // comparing; an empty mFilePath falls back to the working directory.
        String base = new File(TextUtils.isEmpty(mFilePath) ? "." : mFilePath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        // A trailing separator is added so a sibling directory sharing the prefix does not match:
        // with base /a/load, the target /a/loadX/f lacks the prefix /a/load/ and is refused.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The base directory itself does not pass, because its canonical path has no trailing
        // separator; only paths below it do.
        return target.startsWith(prefix);
    }

    /**
     * 设置断点续传文件信息
     *
     * @param buff
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    private LoadInfo setContinuePosition(byte[] buff, InputStream inputStream, OutputStream outputStream) throws IOException {
        // Resume header: an 8-byte name length, then the UTF-8 name, read into the shared buff
        // from index 0.
        inputStream.read(buff, 0, 8);
        byte[] temp = new byte[8];
        for (int j = 0; j < 8; j++) {
            temp[j] = buff[0 + j];
        }
        int nameSize = Utils.byteArrayToInt(temp);

        byte[] nameArray = new byte[nameSize];

        inputStream.read(nameArray, 0, nameSize);
        String fileName = new String(nameArray, "UTF-8");
        // The saved record is looked up by file name only, so a later failed upload of the same
        // name replaces the earlier record.
        LoadInfo loadInfo = GsonUtil.GsonToBean(SPUtils.getInstance("belneTiaSP").getString(fileName), LoadInfo.class);
        LogUtils.getInstance().infoLog(TAG, "setContinuePosition", "377", "name:" + fileName + " size:" + (loadInfo == null ? 0 : loadInfo.getSize()));
        if (loadInfo != null) {
            // The saved size is sent back as a 4-byte value, telling the client where to resume in
            // the file.
            outputStream.write(Utils.longToByteArray2(loadInfo.getSize(), 4));
        } else {
            // With no record the client receives 0, and continueFile is not called.
            outputStream.write(Utils.longToByteArray2(0, 4));
        }
        outputStream.flush();
        return loadInfo;
    }

    /**
     * 处理断点续传的文件
     *
     * @param fileCount
     * @param loadInfo
     * @param inputStream
     * @param outputStream
     * @param socket
     */
    private void continueFile(int fileCount, LoadInfo loadInfo, InputStream inputStream, OutputStream outputStream, Socket socket) {
        try {
            // Appends from the saved offset up to the saved total on the stored path and returns
            // the byte count that FileUtils reports.
            long len = FileUtils.writeFileFromIs(loadInfo.getPath(), loadInfo.getSize(), loadInfo.getTotal(), inputStream);
            // Success needs the returned length to equal the saved total; anything else is a
            // failure.
            if (len == loadInfo.getTotal()) {
                String[] split = loadInfo.getName().split("\\.");
                switch (split[split.length - 1]) {
                    case "txt":
                        File playlist = new File(loadInfo.getPath());
                        String s = FileUtils.readFileToString(playlist, new String());
                        VideoManager.getInstance().updatePlayListByName(loadInfo.getName(), s);
                        FileUtils.deleteFile(mFilePath + loadInfo.getName());
                        break;

                    case "mp4":
                        VideoManager.getInstance().addVideo(new Video(loadInfo.getPath(), loadInfo.getName(), "1024*1024", FileUtils.getFileSize(loadInfo.getTotal()), System.currentTimeMillis(), 0, 1));
                        outputStream.write(fileCount);
                        outputStream.flush();
                        break;
                    case "apk":
                        if (DeskTopActivity.isTop) {
                            DeskTopActivity.getInstance().install(mFilePath + loadInfo.getName());
                        } else {
                            UpdateUtils.getInstance().updateVersion(mFilePath + loadInfo.getName());
                        }
                        break;
                    case "bin":
                        XmodemManager.getInstance().sendFile(Constant.UPDATE_BIN_FILE, loadInfo.getPath());
                        ShellUtils.execCmd(Constant.REBOOT_PHONE, true);

                        break;
                    case "pof":
                        XmodemManager.getInstance().sendFile(Constant.UPDATE_POF_FILE, loadInfo.getPath());
                        ShellUtils.execCmd(Constant.REBOOT_PHONE, true);

                        break;
                    default:
                        File file = new File(loadInfo.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                }
                // The record is removed after a complete resume, so a later resume with the same
                // name finds nothing.
                SPUtils.getInstance("belneTiaSP").remove(loadInfo.getName());
                LogUtils.getInstance().infoLog(TAG, "continueFile", "416", "name:" + loadInfo.getName());
            } else {
                //续传失败，删除文件及SP记录
                File file = new File(loadInfo.getPath());
                // A resume that ends short deletes the partial file and its record, so the client
                // must upload the file again from the start.
                if (file.exists()) {
                    file.delete();
                }
                SPUtils.getInstance("belneTiaSP").remove(loadInfo.getName());
                LogUtils.getInstance().errorLog(TAG, "continueFile", "420", loadInfo.getName() + " " + loadInfo.getTotal() + " " + len);
            }
            // The same closing steps as downLoadFile; an IOException anywhere above skips them and
            // is only printed, and onAcceptRemoteFile then closes the socket.
            socket.shutdownOutput();
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理指令状态
     *
     * @param buff
     * @param socket
     * @throws IOException
     */
    private void handleInstruction(byte[] buff, Socket socket) throws IOException {

        // Frames whose first two bytes are not 0x35 and 0xA4 are ignored with no reply; buff[2] is
        // the instruction number and the following bytes are its arguments.
        if (buff[0] == 0x35 && buff[1] == (byte) 0xa4) {
            LogUtils.getInstance().infoLog(TAG, "handleInstruction", "437", "receiver instruct:" + buff[2]);
            Log.d(TAG, "receiver instruct:" + buff[2]);
            OutputStream outputStream = socket.getOutputStream();
            // Instruction numbers with no case send nothing, but the flush after the switch still
            // runs.
            switch (buff[2]) {
                case 1: //开启SOCKET
                    SettingManager.getInstance().switchDevice(1);
                    outputStream.write(Utils.returnData(1));
                    LogUtils.getInstance().info(TAG, "handleInstruction", "543", "socket start");
                    break;
                case 2: //关闭SOCKET
                    SettingManager.getInstance().switchDevice(0);
                    outputStream.write(Utils.returnData(2));
                    LogUtils.getInstance().info(TAG, "handleInstruction", "543", "socket stop");
                    break;
                case 3://亮度
                    // Most settings read a two-byte value from buff[3] and buff[4] and then write
                    // Utils.returnData with the instruction number as the reply.
                    int lighten = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setLighten(lighten);
                    if (DseeAppliction.mDevicesState.isMainMode()) {
                        // In main mode the brightness is also sent over the serial port, cast to
                        // one byte, so only its low 8 bits reach the slave.
                        SerialPortManager.getInstance().slaveLight((byte) lighten);
                    }
                    outputStream.write(Utils.returnData(3));
                    break;
                case 4: //删除视频
                    // buff[3] picks the target list: 1 means the video list, any other value the
                    // list in use; buff[4] is the item passed on.
                    if (buff[3] == 1) {
                        VideoManager.getInstance().deleteByVideoList(buff[4]);
                    } else {
                        VideoManager.getInstance().deleteUsedListVideo(buff[4]);
                    }
                    outputStream.write(Utils.returnData(4));
                    break;
                case 5: //清空列表
                    if (buff[3] == 1) {
                        VideoManager.getInstance().clearVideoList();
                    } else {
                        VideoManager.getInstance().clearPlayList();
                    }
                    outputStream.write(Utils.returnData(5));
                    break;
                case 6: //暂停
                    VideoManager.getInstance().pause();
                    outputStream.write(Utils.returnData(6));
                    break;
                case 7: //继续播放
                    VideoManager.getInstance().resume();
                    outputStream.write(Utils.returnData(7));
                    break;
                case 8: //切换视频
                    int index = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    VideoManager.getInstance().play(index);
                    outputStream.write(Utils.returnData(8));
                    break;
                case 10: //设备状态
                    byte[] bytes = Utils.returnDevicesState(10);
                    outputStream.write(bytes);
                    break;
                case 11: //获取播放列表
                    byte[] dataBytes = null;
                    byte[] data = null;
                    // buff[3] picks the payload: 0 the list in use, 1 the list at index buff[4], 2
                    // the list of lists, anything else all local videos; a header from
                    // Utils.returnData carrying the payload length goes first.
                    if (buff[3] == 0) { //获取正在使用的播放列表
                        dataBytes = Utils.getPlayList(VideoManager.usePlayList).getBytes();
                        data = Utils.returnData(11, dataBytes.length);

                    } else if (buff[3] == 1) { //获取指定播放列表
                        dataBytes = Utils.getPlayList(VideoManager.getInstance().getPlayList(buff[4])).getBytes();
                        data = Utils.returnData(11, dataBytes.length);

                    } else if (buff[3] == 2) { //获取播放列表列表
                        dataBytes = Utils.getPlayListList(VideoManager.getInstance().getPlayList()).getBytes();
                        data = Utils.returnData(11, dataBytes.length);

                    } else {
                        dataBytes = Utils.getVideoList(VideoManager.getInstance().getLocalVideoList()).getBytes();
                        data = Utils.returnData(11, dataBytes.length);

                    }
                    outputStream.write(data);
                    outputStream.write(dataBytes);
                    break;

                case 12: //获取当前视频
                    byte[] data2 = null;
                    byte[] dataBytes2 = null;
                    if (buff[3] == 0) {
                        // Modes 0 and 2 reply with a fixed 5-byte frame holding the current video
                        // or list index cast to one byte, so indexes above 255 wrap; modes 1 and 3
                        // send a length header and then the UTF-8 name.
                        data2 = new byte[]{0x35, (byte) 0xa4, 12, 0x00, (byte) VideoManager.mIndex};
                    } else if (buff[3] == 1) {
                        dataBytes2 = VideoManager.getInstance().getCurrentVideoName().getBytes();
                        data2 = Utils.returnListNameData(12, dataBytes2.length);

                    } else if (buff[3] == 2) {
                        data2 = new byte[]{0x35, (byte) 0xa4, 12, 0x00, (byte) VideoManager.useListIndex};
                    } else {
                        dataBytes2 = VideoManager.getInstance().getCurrentListName().getBytes();
                        data2 = Utils.returnListNameData(12, dataBytes2.length);

                    }
                    outputStream.write(data2);
                    if (dataBytes2 != null) {
                        outputStream.write(dataBytes2);
                    }
                    break;
                case 13: //开启定时
                    // Three length bytes at buff[3] to buff[5] give the size of the date, start
                    // time and end time strings, which are packed one after another from index 6.
                    int dateSize = buff[3];
                    int startDaySize = buff[4];
                    int endDaySize = buff[5];
                    String year = new String(Utils.interceptByteArray(buff, 6, dateSize));
                    // The system clock is set from the date string only in AP mode; the timer is
                    // opened in both modes.
                    if (DseeAppliction.mDevicesState.isApMode()) {
                        TimeUtils.setSystemTime(year);
                    }
                    // With lengths 10, 5 and 5 the date is buff[6..15], the start time
                    // buff[16..20] and the end time buff[21..25].
                    String startTime = new String(Utils.interceptByteArray(buff, 6 + dateSize, startDaySize));
                    String endTime = new String(Utils.interceptByteArray(buff, 6 + dateSize + startDaySize, endDaySize));
                    SettingManager.getInstance().openTimer(startTime, endTime);
                    outputStream.write(Utils.returnData(13));
                    break;
                case 14: //关闭定时
                    SettingManager.getInstance().closeTimer();
                    outputStream.write(Utils.returnData(14));

                    break;
                case 16: //播放rtsp流
                    StringBuffer ip = new StringBuffer();
                    ip.append(buff[3] & 0xff).append(".").append(buff[4] & 0xff).append(".").append(buff[5] & 0xff).append(".").append(buff[6] & 0xff).append(":");
                    int port = Utils.byteArrayToInt(new byte[]{buff[7], buff[8]});
                    String URL = "rtsp://" + ip.toString() + port + "/live";
                    VideoManager.getInstance().play(URL);
                    break;
                case 17: //旋转画面
                    int direction = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setAngle(direction);
                    outputStream.write(Utils.returnData(17));
                    break;
                case 18: //无线切换
                    // buff[3] is the SSID length and buff[4] the password length; the SSID starts
                    // at index 5 and the password follows directly after it.
                    byte wifiSSIDSize = buff[3];
                    byte wifiPassWordSize = buff[4];
                    String WIFI_SSID = Utils.byteArrayToString(buff, 5, wifiSSIDSize);
                    String WIFI_PASSWORD = Utils.byteArrayToString(buff, 5 + wifiSSIDSize, wifiPassWordSize);
                    // The reply is written before apToSta is called, unlike most cases where the
                    // action comes first.
                    outputStream.write(Utils.returnData(18));
                    SettingManager.getInstance().apToSta(WIFI_SSID, WIFI_PASSWORD);
                    break;
                case 19: //获取IP地址
                    // Replies with the address of the connected client, as seen by this socket,
                    // split into bytes.
                    byte[] ipByte = Utils.splitAddress(socket.getInetAddress().getHostAddress());
                    outputStream.write(Utils.returnData(19, ipByte));
                    break;
                case 20: //音量调节
                    int volume = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setVolume(volume);
                    outputStream.write(Utils.returnData(20));
                    break;
                case 21: //呼吸灯开关
                    int breath = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setBreath(breath);
                    outputStream.write(Utils.returnData(21));
                    break;
                case 22: //蓝牙开关
                    int bluetooth = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setBluetooth(bluetooth);
                    outputStream.write(Utils.returnData(22));
                    break;
                case 23: //功耗模式
                    int electricityMode = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setElectricity(electricityMode);
                    outputStream.write(Utils.returnData(23));
                    break;
                case 24: //恢复出厂
                    // The reply goes out before staToAp(true) runs.
                    outputStream.write(Utils.returnData(24));
                    SettingManager.getInstance().staToAp(true);
                    break;

                case 25: //红色增益固定值
                    int redFixedValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setRedGain(redFixedValue);
                    outputStream.write(Utils.returnData(25));
                    break;
                case 26://绿色增益固定值
                    int greenFixedValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setGreenGain(greenFixedValue);
                    outputStream.write(Utils.returnData(26));
                    break;
                case 27://蓝色增益固定值
                    int blueFixedValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setBlueGain(blueFixedValue);
                    outputStream.write(Utils.returnData(27));
                    break;
                case 28: //开启测试模式
                    int testMode = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setTestMode(testMode);
                    outputStream.write(Utils.returnData(28));
                    break;
                case 29: //红色灯光值
                    int redValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setRedLight(redValue);
                    outputStream.write(Utils.returnData(29));
                    break;
                case 30: // 绿色灯光值
                    int greenValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setGreenLight(greenValue);
                    outputStream.write(Utils.returnData(30));
                    break;
                case 31: // 蓝色灯光值
                    int blueValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setBlueLight(blueValue);
                    outputStream.write(Utils.returnData(31));
                    break;

                case 32: //光栅平移
                    int horizontal = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().moveHorizontal(horizontal);
                    outputStream.write(Utils.returnData(32));
                    break;
                case 33: //光栅平移
                    int vertical = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().moveVertical(vertical);
                    outputStream.write(Utils.returnData(33));
                    break;
                case 34: //光栅模式
                    int mode = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderMode(mode);
                    outputStream.write(Utils.returnData(34));
                    break;
                case 35: //光栅测试
                    int test = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderTest(test);
                    outputStream.write(Utils.returnData(35));
                    break;
                case 36: //光栅半径
                    int radius = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderRadius(radius);
                    outputStream.write(Utils.returnData(36));
                    break;
                case 37: //光栅扩散
                    int spread = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderSpread(spread);
                    outputStream.write(Utils.returnData(37));
                    break;
                case 38: //光栅区域1-角度
                    int shaderZone1Angle = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone1_angle(shaderZone1Angle);
                    outputStream.write(Utils.returnData(38));
                    break;
                case 39: //光栅区域1-距离
                    int shaderZone1Distance = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone1_distance(shaderZone1Distance);
                    outputStream.write(Utils.returnData(39));
                    break;
                case 40: //光栅区域2-角度
                    int shaderZone2Angle = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone2_angle(shaderZone2Angle);
                    outputStream.write(Utils.returnData(40));
                    break;
                case 41: //光栅区域2-距离
                    int shaderZone2Distance = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone2_distance(shaderZone2Distance);
                    outputStream.write(Utils.returnData(41));
                    break;
                case 42: //光栅区域3-角度
                    int shaderZone3Angle = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone3_angle(shaderZone3Angle);
                    outputStream.write(Utils.returnData(42));
                    break;
                case 43: //光栅区域3-距离
                    int shaderZone3Distance = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone3_distance(shaderZone3Distance);
                    outputStream.write(Utils.returnData(43));
                    break;
                case 44: //光栅区域4-角度
                    int shaderZone4Angle = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone4_angle(shaderZone4Angle);
                    outputStream.write(Utils.returnData(44));
                    break;
                case 45: //光栅区域4-距离
                    int shaderZone4Distance = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().shaderZone4_distance(shaderZone4Distance);
                    outputStream.write(Utils.returnData(45));
                    break;
                case 46: //获取光栅参数
                    outputStream.write(Utils.returnShaderInfo(46));
                    break;
                case 47: //蓝牙搜索
                    BlueToothUtils.getInstance().searchBt();
                    Log.d(TAG, "发送搜索到的蓝牙数量：" + BluetoothReceiver.mBluetoothList.size());
                    // searchBt is called and then the current mBluetoothList is serialised
                    // straight away, so the reply holds whatever the list contains at that moment.
                    byte[] btBytes = GsonUtil.GsonString(BluetoothReceiver.mBluetoothList).getBytes();
                    outputStream.write(Utils.returnData(47, btBytes.length));
                    outputStream.write(btBytes);
                    break;
                case 48: //收藏bt
                    byte btSize = buff[3];
                    String btMac = Utils.byteArrayToString(buff, 4, btSize);
                    DseeAppliction.mDevicesState.setBluetooth_address(btMac);
                    SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
                    // The MAC is stored in device state and saved under "devicesInfo" before
                    // collect runs; the reply carries 48 when collect returns true and 0
                    // otherwise.
                    outputStream.write(Utils.returnData(BlueToothUtils.getInstance().collect(btMac) ? 48 : 0x00));
                    break;
                case 49: //国内服务器/国外服务器  外网/内网
                    int serverType = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setServerType(serverType);
                    outputStream.write(Utils.returnData(49));
                    break;
                case 51: //重启手机
                    // The reply is written before the reboot command runs; the flush comes after
                    // the command returns.
                    outputStream.write(Utils.returnData(51));
                    ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                    break;
                case 52: //删除播放列表
                    int listIndex = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    VideoManager.getInstance().deletePlayList(listIndex);
                    outputStream.write(Utils.returnData(52));
                    break;
                case 53: //使用播放列表
                    int useListIndex = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    VideoManager.getInstance().usePlayList(useListIndex);
                    outputStream.write(Utils.returnData(53));
                    break;
                case 54: //切换间隔
                    int interval = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setSwitchInterval(interval);
                    outputStream.write(Utils.returnData(54));
                    break;
                case 55: //设置电机运行速度
                    int speed = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setDeviceSpeed(speed);
                    outputStream.write(Utils.returnData(55));
                    break;
                case 56: //遥控器开关
                    int switchValue = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setRemoteControlSwitch(switchValue);
                    outputStream.write(Utils.returnData(56));
                    break;
                case 57: //电机紧急关闭
                    int motorEmergency = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    SettingManager.getInstance().setMotorEmergencySwitch(motorEmergency);
                    outputStream.write(Utils.returnData(57));
                    break;
                case 65: //修改密码
                    byte passwordSize = buff[3];
                    // buff[3] gives the length of the new password, which starts at buff[4].
                    String socketPassword = Utils.byteArrayToString(buff, 4, passwordSize);
                    SettingManager.getInstance().modifySocketPassword(socketPassword);
                    outputStream.write(Utils.returnData(65));
                    break;
                case 66: //重置密码
                    SettingManager.getInstance().resetSocketPassword();
                    outputStream.write(Utils.returnData(66));
                    break;
                case 69: //切换视频播放
                    int videoPlay = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    outputStream.write(Utils.returnData(69));
                    // Only the value 1 goes to the desktop; other values get the reply and nothing
                    // else.
                    if (videoPlay == 1) { //进入播放界面
                        MainActivity.gotoDeskTop();
                    }
                    break;
                case 70://模拟按键
                    int keyCode = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    outputStream.write(Utils.returnData(70));
                    // The reply is written first, then the key code is handed to the
                    // DeskTopActivity instance.
                    DeskTopActivity.getInstance().responseKeyEvent(keyCode);

                    break;
                case 71: //卸载app
                    outputStream.write(Utils.returnData(71));
                    DeskTopActivity.getInstance().uninstall();
                    break;
                case 72: //设置默认启动应用
                    int appId = Utils.byteArrayToInt(new byte[]{buff[3], buff[4]});
                    outputStream.write(Utils.returnData(72));
                    DeskTopActivity.getInstance().setDefaultStartUp(appId);
                    break;
            }
            // One flush after the switch pushes out whatever the case wrote, or nothing for cases
            // that write no reply.
            outputStream.flush();
        }
    }

    /**
     * 检验密码
     *
     * @param socket
     * @param buff
     * @throws IOException
     */
    private boolean checkPass(Socket socket, byte[] buff) throws IOException {
        boolean result;
        OutputStream outputStream = socket.getOutputStream();
        // The 8 bytes become a String with the platform's default charset and must equal
        // DseeAppliction.AP_PASS exactly.
        String password = new String(buff);
        if (TextUtils.equals(password, DseeAppliction.AP_PASS)) {
            result = true;
            // The client gets one byte, the ASCII character '1' on success or '0' on failure,
            // before onAcceptRemoteCmd either goes on or closes the connection.
            outputStream.write(0x31);
        } else {
            result = false;
            outputStream.write(0x30);
        }
        outputStream.flush();
        LogUtils.getInstance().infoLog(TAG, "onAcceptRemoteCmd", "874", "password check result:" + result);

        return result;

    }


}
