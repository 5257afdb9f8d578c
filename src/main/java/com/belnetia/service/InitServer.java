/*
 * Runs one-time device startup on the IntentService worker thread, so the sleeps in the Wi-Fi scan
 * do not block the main thread. The steps run in this order: time settings; a Wi-Fi scan that
 * fills mWifiList; the SPI port, serial port and socket server; then the saved settings from
 * DseeAppliction.mDevicesState; and finally the ads. initTime, getWifiList and initDeviceConfig
 * each catch their own errors. An exception from the port or socket calls skips every step after
 * it, including the settings.
 */
package com.belnetia.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.mqtt.MQTTManager;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.socket.SocketManager;
import com.belnetia.capabilities.spi.SpiPortManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.FileUtils;
import com.belnetia.util.LogUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.VolumeUtils;
import com.belnetia.util.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class InitServer extends IntentService {

    /**
     * Shared scan results, replaced only when a scan returns at least one network; otherwise
     * earlier contents remain.
     */
    public static List<ScanResult> mWifiList = new ArrayList<>();

    private String TAG = "InitServer";

    public InitServer() {
        super("InitServer");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            //初始化时区等
            initTime();
            getWifiList();
            //spi串口
            SpiPortManager.getInstance().openSpiPort();
            //串行端口
            SerialPortManager.getInstance().openSerialPort();
            //启动socket服务
            SocketManager.getInstance().startServerAsync();

            // Runs after the ports and socket are started, so this line and every later call are
            // skipped if any of those throws.
            initDeviceConfig();

            SettingManager.getInstance().initAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化时间
     */
    private void initTime() {
        try {
            TimeUtils.setTimeZone("Asia/Shanghai");
            Log.d(TAG, "zone=" + TimeZone.getDefault());
            Log.d(TAG, "current=" + TimeUtils.getNowString());

            //设置24小时格式
            Settings.System.putString(this.getContentResolver(), Settings.System.TIME_12_24, "24");
        } catch (Exception e) {
            // A failure is logged and swallowed, so onHandleIntent goes on to the Wi-Fi scan.
            LogUtils.getInstance().errorLog(TAG, "initTime", "85", e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 读取各项设定
     */
    private void initDeviceConfig() {
        try {
            SettingManager.getInstance().updateCoreVersion(this);


            // Only the value 1 opens the timer with the stored boot and shutdown times; any other
            // value closes it.
            if (1 == DseeAppliction.mDevicesState.getOpenTimer()) {
                //初始化定时器
                TimerManager.getInstance().openTimer(DseeAppliction.mDevicesState.getBootTime(), DseeAppliction.mDevicesState.getShutDownTime());
            } else {
                TimerManager.getInstance().closeTimer();
            }

            DseeAppliction.mDevicesState.setResidualSpace(FileUtils.getAvailableSize());
            //初始化音量大小
            VolumeUtils.setVolumeValue(DseeAppliction.mDevicesState.getVolume());

            //设置服务器
            MQTTManager.getInstance().setServerType(DseeAppliction.mDevicesState.getServerType());


            //设置蓝牙
            if (DseeAppliction.mDevicesState.getBluetooth() == 1) {
                BlueToothUtils.getInstance().openBt();
                // With Bluetooth enabled but no stored address, setBluetooth(0) is called instead
                // of collect.
                if (!TextUtils.isEmpty(DseeAppliction.mDevicesState.getBluetooth_address())) {
                    BlueToothUtils.getInstance().collect(DseeAppliction.mDevicesState.getBluetooth_address());
                } else {
                    SettingManager.getInstance().setBluetooth(0);
                }
            } else {
                BlueToothUtils.getInstance().closeBt();
            }

            //设置视频播放间隔
            VideoManager.mIntervalTime = (DseeAppliction.mDevicesState.getSwitchType() + 1) * 500;

            //初始化SPI端口
            SettingManager.getInstance().initSpiPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Wifi列表
     */
    private void getWifiList() {
        try {
            //先关闭热点
            WifiUtils.getInstance().closeHotspot();
            //打开wifi
            WifiUtils.getInstance().openWifi();

            //尝试20次扫描周围的wifi
            for (int i = 0; i < 20; i++) {
                Thread.sleep(200);
                //扫描周围的wifi
                WifiUtils.getInstance().startScan();
                //获取扫描结果
                List<ScanResult> results = WifiUtils.getInstance().getWifiList();
                //如果扫描到了结果到mWifiList
                if (results.size() > 0) {
                    mWifiList.clear();
                    mWifiList.addAll(results);
                    //不再尝试扫描
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
