/*
 * Keeps the app's connection flag and Wi-Fi timers in step with Wi-Fi broadcasts. When Wi-Fi is
 * disabled, DseeAppliction.isConnect is cleared. When Wi-Fi is enabled, openWifiConnect6Timer is
 * started unless the device is in AP mode. A network state change that carries Wi-Fi info does one
 * of two things: if the SSID reads "<unknown ssid>", it clears the flag and starts the reconnect
 * timer; otherwise it hands the trimmed name to initNetService. Both branches are skipped in AP
 * mode. The two action checks are separate ifs, and any exception is caught and printed.
 */
package com.belnetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.global.DseeAppliction;

public class NetReceiver extends BroadcastReceiver {
    private String TAG = "NetReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Log.i(TAG, intent.getAction());
                // The default of -1 matches no case, so a missing state extra does nothing.
                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "wifi close");
                        DseeAppliction.isConnect = false;
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "wifi open");
                        if (!DseeAppliction.mDevicesState.isApMode()) {
                            TimerManager.getInstance().openWifiConnect6Timer();
                        }
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        Log.d(TAG, "unknown wifi");
                        break;
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiInfo connectedWifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if (connectedWifiInfo != null) {
                    // A null SSID would throw here, and the outer catch would then skip the rest
                    // of this broadcast.
                    String name = connectedWifiInfo.getSSID().trim();
                    Log.d(TAG, "wifi name is ：" + name);
                    if(!DseeAppliction.mDevicesState.isApMode()){
                        //更新WiFi
                        if (TextUtils.equals(name, "<unknown ssid>")) {
                            DseeAppliction.isConnect = false;
                            TimerManager.getInstance().openWifiReconnectTimer();
                        } else {
                            SettingManager.getInstance().initNetService(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
