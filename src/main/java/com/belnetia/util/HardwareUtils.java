/*
 * Gathers device figures: traffic since boot, the wlan0 MAC, memory use, CPU load and CPU
 * temperature. Most of them come from the first line of a /sys or /proc file, read through
 * readLine, which turns any read failure into null. getInstance keeps one instance bound to the
 * application context and refreshes the shared static temperature on every call. getCPU blocks its
 * caller for about half a second.
 */
package com.belnetia.util;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 硬件信息, 心跳上报用: 流量, MAC 地址, 内存, CPU 占用率和温度
 */
public class HardwareUtils {

    //CPU 温度 (摄氏度), 每次 getInstance 时从 thermal_zone0 读取
    public static String mCurrentTemperature = "0";

    private static HardwareUtils mInstance = null;

    private Context mContext;

    public static synchronized HardwareUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HardwareUtils(context.getApplicationContext());
        }
        // This runs on every call, not just the first. If the file can't be read, the last value
        // stays, which starts as "0". A reading of "45000" becomes "45" because integer division
        // drops the fraction.
        String temp = readLine("/sys/class/thermal/thermal_zone0/temp");
        if (temp != null) {
            //千分之一摄氏度
            mCurrentTemperature = String.valueOf(Long.parseLong(temp.trim()) / 1000);
        }
        return mInstance;
    }

    private HardwareUtils(Context context) {
        mContext = context;
    }

    /**
     * 开机以来收发的总流量
     */
    public String getFlow() {
        return FileUtils.getFileSize(TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes());
    }

    /**
     * wlan0 的 MAC 地址, 读不到时取 WifiInfo 给的
     */
    public String getMacAddress() {
        String mac = readLine("/sys/class/net/wlan0/address");
        if (mac != null) {
            return mac.trim();
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * 已用内存/总内存 (/proc/meminfo)
     */
    public String getMemory() {
        long total = 0;
        // -1 marks a line that was not seen. total stays 0 when MemTotal is missing or the file
        // can't be read.
        long free = -1;
        long available = -1;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split("\\s+");
                if (line.startsWith("MemTotal:")) {
                    total = Long.parseLong(items[1]) * 1024;
                } else if (line.startsWith("MemFree:")) {
                    free = Long.parseLong(items[1]) * 1024;
                } else if (line.startsWith("MemAvailable:")) {
                    available = Long.parseLong(items[1]) * 1024;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeIO(reader);
        }
        //旧内核没有 MemAvailable
        long unused = available >= 0 ? available : Math.max(free, 0);
        return FileUtils.getFileSize(total - unused) + "/" + FileUtils.getFileSize(total);
    }

    /**
     * CPU 占用率 (百分数, 一位小数): /proc/stat 相隔 500ms 两次读数之差
     */
    public double getCPU() {
        long[] first = readCpuTimes();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Re-flags the interrupt for the caller. The second sample is then taken at once.
            Thread.currentThread().interrupt();
        }
        long[] second = readCpuTimes();
        // A failed read or a total that did not grow returns 0. This also rules out dividing by
        // zero below.
        if (first == null || second == null || second[0] <= first[0]) {
            return 0;
        }
        // Totals of 1000 then 1200 and idle of 800 then 900 give 100 × (200 − 100) / 200 = 50.0.
        // The next line keeps one decimal.
        double usage = 100.0 * ((second[0] - first[0]) - (second[1] - first[1])) / (second[0] - first[0]);
        return Math.round(usage * 10) / 10.0;
    }

    //{总时间, 空闲时间 (idle + iowait)}
    private static long[] readCpuTimes() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        String[] items = line.trim().split("\\s+");
        long total = 0;
        //user nice system idle iowait irq softirq steal (guest 已计入 user)
        for (int i = 1; i < items.length && i <= 8; i++) {
            total += Long.parseLong(items[i]);
        }
        long idle = Long.parseLong(items[4]) + (items.length > 5 ? Long.parseLong(items[5]) : 0);
        return new long[]{total, idle};
    }

    //文件第一行, 读不到时为 null
    private static String readLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.closeIO(reader);
        }
    }
}
