/*
 * Answers UDP discovery searches. A worker thread started by open waits three seconds, binds a
 * multicast socket to port 1900, joins the group named by ADDRESS, and then loops reading
 * datagrams. When any line of a datagram equals the SSDP_ST header, it replies to the sender's
 * address on port 1901 with a short HTTP-style text carrying this device's IP and name. The
 * caller's thread and the worker share the isEnable flag and mSSDPSocket, and close clears the
 * flag and closes the socket to end the loop.
 */
package com.belnetia.capabilities.ssdp;

import android.util.Log;

import com.belnetia.global.DseeAppliction;
import com.belnetia.util.IpAdressUtils;
import com.belnetia.util.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * SSDP服务管理
 */
public class SSDPManager {

    private final String TAG = "SSDPManager";
    private static SSDPManager mInstance;
    private MulticastSocket mSSDPSocket;
    private final String ADDRESS = "";
    private final int SSDP_RECEIVE_PORT = 1900;
    private final int SSDP_SEND_PORT = 1901;
    private final String SSDP_ST = "ST: ssdp:belnetia_client";
    private final String NEWLINE = "\r\n";
    private boolean isEnable = false;//控制是否发送广播回包

    private SSDPManager() {
    }

    public static SSDPManager getInstance() {
        if (mInstance == null) {
            mInstance = new SSDPManager();
        }
        return mInstance;
    }

    /**
     * 打开SSDP服务
     */
    public void open() {
        // A second open while enabled starts no new thread, so repeated calls do not create a
        // second worker.
        if (isEnable) {
            LogUtils.getInstance().infoLog(TAG, "open", "98", "already open ssdp, return");
            return;
        }
        isEnable = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    connectSocket();
                    while (isEnable) {
                        DatagramPacket packet = receive();
                        // The whole 1024-byte buffer is decoded, and trim drops the unused
                        // trailing zero bytes. Splitting on \n and trimming each line also removes
                        // the \r of CRLF endings.
                        String[] lines = new String(packet.getData()).trim().split("\n");
                        for (String line : lines) {
                            if (line.trim().equals(SSDP_ST)) {
                                Log.d(TAG, "receive ssdp search");
                                send(getSSDPInfo(), packet.getAddress());
                                // Sends one reply per datagram, even if the header appears twice.
                                break;
                            }
                        }
                    }
                    Log.i(TAG, "SSDP thread close");
                } catch (Exception e) {
                    LogUtils.getInstance().errorLog(TAG, "SSDP-thread", "101", e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 关闭SSDP服务
     */
    public void close() {
        // Clearing the flag first matters. Closing the socket makes a blocked receive throw;
        // receive then sleeps ten seconds and calls connectSocket, which returns early because the
        // flag is off, and the loop then exits.
        isEnable = false;
        if (mSSDPSocket != null) {
            mSSDPSocket.close();
            mSSDPSocket = null;
        }
        LogUtils.getInstance().infoLog(TAG, "close", "", "");
    }

    /**
     * 发送socket回复数据
     *
     * @param data            数据
     * @param clientAddress   SSDP地址
     */
    private void send(String data, InetAddress clientAddress) {
        try {
            byte[] bytes = data.getBytes();
            // Replies go to the sender's address but on the fixed port 1901, not the packet's
            // source port. An IOException is logged, and the worker keeps running.
            DatagramPacket dpSend = new DatagramPacket(bytes,
                    bytes.length, clientAddress,
                    SSDP_SEND_PORT);
            mSSDPSocket.send(dpSend);
            Log.d(TAG, "send " + clientAddress.getHostAddress());
        } catch (IOException e) {
            Log.d(TAG, "send failed" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 接收SSDP
     * @return DatagramPacket
     */
    private DatagramPacket receive() {
        // Datagrams longer than 1024 bytes are truncated to fit. When the socket is null, the
        // packet comes back unfilled, its data trims to empty, and no reply is sent.
        byte[] buf = new byte[1024];
        DatagramPacket dpRec = new DatagramPacket(buf, buf.length);
        try {
            if (mSSDPSocket != null) {
                mSSDPSocket.receive(dpRec);
            }
        } catch (Exception e) {
            // Any receive error, including the one caused by close, waits ten seconds and
            // reconnects. The packet is still returned unfilled, so it matches no line.
            e.printStackTrace();
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (mSSDPSocket != null) {
                mSSDPSocket.close();
            }
            connectSocket();
        }
        return dpRec;
    }

    /**
     * ssdp连接Socket
     */
    private void connectSocket() {
        // After close() the socket stays closed, also when close() came during the first wait.
        if (!isEnable) {
            return;
        }
        try {
            mSSDPSocket = new MulticastSocket(SSDP_RECEIVE_PORT);
            mSSDPSocket.joinGroup(InetAddress.getByName(ADDRESS));
            Log.d(TAG, "connect ssdp success");
        } catch (Exception e) {
            Log.d(TAG, "connect ssdp error");
            LogUtils.getInstance().errorLog(TAG, "SSDPManager", "34", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取SSDP信息
     *
     * @return String SSDP信息
     */
    private String getSSDPInfo() {
        // Header lines are joined by CRLF with no trailing CRLF; DATE is sent empty, and LOCATION
        // holds only the IP address.
        return "HTTP/1.1 200 OK"
                + NEWLINE + "CACHE-CONTROL:"
                + "max-age=120" + NEWLINE + "DATE:"
                + NEWLINE + "EXT:"
                + NEWLINE + "LOCATION:" + IpAdressUtils.getIp()
                + NEWLINE + "SERVER:" + DseeAppliction.AP_NAME;
    }


}
