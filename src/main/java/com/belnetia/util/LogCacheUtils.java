/*
 * Keeps one instance whose log directory is set by start(). Until then, write() drops every line.
 * Both methods synchronize on that instance, so lines from several threads are appended whole and
 * one at a time, and each write opens and closes the day's file.
 */
package com.belnetia.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志缓存: start() 之后, LogUtils 的每一行带上时间追加到外部存储 BelnetiaLog/ 下按日期命名的文件 (yyyy-MM-dd.log).
 */
public class LogCacheUtils {
    private static final String TAG = "LogCacheUtils";

    private static LogCacheUtils mInstance = null;

    //日志目录, start() 之前为 null, 不写文件
    private File mLogDir;

    public static synchronized LogCacheUtils getInstance() {
        if (mInstance == null) {
            mInstance = new LogCacheUtils();
        }
        return mInstance;
    }

    private LogCacheUtils() {
    }

    public synchronized void start() {
        // If the folder can't be made, each later write reports its IOException to logcat and
        // skips the line.
        mLogDir = new File(Environment.getExternalStorageDirectory(), "BelnetiaLog");
        if (!mLogDir.exists()) {
            mLogDir.mkdirs();
        }
    }

    /**
     * 追加一行到当天的日志文件
     */
    synchronized void write(String text) {
        if (mLogDir == null) {
            return;
        }
        Date now = new Date();
        // The file name and the line stamp come from the same Date, so a line written at midnight
        // lands in the file that matches its stamp.
        File file = new File(mLogDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write log failed: " + e.getMessage());
        } finally {
            FileUtils.closeIO(writer);
        }
    }
}
