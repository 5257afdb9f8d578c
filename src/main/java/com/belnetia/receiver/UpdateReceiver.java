/*
 * Responds to package broadcasts by first refreshing the launcher's app list when a
 * DeskTopActivity instance exists, then acting on the action. When the package compared below is
 * replaced, Constant.REBOOT_PHONE is run through ShellUtils. Adds of that package and removals of
 * any package are only logged.
 */
package com.belnetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belnetia.global.Constant;
import com.belnetia.launcher.DeskTopActivity;
import com.belnetia.util.LogUtils;
import com.belnetia.util.ShellUtils;

/**
 * 广播接收到需要更新App列表
 */
public class UpdateReceiver extends BroadcastReceiver {

    private final String TAG = "UpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // The refresh runs for every broadcast, before the action is checked, so it also
            // happens for actions matched by none of the tests below.
            if (DeskTopActivity.getInstance() != null) {
                DeskTopActivity.getInstance().refreshAppList();
            }
            String data = intent.getDataString();
            Log.d(TAG, "接收到更新的广播：" + intent.getAction() + " " + data);
            //本应用升级后重启机器
            if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                // The data string is "package:" followed by the package name, so only an exact
                // match of the whole string triggers the command.
                if (TextUtils.equals("package:com.belnetia", data)) {
                    ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                    LogUtils.getInstance().infoLog(TAG, "onReceive", "25", "upgrade app broadcast");
                }
            }
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                if (TextUtils.equals("package:com.belnetia", data)) {
                    LogUtils.getInstance().infoLog(TAG, "onReceive", "32", "install app broadcast:" + data);
                }
            }
            if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                LogUtils.getInstance().infoLog(TAG, "onReceive", "38", "uninstall app broadcast:" + data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
