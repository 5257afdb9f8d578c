/*
 * Reads the Wi-Fi address from WifiManager. When that address is 0, it walks the network
 * interfaces in the order the system lists them.
 */
package com.belnetia.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机 IPv4 地址: 连着 Wi-Fi 时取 Wi-Fi 的地址, 否则取第一个非回环的 IPv4 地址, 都没有时为 null
 */
public class IpAdressUtils {

    public static String getIp() {
        WifiManager wifiManager = (WifiManager) Utils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            //低字节在前
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // The int holds the first octet in its lowest byte, so 0x0101A8C0 prints as
                // 192.168.1.1.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A four-byte raw address is IPv4. The first match is returned, so with
                    // several interfaces the list order decides which address wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
