/*
 * Keeps one instance holding the system WifiManager and switches the device between joining a
 * network and serving a hotspot. Joining builds a WifiConfiguration, adds it and enables it. The
 * hotspot path turns station Wi-Fi off first, then calls the hidden setWifiApEnabled by
 * reflection. Failures there are only logged, so callers are not told whether the switch worked.
 */
package com.belnetia.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belnetia.global.DseeAppliction;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Wi-Fi: 站点模式 (开关, 扫描, 连接) 和热点模式 (名称 AP_NAME, 密码 AP_PASS)
 */
public class WifiUtils {
    private static final String TAG = "WifiUtils";

    //connectWifi 的加密类型
    private static final int TYPE_WPA = 2;

    private static WifiUtils mInstance = null;

    private WifiManager mWifiManager;

    public static synchronized WifiUtils getInstance() {
        if (mInstance == null) {
            mInstance = new WifiUtils();
        }
        return mInstance;
    }

    private WifiUtils() {
        mWifiManager = (WifiManager) Utils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //打开wifi
    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    //当前连接的wifi名称, 带引号, 如 "\"Lab\""
    public String getWifiName() {
        return mWifiManager.getConnectionInfo().getSSID();
    }

    /**
     * 连接wifi
     *
     * @param type 2: WPA, 其他: 无密码
     */
    public void connectWifi(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // The quotes mark the SSID and key as text for WifiConfiguration. A password is set only
        // for type 2, so every other type joins as an open network.
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // A netId of -1 in the log means addNetwork rejected the config. Passing true makes
        // enableNetwork disable the other configured networks.
        int netId = mWifiManager.addNetwork(config);
        Log.d(TAG, "connectWifi " + ssid + " netId=" + netId);
        mWifiManager.enableNetwork(netId, true);
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        // Returns the results of the last finished scan. startScan only requests a scan and
        // returns before it completes.
        return mWifiManager.getScanResults();
    }

    //打开热点, 先关wifi
    public void openHotspot() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
        WifiConfiguration config = new WifiConfiguration();
        // Unlike in connectWifi, AP_NAME and AP_PASS go in as they stand, without added quotes.
        config.SSID = DseeAppliction.AP_NAME;
        config.preSharedKey = DseeAppliction.AP_PASS;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        setWifiApEnabled(config, true);
    }

    public void closeHotspot() {
        setWifiApEnabled(null, false);
    }

    //WifiManager 的隐藏接口 (API 26 之前)
    private void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(mWifiManager, config, enabled);
        } catch (Exception e) {
            Log.e(TAG, "setWifiApEnabled " + enabled + " failed: " + e);
        }
    }
}
