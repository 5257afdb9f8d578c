/*
 * Filled only by deserialization, as there is no constructor or setter; an absent field keeps its
 * Java default, 0 for mqttServer and null for the strings.
 */
package com.belnetia.model;

/**
 * 配网页面（8008 端口 POST /config）提交的 JSON：要连接的 Wi-Fi 名称、密码、云服务器类型与设备密码（AP_PASS）。
 */
public class NetInfo {
    private String wifiName;
    private String wifiPassword;
    private int mqttServer;
    private String devicePassword;

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public int getMqttServer() {
        return mqttServer;
    }

    public String getDevicePassword() {
        return devicePassword;
    }
}
