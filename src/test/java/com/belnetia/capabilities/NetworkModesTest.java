/*
 * Exercises the switch between station and access-point modes, and the speaker Bluetooth search,
 * through SettingManager and BlueToothUtils against Robolectric's Wi-Fi and Bluetooth shadows.
 * RxJava's computation scheduler is replaced by a TestScheduler, so timed connect retries run only
 * when a test triggers or advances that clock. Persisted state is read back from shared
 * preferences, so assertions check what the app saved and not only the live object.
 */
package com.belnetia.capabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.belnetia.Fresh;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.receiver.BluetoothReceiver;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.SPUtils;
import com.belnetia.util.Utils;
import com.belnetia.util.WifiUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkModesTest {
    private final TestScheduler clock = new TestScheduler();
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        Fresh.app(TimerManager.class, WifiUtils.class, BlueToothUtils.class);
        wifi = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
        Fresh.stopWifiRetries();
        // Every computation-scheduler lookup after this returns clock, so timers created by the
        // code under test fire only on triggerActions or advanceTimeBy; tearDown restores the
        // default.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void tearDown() {
        // Closed before RxJavaPlugins.reset so a connect timer opened during the test does not
        // outlive it.
        TimerManager.getInstance().closeWifiConnect6Timer();
        RxJavaPlugins.reset();
    }

    /**
     * Parses the JSON the app stored under devicesInfo in the belneTiaSP preferences into a new
     * DevicesState, so it shows what was written.
     */
    private static DevicesState saved() {
        return GsonUtil.GsonToBean(SPUtils.getInstance("belneTiaSP").getString("devicesInfo"), DevicesState.class);
    }

    @Test
    public void stationJoinsTheGivenNetworkAndApModeStopsRetriesAndTakesTheRadio() {
        SettingManager.getInstance().apToSta("Lab", "secret12");     // phone command 18
        // triggerActions runs only the work due at the clock's current time, so the immediate
        // connect attempt happens without time passing.
        clock.triggerActions();
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertFalse(saved().isApMode());
        assertEquals("Lab", saved().getWIFI_NAME());

        SettingManager.getInstance().staToAp(true);                 // factory reset
        assertTrue(saved().isApMode());
        assertEquals(0, saved().getStaFlag());
        assertFalse(wifi.isWifiEnabled());
        // Five minutes of virtual time pass and the configured-network count stays at 1, showing
        // that staToAp stopped further connect attempts.
        clock.advanceTimeBy(300, TimeUnit.SECONDS);
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void startKeepsTheHotspotOnlyAfterAChosenApMode() {
        SettingManager.getInstance().staToAp(true);
        // setNetState follows the mode given to the last staToAp call: after staToAp(true) Wi-Fi
        // stays off, and after staToAp(false) it is enabled again.
        SettingManager.getInstance().setNetState();
        assertFalse(wifi.isWifiEnabled());

        SettingManager.getInstance().staToAp(false);                // the station failed: tried again
        SettingManager.getInstance().setNetState();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void speakerSearchListsPairedDevicesAndPairsANewOne() {
        // an install-time permission on the board
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The shadows give the adapter one bonded device named Paired, and make bonding with the
        // ...:02 address report success.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(paired).setName("Paired");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:02")).setCreatedBond(true);

        SettingManager.getInstance().setBluetooth(1);               // phone command 22
        assertTrue(adapter.isEnabled());
        BlueToothUtils.getInstance().searchBt();                    // 47
        // searchBt puts the bonded device into BluetoothReceiver's static list and starts
        // discovery; collect ends discovery once pairing begins, as the isDiscovering checks
        // before and after show.
        assertEquals(1, BluetoothReceiver.mBluetoothList.size());
        assertEquals("Paired", BluetoothReceiver.mBluetoothList.get(0).getName());
        assertTrue(adapter.isDiscovering());
        assertTrue(BlueToothUtils.getInstance().collect("00:11:22:33:44:02"));   // 48: pairing starts
        assertFalse(adapter.isDiscovering());
    }
}
