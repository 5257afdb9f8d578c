/*
 * Keeps TCP connections from this device to a list of slave devices for joint-screen mode, driven
 * by JSON messages. parseJointScreenData picks an action by message type: 64 closes old
 * connections and then connects to each listed slave, 65 closes them all, and 10 only reports.
 * Every handled type replies with a type-64 JSON of the current devices and their statuses. Open
 * connections are kept by sn, and while the mode is on, sendSlaveCommand writes 6-byte command
 * packets on a new thread to each connection whose status is 1.
 */
package com.belnetia.capabilities.socket;

import android.text.TextUtils;
import android.util.Log;

import com.belnetia.model.ConnectStatus;
import com.belnetia.model.JointScreenInfo;
import com.belnetia.util.GsonUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Socket连接
 */
public class SocketClient {
    private final String TAG = "SocketClient";

    /**
     * key sn
     */
    private Map<String, ConnectStatus> mConnectDevices = new ConcurrentHashMap<>();
    private static SocketClient mInstance;
    private List<JointScreenInfo.Device> mCurrentDevices = new ArrayList<>();//上次连接的设备


    /**
     * Volatile because it is written by parseJointScreenData but read on the thread started by
     * sendSlaveCommand.
     */
    private volatile boolean isOpenJointScreen = false;


    private SocketClient() {
    }

    public static SocketClient getInstance() {
        if (null == mInstance) {
            mInstance = new SocketClient();
        }
        return mInstance;
    }


    /**
     * 解析联屏模式下，小机端发过来的信息
     */
    public String parseJointScreenData(String json) {
        Log.d(TAG, "收到的json数据：" + json);
        JointScreenInfo jointScreenInfo = GsonUtil.GsonToBean(json, JointScreenInfo.class);
        String replyJson = "";
        // A type other than 10, 64 or 65 changes nothing and returns an empty string.
        switch (jointScreenInfo.getType()) {
            case 10:
                replyJson = getJointScreenStr();

                break;
            case 64://打开联屏模式
                // connectSlaveSocket updates each device's status and then stores the list, so the
                // reply built next shows the new results.
                connectSlaveSocket(jointScreenInfo.getSlaveList());
                replyJson = getJointScreenStr();
                // The flag is set only after all connections are tried, so commands sent before
                // then are dropped.
                isOpenJointScreen = true;

                break;
            case 65://关闭联屏模式
                closeSlaveSocket();
                replyJson=getJointScreenStr();//这是联屏为空时的返回信息{"type":64,"slaveList":[]}
                isOpenJointScreen = false;
                break;

        }
        return replyJson;
    }


    private String getJointScreenStr() {
        StringBuilder jsonStr = new StringBuilder();
        jsonStr.append("{\"type\":").append(64).append(",");
        jsonStr.append("\"slaveList\":[");
        for (JointScreenInfo.Device device : mCurrentDevices) {
            jsonStr.append("{");
            jsonStr.append("\"sn\":\"").append(device.getSn()).append("\",");
            jsonStr.append("\"ip\":\"").append(device.getIp()).append("\",");
            jsonStr.append("\"status\":\"").append(device.getStatus()).append("\"");
            jsonStr.append("},");
        }
        // Removes the comma after the last object; with no devices there is none, leaving "[]".
        if (mCurrentDevices.size() > 0) {
            jsonStr.deleteCharAt(jsonStr.length() - 1);
        }
        jsonStr.append("]").append("}");
        return jsonStr.toString();
    }


    private void connectSlaveSocket(List<JointScreenInfo.Device> slaveList) {
        //先关闭
        closeSlaveSocket();
        for (JointScreenInfo.Device device : slaveList) {
            Socket socket = new Socket();
            try {
                // Slaves listen on port 8000; the 5000 ms read timeout also bounds the wait for
                // the password reply, and a timeout goes to the catch.
                InetSocketAddress socketAddress = new InetSocketAddress(device.getIp(), 8000);
                socket.setKeepAlive(true);
                socket.setSoTimeout(5000);
                socket.connect(socketAddress, 5000);

                ConnectStatus connectStatus = new ConnectStatus();
                connectStatus.setSocket(socket);

                // Status becomes 1 only when a password is sent and the first reply byte is '1'.
                // Without a password the entry is stored with status 0 and no streams, so it never
                // receives commands.
                int connectResult=0;
                if (!TextUtils.isEmpty(device.getPsd())) {
                    DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataOutputStream.write(device.getPsd().getBytes());
                    dataOutputStream.flush();

                    //验证一下密码
                    byte[] replyBuffer = new byte[1];
                    InputStream inputStream = socket.getInputStream();

                    // If the stream ends first, read returns -1 and the buffer stays 0, so the
                    // status stays 0.
                    inputStream.read(replyBuffer);
                    if ('1' == replyBuffer[0]) {
                        connectResult=1;
                    }

                    connectStatus.setInputStream(inputStream);
                    connectStatus.setDataOutputStream(dataOutputStream);

                }

                device.setStatus(connectResult);
                connectStatus.setStatus(connectResult);

                // A repeated sn replaces the earlier entry, whose socket is then no longer tracked
                // here.
                mConnectDevices.put(device.getSn(), connectStatus);

                Log.d(TAG, "连接结果：" + (connectResult != 0));
            } catch (Exception e) {
                //连接失败的设备状态为0，继续连接其余设备
                e.printStackTrace();
                Log.d(TAG, "连接失败");
                // Failed devices are not added to mConnectDevices but stay in the stored list with
                // status 0.
                device.setStatus(0);
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        this.mCurrentDevices = slaveList;
    }

    /**
     * Status is set to 0 before each close so senders skip the entry. An exception stops the loop
     * and also skips both clear calls.
     */
    private void closeSlaveSocket() {
        try {
            for (Map.Entry<String, ConnectStatus> entry : mConnectDevices.entrySet()) {
                ConnectStatus connectStatus = entry.getValue();
                Socket socket = connectStatus.getSocket();
                connectStatus.setStatus(0);
                if (socket != null && !socket.isClosed()) {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                }

            }
            mConnectDevices.clear();
            mCurrentDevices.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Each call starts its own thread; an exception on one device stops writes to the devices
     * after it.
     */
    public void sendSlaveCommand(byte command, int data) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOpenJointScreen) {
                        Iterator<Map.Entry<String, ConnectStatus>> iters = mConnectDevices.entrySet().iterator();
                        while (iters.hasNext()) {
                            Map.Entry<String, ConnectStatus> entry = iters.next();
                            ConnectStatus connectStatus = entry.getValue();
                            if (connectStatus.getStatus() == 1) {
                                connectStatus.getDataOutputStream().write(getCommand(command, data));
                                connectStatus.getDataOutputStream().flush();

                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects buf to hold at least three bytes: 0x35, 0xA4, then the command, i.e. a packet from
     * getCommand without its leading length byte.
     */
    public boolean checkSuccess(byte[] buf, byte command) {
        if (buf[0] != 0x35 || buf[1] != (byte) 0xA4 || buf[2] != command) {
            return false;
        }
        return true;
    }


    /**
     * The layout is the count of bytes that follow (5), 0x35, 0xA4, the command, then data high
     * and low; command 0x01 with data 300 gives 05 35 A4 01 01 2C.
     */
    public byte[] getCommand(byte command, int data) {

        byte[] packet = new byte[6];
        packet[0] = 5;
        packet[1] = 0x35;
        packet[2] = (byte) 0xA4;
        packet[3] = command;
        byte[] shortToBytes = shortToByteArray(data);
        packet[4] = shortToBytes[0];
        packet[5] = shortToBytes[1];
        return packet;
    }


    /**
     * 高字节在前，低字节在后
     */
    public byte[] shortToByteArray(int value) {
        int len = 2;//short型数据转为byte，长度为2
        byte[] ret = new byte[len];

        for (int i = 0; i < len; i++) {
            // For i=0 the shift is 8 and for i=1 it is 0, so bits above 16 are dropped: 300
            // (0x012C) gives {0x01, 0x2C} and 70000 (0x11170) gives {0x11, 0x70}.
            ret[i] = (byte) ((value >>> (ret.length - 1 - i) * 8) & 0xFF);
        }

        return ret;
    }
}
