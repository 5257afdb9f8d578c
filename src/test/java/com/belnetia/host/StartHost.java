/*
 * Drives the app as a running device. run() sets up shadows for Wi-Fi, alarms and media and opens
 * LauncherActivity as home. It then, every 20 ms, advances the main looper by the real time passed
 * and polls, in order, permission answers, requested services and activities, finished activities,
 * Wi-Fi changes and the one-time app install. The stack holds activity controllers, with the front
 * screen on top: open pushes and closeFinished removes. The fields answered, lastNetwork, wifiOn
 * and appsInstalled remember what was already handled, so each request, change or install is acted
 * on once.
 */
package com.belnetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.SurfaceHolder;

import com.belnetia.LauncherActivity;
import com.belnetia.MainActivity;
import com.belnetia.launcher.DeskTopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The host's part, not the app: starts the app under Robolectric as the board's Android would and
 * keeps it running in real time. Run by the README's start command (mvn -Pstart test), never by
 * mvn test. It launches LauncherActivity as the home app, allows every permission it asks for,
 * starts the activities and services the app asks for with an activity stack, creates the video
 * surface, gives every video a duration, reports Wi-Fi state and connections, fires alarms and
 * prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
    private static final long VIDEO_MILLIS = 10_000;
    /**
     * Controllers of open activities, top first; the top one is resumed and the rest are paused.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private ShadowApplication shadowApp;
    private WifiManager wifi;
    /**
     * Wi-Fi state last reported, so that only changes are broadcast.
     */
    private boolean wifiOn;
    private Pair<Integer, Boolean> lastNetwork;
    /**
     * Compared by identity, so the same request is not answered again on every tick.
     */
    private ShadowActivity.PermissionsRequest answered;
    private boolean appsInstalled;

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard output.
        ShadowLog.stream = System.out;
        System.out.println("StartHost: external storage " + Environment.getExternalStorageDirectory());
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiOn = wifi.isWifiEnabled();
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet"), network("OfficeNet")));
        // Alarms the app sets run on the main looper when its clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo((int) VIDEO_MILLIS, 0));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        open(Robolectric.buildActivity(LauncherActivity.class, home));

        // start.seconds bounds the run: -Dstart.seconds=30 ends it 30,000 ms after this point,
        // while 0 or unset runs until the process is stopped.
        long seconds = Long.getLong("start.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Advances looper time by exactly the wall-clock time since the last tick, so a 10 s
            // video ends after about 10 real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            answerPermissions();
            startRequested();
            closeFinished();
            reportWifi();
            installApps();
        }
        System.out.println("StartHost: stopped after " + seconds + " s");
    }

    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last digit of the BSSID is the SSID length, so HomeNet gets 07 and OfficeNet 09,
        // which keeps the two distinct.
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -50;
        return result;
    }

    /** A user who allows all: grants what the top activity asked for and hands back the result. */
    private void answerPermissions() {
        if (stack.isEmpty()) {
            return;
        }
        Activity top = stack.peek().get();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        shadowApp.grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission comes back granted.
        int[] granted = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    @SuppressWarnings("unchecked")
    private void startRequested() throws Exception {
        Intent intent;
        // Services are handled first; only this app's explicit ones are created and given one
        // start command with flags 0 and start id 1.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isOwn(intent)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("StartHost: start service " + type.getSimpleName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // Intents for other packages, or with no component, are logged and dropped.
            if (!isOwn(intent)) {
                System.out.println("StartHost: not this app's screen, left alone: " + intent);
                continue;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            open(Robolectric.buildActivity(type, intent));
        }
    }

    private boolean isOwn(Intent intent) {
        // Only explicit intents name a component, so implicit ones never count as the app's own.
        return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    /** Pauses the one below, opens the new one on top, and gives the video screen its surface. */
    private void open(ActivityController<? extends Activity> controller) {
        System.out.println("StartHost: open " + controller.get().getClass().getSimpleName());
        if (!stack.isEmpty()) {
            // The activity below is paused, not stopped, before the new one opens.
            stack.peek().pause();
        }
        stack.push(controller);
        // setup takes the new activity through create, start and resume.
        controller.setup();
        // The fake surface holder's callbacks are called by hand, so the player gets a 1024 by
        // 1024 surface.
        if (controller.get() instanceof MainActivity) {
            SurfaceHolder holder = MainActivity.mSurfaceView.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(MainActivity.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1024, 1024);
            }
        }
    }

    /** Destroys finished activities; the one below a finished top resumes. */
    private void closeFinished() {
        boolean topFinished = false;
        // Iterates over an array copy, because finished controllers are removed from the deque
        // inside the loop.
        for (ActivityController<? extends Activity> controller : stack.toArray(new ActivityController[0])) {
            if (controller.get().isFinishing()) {
                // Checked against the current top, so if the top and the one below it both
                // finished, the flag is still set.
                topFinished |= controller == stack.peek();
                System.out.println("StartHost: close " + controller.get().getClass().getSimpleName());
                stack.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        if (topFinished && !stack.isEmpty()) {
            // The new top, which open had only paused, is restarted and resumed.
            stack.peek().restart().resume();
        }
    }

    /**
     * Robolectric's package manager holds no launchable app. The first time the desktop is in front,
     * installs two and broadcasts PACKAGE_ADDED for each, as Android's installer would. Robolectric
     * registers manifest receivers by their actions only, so the broadcast carries no package: data.
     */
    private void installApps() throws Exception {
        // Waits until the desktop is in front, and then runs only once.
        if (appsInstalled || !DeskTopActivity.isTop) {
            return;
        }
        appsInstalled = true;
        for (String pkg : new String[]{"com.example.clock", "com.example.notes"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
            System.out.println("StartHost: installed " + pkg);
            // Broadcast after each package is registered, so a receiver that queries the package
            // manager finds it.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        }
    }

    /** Broadcasts Wi-Fi switching on or off, and reports a network the app enables as connected. */
    private void reportWifi() {
        // Compared with the last reported state, so each switch the app makes gives one state
        // broadcast.
        if (wifi.isWifiEnabled() != wifiOn) {
            wifiOn = wifi.isWifiEnabled();
            Intent state = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
            state.putExtra(WifiManager.EXTRA_WIFI_STATE, wifiOn ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
            app.sendBroadcast(state);
        }
        // The pair holds a network id and a flag; only the id is used.
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        // There is nothing to report until the app enables a network different from the last one.
        if (enabled == null || enabled.equals(lastNetwork)) {
            return;
        }
        lastNetwork = enabled;
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
        if (config == null) {
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiConfiguration keeps the SSID in double quotes, and they are stripped for WifiInfo.
        shadowOf(info).setSSID(config.SSID.replace("\"", ""));
        shadowOf(info).setNetworkId(enabled.first);
        shadowOf(wifi).setConnectionInfo(info);
        // Type 1 is ConnectivityManager.TYPE_WIFI; the info is marked available and connected.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
        connected.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        System.out.println("StartHost: Wi-Fi connected to " + info.getSSID());
        // The broadcast carries both the NetworkInfo and the WifiInfo, so receivers can read
        // either extra.
        app.sendBroadcast(connected);
    }
}
