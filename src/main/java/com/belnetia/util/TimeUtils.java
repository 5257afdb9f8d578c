/*
 * Formats and parses times in the default time zone and US locale, with a new SimpleDateFormat on
 * each call so no formatter is shared between threads. setTimeZone changes both the system zone
 * and this process's default zone. setSystemTime goes through string2Millis and ShellUtils to run
 * date -s as root, so a zone set first changes how the given time is read.
 */
package com.belnetia.util;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具。默认格式 "yyyy-MM-dd HH:mm:ss"，日期格式 "yyyy-MM-dd"。
 */
public class TimeUtils {

    private static final String TAG = "TimeUtils";

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_FORMAT_HALF = "yyyy-MM-dd";
    //date -s 命令的时间格式
    private static final String SET_TIME_FORMAT = "yyyyMMdd.HHmmss";

    private TimeUtils() {
    }

    public static String getNowString() {
        return getNowString(DEFAULT_FORMAT);
    }

    public static String getNowString(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    public static long getNowMills() {
        return System.currentTimeMillis();
    }

    public static int getHourOfNow() {
        // Returns 0 to 23, in the default time zone.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 转毫秒，无法解析时返回 -1
     */
    public static long string2Millis(String time) {
        try {
            // Parsing is lenient, so an out-of-range field such as month 13 rolls into the next
            // year instead of failing. A null time ends in the catch.
            return new SimpleDateFormat(DEFAULT_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 毫秒转日期 "yyyy-MM-dd"
     */
    public static String millis2DateString(long millis) {
        return new SimpleDateFormat(DEFAULT_FORMAT_HALF, Locale.US).format(new Date(millis));
    }

    /**
     * 毫秒转日期 "yyyy-MM-dd"（与保存的广告日期比较）
     */
    public static String millis2String(long millis) {
        return millis2DateString(millis);
    }

    /**
     * 设置系统时区，如 "Asia/Shanghai"
     */
    public static void setTimeZone(String timeZone) {
        AlarmManager alarmManager = (AlarmManager) Utils.getApp().getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTimeZone(timeZone);
        //本进程立即使用新时区
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
    }

    /**
     * 以 root 设置系统时间，time 为 "yyyy-MM-dd HH:mm:ss"，无法解析时不设置
     */
    public static void setSystemTime(String time) {
        long millis = string2Millis(time);
        if (millis == -1) {
            Log.e(TAG, "setSystemTime: bad time " + time);
            return;
        }
        // The time is reformatted in the same default time zone that string2Millis used, so the
        // wall-clock fields pass through unchanged.
        String date = new SimpleDateFormat(SET_TIME_FORMAT, Locale.US).format(new Date(millis));
        ShellUtils.execCmd(new String[]{"date -s " + date}, true);
    }
}
