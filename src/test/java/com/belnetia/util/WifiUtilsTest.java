/*
 * Checks that WifiUtils.connectWifi with type 2 adds exactly one configured network for the SSID,
 * with WPA-PSK key management and the password in quotes, and enables that network by its id, as
 * seen through Robolectric's shadow WifiManager.
 */
package com.belnetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belnetia.Fresh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {

    private WifiManager mWifiManager;

    @Before
    public void setUp() throws Exception {
        Fresh.app(WifiUtils.class);
        mWifiManager = (WifiManager) Utils.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void connectWifiAddsAWpaConfigAndEnablesIt() {
        WifiUtils.getInstance().connectWifi("Lab", "secret12", 2);

        List<WifiConfiguration> labs = new ArrayList<>();
        // Stored SSIDs carry quotes, so "\"Lab\"" is matched; other configured networks are
        // ignored and only repeats of this one count.
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            if ("\"Lab\"".equals(config.SSID)) {
                labs.add(config);
            }
        }
        assertEquals(1, labs.size());
        WifiConfiguration config = labs.get(0);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret12\"", config.preSharedKey);
        // getLastEnabledNetwork gives a pair whose first value is the network id; matching it ties
        // the enable call to the configuration just added.
        assertEquals(config.networkId, (int) shadowOf(mWifiManager).getLastEnabledNetwork().first);
    }
}
