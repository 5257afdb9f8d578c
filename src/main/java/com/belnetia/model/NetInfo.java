package com.belnetia.model;

/**
 * 配网页面（8008 端口 POST /config）提交的 JSON：要连接的 Wi-Fi 名称、密码与云服务器类型。
 */
public class NetInfo {
    private String wifiName;
    private String wifiPassword;
    private int mqttServer;

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public int getMqttServer() {
        return mqttServer;
    }
}
