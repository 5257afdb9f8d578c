/*
 * Robolectric tests of the broadcast receivers. Wi-Fi broadcasts go through the application and
 * run when the main looper idles. Package intents go straight into UpdateReceiver. Bluetooth
 * intents go to BluetoothReceiver, whose results land in static fields. RxJava's computation
 * scheduler is swapped for a TestScheduler, so retry delays pass only when a test moves the clock.
 * Setup puts the shared device state in station mode with saved network "Lab", and teardown stops
 * MQTT, logging and timers, restores RxJava and clears the connected flag, so nothing carries into
 * the next test.
 */
package com.belnetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;

import com.belnetia.Fresh;
import com.belnetia.R;
import com.belnetia.capabilities.mqtt.MQTTManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.launcher.DeskTopActivity;
import com.belnetia.util.LogUtils;
import com.belnetia.util.WifiUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * A TestScheduler runs nothing until triggerActions or advanceTimeBy, which lets a test assert
     * the state just before and just after a delay.
     */
    private final TestScheduler clock = new TestScheduler();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fresh.app(TimerManager.class, WifiUtils.class);
        Fresh.stopWifiRetries();
        // Every later call to Schedulers.computation() returns this clock; reset() in tearDown
        // undoes it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // The receivers join the network named here; SSIDs stored by WifiManager carry quotes,
        // hence the expected value "\"Lab\"".
        DseeAppliction.mDevicesState.setApMode(false);
        DseeAppliction.mDevicesState.setWIFI_NAME("Lab");
    }

    @After
    public void tearDown() {
        MQTTManager.getInstance().disconnect();
        LogUtils.getInstance().destroy();
        TimerManager.getInstance().closeReConnect();
        TimerManager.getInstance().closeWifiConnect6Timer();
        RxJavaPlugins.reset();
        // isConnect is static, so a value left true would let a later test's connection assertion
        // pass without the receiver doing anything.
        DseeAppliction.isConnect = false;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the matching receivers
        // before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null ssid leaves the WifiInfo without an SSID, which the receiver treats as an unknown
     * network.
     */
    private static Intent network(String ssid) {
        WifiInfo.Builder info = new WifiInfo.Builder();
        if (ssid != null) info.setSsid(ssid.getBytes(StandardCharsets.UTF_8));
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_INFO, info.build());
    }

    private String lastNetwork() {
        List<WifiConfiguration> configs = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        // Takes the most recently added configuration; with none configured, get(-1) throws.
        return configs.get(configs.size() - 1).SSID;
    }

    @Test
    public void wifiOnJoinsTheSavedNetworkAndJoiningItBringsTheDeviceOnline() {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The join is scheduled on the computation scheduler, so it happens only when the clock is
        // triggered.
        clock.triggerActions();
        assertEquals("\"Lab\"", lastNetwork());
        // Reporting the saved network as current is what sets the connected flag.
        send(network("Lab"));
        assertTrue(DseeAppliction.isConnect);
    }

    @Test
    public void unknownNetworkRetriesInFiveMinutes() {
        send(network(null));
        // 299 seconds is one second short of the five-minute retry, so no network is configured
        // yet; the next second fires it.
        clock.advanceTimeBy(299, TimeUnit.SECONDS);
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().isEmpty());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals("\"Lab\"", lastNetwork());
    }

    @Test
    public void installedPackageJoinsTheDesktopAndOwnUpdateReboots() throws Exception {
        // The desktop is built first with no launchable apps, so its grid starts empty and a count
        // of 1 afterwards can only come from the receiver.
        DeskTopActivity desktop = Robolectric.buildActivity(DeskTopActivity.class).setup().get();
        ComponentName cn = new ComponentName("com.example.fresh", "com.example.fresh.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        // Robolectric matches manifest receivers by action only: the package: intents go in directly
        UpdateReceiver receiver = new UpdateReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) desktop.findViewById(R.id.gv_app)).getAdapter().getCount());

        File suLog = new File(System.getenv("SU_LOG"));
        // The length is taken first, so only what the receiver appends afterwards is examined.
        long before = suLog.length();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.fresh")));
        // Replacing some other package appends nothing; only replacing com.belnetia itself writes
        // a line containing "reboot".
        assertEquals(before, suLog.length());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.belnetia")));
        String log = new String(Files.readAllBytes(suLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.substring((int) before).contains("reboot"));
    }

    @Test
    public void scanListTakesNewNamedUnbondedDevicesOnce() {
        // The list is static and shared, so it is cleared before counting.
        BluetoothReceiver.mBluetoothList.clear();
        // address, name: no name (into the empty list), new, same address, same name, bonded, new
        String[] found = {"03", "", "01", "Speaker", "01", "Other", "02", "Speaker", "04", "Paired", "05", "Radio"};
        for (int i = 0; i < found.length; i += 2) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + found[i]);
            shadowOf(device).setName(found[i + 1]);
            // i == 8 is the "Paired" device at address 04, marked bonded. The trace: 03 has no
            // name and is skipped, 01 Speaker is added, 01 again is refused by address, 02 Speaker
            // is refused by name, 04 is refused as bonded, and 05 Radio is added, leaving two.
            if (i == 8) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            new BluetoothReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        assertEquals(2, BluetoothReceiver.mBluetoothList.size());
        assertEquals("Speaker", BluetoothReceiver.mBluetoothList.get(0).getName());
        assertEquals("Radio", BluetoothReceiver.mBluetoothList.get(1).getName());
    }

    @Test
    public void connectedSpeakerIsTheOneTheBroadcastCarries() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("Speaker");
        new BluetoothReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The static mCurrentBt holds the device carried in the ACL_CONNECTED extra.
        assertEquals("Speaker", BluetoothReceiver.mCurrentBt.getName());
        assertEquals("00:11:22:33:44:66", BluetoothReceiver.mCurrentBt.getAddress());
    }
}
