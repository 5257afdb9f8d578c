/*
 * Wraps one named SharedPreferences file, opened in private mode from the application context.
 * Only the String put can commit. The int and boolean puts and remove always apply, so reads see
 * their values at once while the disk write happens later in the background.
 */
package com.belnetia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具：put 异步写入（apply），put(key, value, true) 立即写入（commit）。
 */
public class SPUtils {

    private final SharedPreferences sp;

    private SPUtils(String spName) {
        sp = Utils.getApp().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * 同名的 SharedPreferences 由 Context 缓存，这里不再另存实例
     */
    public static SPUtils getInstance(String spName) {
        return new SPUtils(spName);
    }

    public void put(String key, String value) {
        put(key, value, false);
    }

    public void put(String key, String value, boolean isCommit) {
        if (isCommit) {
            // commit blocks until the value is written and returns a success flag, which is
            // ignored here. apply returns at once.
            sp.edit().putString(key, value).commit();
        } else {
            sp.edit().putString(key, value).apply();
        }
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * 没有时返回 ""
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // A key stored with a different type makes getInt throw ClassCastException.
        return sp.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
