/*
 * Tests TimerManager's daily on/off alarms and its Wi-Fi connect retries under Robolectric.
 * AlarmManager is inspected through its shadow, and RxJava's computation scheduler is replaced by
 * a TestScheduler, so retry intervals pass only when the test advances the clock. Connect attempts
 * are counted as configured networks with SSID "Lab". tearDown closes the connect timer, restores
 * the schedulers and clears the static connected flag, so later tests start disconnected.
 */
package com.belnetia.capabilities.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belnetia.Fresh;
import com.belnetia.capabilities.SettingManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.util.Utils;
import com.belnetia.util.WifiUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private static final long HOUR = 3600000L;
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        Fresh.app(TimerManager.class, WifiUtils.class);
        Fresh.stopWifiRetries();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        TimerManager.getInstance().closeWifiConnect6Timer();
        RxJavaPlugins.reset();
        DseeAppliction.isConnect = false;
    }

    /**
     * Formats the time of day the given number of hours from now as HH:mm:ss, the form openTimer
     * takes; -1 gives a time that has already passed.
     */
    private static String inHours(int hours) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + hours * HOUR));
    }

    /**
     * Allows a minute of slack between the expected delay and the alarm's trigger time measured
     * from elapsedRealtime.
     */
    private static void assertDue(long delay, ScheduledAlarm alarm) {
        long in = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue("due in " + in, Math.abs(in - delay) < 60000);
    }

    @Test
    public void offAndOnAlarmsSwitchTheDeviceAndOnIsReArmedADayLater() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Utils.getApp().getSystemService(Context.ALARM_SERVICE));
        // as phone command 13 sets it: the on time passed an hour ago, the off time comes in an hour
        SettingManager.getInstance().openTimer(inHours(-1), inHours(1));
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // The off alarm is due first, an hour away; the on time has passed today, so it is 23
        // hours away. XOR 1 picks the other list index: 0 gives 1, and 1 gives 0.
        ScheduledAlarm off = alarms.peekNextScheduledAlarm(), on = set.get(set.indexOf(off) ^ 1);
        assertDue(HOUR, off);
        assertDue(23 * HOUR, on);

        alarms.fireAlarm(off);
        // Idling the main looper runs whatever firing the alarm queued there, before isRun is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DseeAppliction.mDevicesState.getIsRun());
        alarms.fireAlarm(on);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DseeAppliction.mDevicesState.getIsRun());
        ScheduledAlarm next = null;
        // Looks for an alarm with the same PendingIntent as on; it must now be due 24 hours out.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation.equals(on.operation)) next = alarm;
        }
        assertDue(24 * HOUR, next);
    }

    @Test
    public void connectRetriesStopOnceConnectedAndFallBackToApAfterNineAttempts() {
        DevicesState state = DseeAppliction.mDevicesState;
        state.setApMode(false);
        state.setWIFI_NAME("Lab");
        TimerManager.getInstance().openWifiConnect6Timer();
        // triggerActions makes the first attempt at time zero. Setting isConnect before 300 s pass
        // means no further attempt, so the count stays at 1.
        clock.triggerActions();
        DseeAppliction.isConnect = true;
        clock.advanceTimeBy(300, TimeUnit.SECONDS);
        assertEquals(1, attempts());

        DseeAppliction.isConnect = false;
        TimerManager.getInstance().openWifiConnect6Timer();
        // Reopened while disconnected, 240 s brings nine more attempts (10 in all) with AP mode
        // still off; 30 s more adds no attempt and falls back to AP mode with staFlag 1.
        clock.advanceTimeBy(240, TimeUnit.SECONDS);
        assertEquals(10, attempts());
        assertFalse(state.isApMode());
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        assertEquals(10, attempts());
        assertTrue(state.isApMode());
        assertEquals(1, state.getStaFlag());
    }

    /**
     * WifiConfiguration keeps the SSID in double quotes, hence "\"Lab\"".
     */
    private static int attempts() {
        int n = 0;
        for (WifiConfiguration config : ((WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            if ("\"Lab\"".equals(config.SSID)) n++;
        }
        return n;
    }
}
