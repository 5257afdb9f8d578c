/*
 * Every level method funnels into write. write builds "method(line): msg", prints it to logcat at
 * the given priority and hands a copy with a level letter to LogCacheUtils. Only errorLog also
 * forwards to MQTT, and only while the volatile flag is true; init sets the flag and destroy
 * clears it.
 */
package com.belnetia.util;

import android.util.Log;

import com.belnetia.capabilities.mqtt.MQTTManager;

/**
 * 日志工具: 每条日志 (tag, 方法, 行号, 内容) 按级别写一行到 logcat, LogCacheUtils 开始后再追加到当天的日志文件.
 * init() 之后 errorLog 的内容同时通过 MQTT 发送到云端, destroy() 停止发送.
 */
public class LogUtils {

    private static LogUtils mInstance = null;

    //是否把错误日志发送到云端
    private volatile boolean isUpload = false;

    public static synchronized LogUtils getInstance() {
        if (mInstance == null) {
            mInstance = new LogUtils();
        }
        return mInstance;
    }

    private LogUtils() {
    }

    //联网后开始上传错误日志
    public void init() {
        isUpload = true;
    }

    //回到热点模式后停止上传
    public void destroy() {
        isUpload = false;
    }

    public void infoLog(String tag, String method, String line, String msg) {
        write(Log.INFO, tag, method, line, msg);
    }

    public void errorLog(String tag, String method, String line, String msg) {
        String text = write(Log.ERROR, tag, method, line, msg);
        if (isUpload) {
            // The MQTT copy is the tag plus the text, without the level letter, e.g. "Net
            // connect(42): timeout".
            MQTTManager.getInstance().sendMsg(tag + " " + text);
        }
    }

    public void info(String tag, String method, String line, String msg) {
        write(Log.DEBUG, tag, method, line, msg);
    }

    public void infoLittle(String tag, String method, String line, String msg) {
        write(Log.VERBOSE, tag, method, line, msg);
    }

    private String write(int priority, String tag, String method, String line, String msg) {
        // msg may be null (getMessage); concatenation turns it into "null".
        String text = method + "(" + line + "): " + msg;
        Log.println(priority, tag, text);
        // The level letter comes from indexing "VDIWE" with priority − VERBOSE. ERROR (6) −
        // VERBOSE (2) = 4 gives 'E', so a file line reads like "E/Net connect(42): timeout".
        LogCacheUtils.getInstance().write("VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + " " + text);
        return text;
    }
}
