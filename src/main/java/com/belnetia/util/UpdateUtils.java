/*
 * Keeps one instance and runs pm install -r on the given path through a root shell. The exit code
 * is not passed back to the caller.
 */
package com.belnetia.util;

/**
 * 软件更新: 以 root 身份静默安装 APK (pm install -r)
 */
public class UpdateUtils {

    private static UpdateUtils mInstance = null;

    public static synchronized UpdateUtils getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateUtils();
        }
        return mInstance;
    }

    private UpdateUtils() {
    }

    public void updateVersion(String path) {
        ShellUtils.execCmd(new String[]{"pm install -r " + path}, true);
    }
}
