/*
 * Handles scheduled timer broadcasts. The "typeOfTimer" extra chooses between turning the device
 * on with switchDevice(1) and off with switchDevice(0). After each switch it asks TimerManager for
 * the next boot or shutdown timer, so the schedule continues only as long as each firing reaches
 * this code.
 */
package com.belnetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.util.LogUtils;

public class TimerReceiver extends BroadcastReceiver {
    private final String TAG = "TimerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        try {
            String typeOfTimer = intent.getStringExtra("typeOfTimer");
            // A missing extra gives null, and a switch on null throws into the catch. Unrecognised
            // values fall to default and do nothing.
            switch (typeOfTimer) {
                case "openDeviceTimer":
                    LogUtils.getInstance().info(TAG, "Timer", "407", "Timer start device");
                    SettingManager.getInstance().switchDevice(1);
                    TimerManager.getInstance().setNextBootTimer();
                    break;
                case "closeDeviceTimer":
                    LogUtils.getInstance().info(TAG, "Timer", "407", "Timer stop device");
                    SettingManager.getInstance().switchDevice(0);
                    TimerManager.getInstance().setNextShutdownTimer();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
