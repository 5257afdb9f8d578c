/*
 * Schedules this device's timed work. Daily power-on and power-off alarms go through AlarmManager
 * as broadcasts on one action, told apart by a "typeOfTimer" extra. Five RxJava interval loops
 * retry and reconnect wifi, rebuild the ad list hourly and reboot at 6, restart playback on cycle
 * boundaries, and upload an hourly heartbeat. All state is static. Each loop keeps its Disposable
 * in a field that the matching close method disposes and nulls. The two wifi loops refuse to start
 * while their field is non-null, while the other open methods close the old loop first.
 */
package com.belnetia.capabilities.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.mqtt.MQTTManager;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.HardwareUtils;
import com.belnetia.util.LogUtils;
import com.belnetia.util.ShellUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.Utils;
import com.belnetia.util.WifiUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * 计时类
 */
public class TimerManager {
    private static final String TAG = "TimerManager";

    /**
     * Created on the first getInstance call; the constructor also fills the static mAlarmManager.
     */
    private static TimerManager mInstance;
    /**
     * The wifi open methods treat a non-null value as "loop already running" and return early, so
     * only the close methods let them start again.
     */
    private static Disposable mNetConnectDisposable;  //联网重试Disposable
    private static Disposable mAdvertisingDisposable;  //广告播放Disposable
    private static Disposable mSynchronizeDisposable;  //播放列表时间同步Disposable
    private static Disposable mWifiReConnectDisposable;  //wifi重新连接
    private static Disposable mHeartbeatDisposable;    //心跳轮询
    private static AlarmManager mAlarmManager;
    private static PendingIntent mOpenPendingIntent;
    private static PendingIntent mClosePendingIntent;

    public static TimerManager getInstance() {
        if (mInstance == null) {
            mInstance = new TimerManager();
        }
        return mInstance;
    }

    private TimerManager() {
        mAlarmManager = (AlarmManager) Utils.getApp().getSystemService(Context.ALARM_SERVICE);
    }

    //开关机定时器
    public void openTimer(String onTime, String offTime) {
        // Cancels the previous pair of alarms before the new times are scheduled.
        closeTimer();

        // Each delay is in milliseconds until the next occurrence of that time of day, or -1 when
        // getTimeDistance cannot parse it.
        long openDelay = getTimeDistance(onTime);
        long closeDelay = getTimeDistance(offTime);

        LogUtils.getInstance().info(TAG, "Timer", "407", "onTime=" + onTime + ",delay1=" + openDelay
                + ",offTime=" + offTime + ",delay2=" + closeDelay);

        Intent openIntent = new Intent("android.intent.action.TIMER");
        openIntent.putExtra("typeOfTimer", "openDeviceTimer");
        // Both intents share one action, so request codes 10 and 20 keep them as separate
        // PendingIntents; FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        mOpenPendingIntent = PendingIntent.getBroadcast(Utils.getApp(), 10, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent("android.intent.action.TIMER");
        closeIntent.putExtra("typeOfTimer", "closeDeviceTimer");
        mClosePendingIntent = PendingIntent.getBroadcast(Utils.getApp(), 20, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME_WAKEUP counts from boot, so a delay worked out once from the wall clock
        // is added to elapsedRealtime() here.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + openDelay, mOpenPendingIntent);
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + closeDelay, mClosePendingIntent);
    }

    /**
     * 设置一天之后的开机闹钟
     */
    public void setNextBootTimer() {
        // Reuses mOpenPendingIntent, so openTimer must have run first; INTERVAL_DAY adds
        // 86,400,000 ms.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, mOpenPendingIntent);
    }

    public void setNextShutdownTimer() {
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, mClosePendingIntent);
    }

    /**
     * 循环检测是否联网成功
     * 固定循环10次, 每次间隔30s, loop 就是第几次循环
     */
    public void openWifiConnect6Timer() {
        if (mNetConnectDisposable != null) {
            Log.d(TAG, "mNetConnectDisposable != null, openWifiConnect6Timer return");
            return;
        }
        Log.d(TAG, "open openWifiConnect6Timer");
        // Ticks 0 to 9 come at 0, 30, ..., 270 s. A disconnected tick 0–8 retries the stored
        // credentials; tick 9 gives up and switches to AP mode; any connected tick stops the loop.
        mNetConnectDisposable = Observable.interval(0, 30 * 1000, TimeUnit.MILLISECONDS)
                .take(10)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long loop) throws Exception {
                        Log.d(TAG, "do once WifiConnect6Timer isConnect=" + DseeAppliction.isConnect);
                        if (!DseeAppliction.isConnect) {
                            if (loop == 9) {
                                LogUtils.getInstance().infoLog(TAG, "openWifiConnect10Timer", "41",
                                        "connect failed to wifi:" + DseeAppliction.mDevicesState.getWIFI_NAME());
                                //连接失败进入AP模式
                                SettingManager.getInstance().staToAp(false);
                            } else {
                                WifiUtils.getInstance().connectWifi(DseeAppliction.mDevicesState.getWIFI_NAME(),
                                        DseeAppliction.mDevicesState.getWIFI_PASS(), 2);
                            }
                        } else {
                            closeWifiConnect6Timer();
                        }
                    }
                });
    }

    /**
     * 未联网时定时重新连接wifi
     */
    public void openWifiReconnectTimer() {
        if (mWifiReConnectDisposable != null) {
            Log.d(TAG, "mWifiReConnectDisposable != null, openWifiReconnectTimer return");
            return;
        }

        Log.d(TAG, "open Wifi Reconnect Timer");
        // First attempt after 5 minutes, then every 3 minutes with no limit, until a tick sees a
        // connection and calls closeReConnect.
        mWifiReConnectDisposable = Observable.interval(5 * 60 * 1000, 3 * 60 * 1000, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Log.d(TAG, "reconnect wifi, isConnect=" + DseeAppliction.isConnect);
                        if (!DseeAppliction.isConnect) {
                            WifiUtils.getInstance().connectWifi(DseeAppliction.mDevicesState.getWIFI_NAME(),
                                    DseeAppliction.mDevicesState.getWIFI_PASS(), 2);
                        } else {
                            closeReConnect();
                        }
                    }
                });
    }

    /**
     * 每小时重建广告列表, 6点时重启设备
     */
    public void openAdvertisingTimer() {
        try {
            closeAdvertisingTimer();

            //计算下次开启时间(下个整点后10s)
            int delay = 60 * 60 * 1000 + 10 * 1000 - Calendar.getInstance().get(Calendar.MINUTE) * 60 * 1000 -
                    Calendar.getInstance().get(Calendar.SECOND) * 1000 - Calendar.getInstance().get(Calendar.MILLISECOND);

            LogUtils.getInstance().infoLog(TAG, "openAdvertisingTimer", "165", "current=" + TimeUtils.getNowString() + ", delay=" + delay);

            if (delay >= 10 * 1000) {
                // Builds the ad list once now, before the first scheduled tick.
                VideoManager.getInstance().buildAdsList();
            }

            //启动轮询
            mAdvertisingDisposable = Observable.interval(delay, 60 * 60 * 1000, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // Ticks fall at about HH:00:10, so the tick after 6:00 takes the
                            // reboot branch instead of rebuilding the list.
                            if (TimeUtils.getHourOfNow() == 6) {
                                // 每天6点重启
                                SettingManager.getInstance().setStopFlag(1);
                                Log.i(TAG, "start every day restart at 6:00");
                                // Runs sync and then waits 10 s on the interval's scheduler
                                // thread, before the motor reset and the reboot command.
                                Runtime.getRuntime().exec("sync");
                                Thread.sleep(10000);
                                SerialPortManager.getInstance().rebootMotor();
                                ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                            } else {
                                LogUtils.getInstance().infoLog(TAG, "openAdvertisingTimer", "165", "create new advertising");
                                VideoManager.getInstance().buildAdsList();
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.getInstance().errorLog(TAG, "openAdvertisingTimer", "165", "error:" + e.getMessage());
        }
    }

    //播放列表时间同步轮询
    public void openPlaySynchronizeTimer() {
        try {
            closeSynchronizeTimer();
            // Length of one playlist pass in milliseconds; when it is not positive the old loop
            // has still been closed, but no new one starts.
            long cycle = VideoManager.getInstance().getOneCycleMilliseconds();
            Log.d(TAG, "open AdvertisingTimer, play list cycle=" + cycle);
            if (cycle > 0) {
                // The first delay makes the ticks fall on multiples of cycle counted from local
                // midnight, and each tick restarts playback.
                mSynchronizeDisposable = Observable.interval(computingSynchronizeDelay(cycle), cycle, TimeUnit.MILLISECONDS)
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                LogUtils.getInstance().infoLog(TAG, "openPlaySynchronizeTimer", "165", "End of a cycle");
                                VideoManager.getInstance().startPlay();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //心跳轮询
    public void openHeartbeatTimer() {
        closeHeartbeatTimer();
        Log.d(TAG, "open HeartbeatTimer");
        // The single-period form waits a full hour before the first upload, then repeats hourly.
        mHeartbeatDisposable = Observable.interval(60 * 60 * 1000, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        HardwareUtils utils = HardwareUtils.getInstance(DseeAppliction.getContext());
                        String flow = utils.getFlow();
                        String mac = utils.getMacAddress();
                        String memory = utils.getMemory();
                        double cpu = utils.getCPU();
                        // Temperature comes from a static field on HardwareUtils instead of a
                        // method call, so it is whatever value was last stored there.
                        String temperature = HardwareUtils.mCurrentTemperature;

                        // CPU usage is sent as text with a "%" suffix, for example 12.5 becomes
                        // "12.5%".
                        MQTTManager.getInstance().uploadHeartBeat(cpu + "%", memory, flow, mac, temperature);
                    }
                });
    }

    /**
     * 关闭 wifi 连接重试轮询
     */
    public void closeWifiConnect6Timer() {
        Log.d(TAG, "close wifi connect muti times timer");
        // Disposing stops future ticks; nulling the field lets openWifiConnect6Timer start a new
        // loop.
        if (mNetConnectDisposable != null && !mNetConnectDisposable.isDisposed()) {
            mNetConnectDisposable.dispose();
            mNetConnectDisposable = null;
        }
    }

    public void closeReConnect() {
        Log.d(TAG, "close wifi reConnect timer");
        if (mWifiReConnectDisposable != null && !mWifiReConnectDisposable.isDisposed()) {
            mWifiReConnectDisposable.dispose();
            mWifiReConnectDisposable = null;
        }
    }

    public void closeTimer() {
        // Cancels only once openTimer has created both PendingIntents; before that it does
        // nothing.
        if (mAlarmManager != null && mOpenPendingIntent != null && mClosePendingIntent != null) {
            mAlarmManager.cancel(mOpenPendingIntent);
            mAlarmManager.cancel(mClosePendingIntent);
        }
    }

    public void closeAdvertisingTimer() {
        Log.d(TAG, "close Advertising timer");
        if (mAdvertisingDisposable != null && !mAdvertisingDisposable.isDisposed()) {
            mAdvertisingDisposable.dispose();
            mAdvertisingDisposable = null;
        }
    }

    public void closeSynchronizeTimer() {
        Log.d(TAG, "close Synchronize timer");
        if (mSynchronizeDisposable != null && !mSynchronizeDisposable.isDisposed()) {
            mSynchronizeDisposable.dispose();
            mSynchronizeDisposable = null;
        }
    }

    public void closeHeartbeatTimer() {
        Log.d(TAG, "close Heartbeat Timer");
        if (mHeartbeatDisposable != null && !mHeartbeatDisposable.isDisposed()) {
            mHeartbeatDisposable.dispose();
            mHeartbeatDisposable = null;
        }
    }

    /**
     * 计算定时器开启与关闭时，时间间隔
     */
    public long getTimeDistance(String timeOfDay) {
        long currentTime = System.currentTimeMillis();
        //今天的日期加上设置的时间
        String timeStr = TimeUtils.getNowString(TimeUtils.DEFAULT_FORMAT_HALF) + " " + timeOfDay;
        Log.d(TAG, "current=" + TimeUtils.getNowString());
        Log.d(TAG, "startStr=" + timeStr);
        long startTime = TimeUtils.string2Millis(timeStr);
        // A -1 from parsing makes the whole method return -1.
        if (currentTime != -1 && startTime != -1) {
            // An equal time gives 0. A time already passed today moves to tomorrow: at 22:00 with
            // "07:30" the result is 07:30 + 24 h - 22:00 = 34,200,000 ms.
            if (currentTime <= startTime) {
                long timeDistance = startTime - currentTime;
                Log.d(TAG, "间隔：" + timeDistance);
                return timeDistance;
            } else {
                return startTime + AlarmManager.INTERVAL_DAY - currentTime;
            }
        }
        return -1;
    }

    /**
     * 计算一个Cycle中剩余的时间
     */
    private long computingSynchronizeDelay(long cycle) {
        //当前日期
        String dateStr = TimeUtils.getNowString();
        // Expects getNowString to give a date and a time separated by one space, with the time as
        // hour:minute:second; another format breaks the split or the parse.
        String[] str = dateStr.split(" ");
        String timeStr = str[1];
        String[] times = timeStr.split(":");
        int hour = Integer.valueOf(times[0]).intValue();
        int minute = Integer.valueOf(times[1]).intValue();
        int second = Integer.valueOf(times[2]).intValue();

        // Milliseconds since midnight, ignoring the current millisecond; the largest value,
        // 86,399,000, fits in int.
        long currentTime = hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000;
        // At 14:25:30 with a 600,000 ms cycle: 51,930,000 % 600,000 = 330,000, so the delay is
        // 270,000 ms and the first tick lands at 14:30:00. An exact boundary gives a full cycle,
        // not 0.
        return cycle - (currentTime % cycle);
    }
}
