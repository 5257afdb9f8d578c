package com.belnetia;

import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.Utils;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps its context and managers in static fields, which would keep an earlier
 * test's application, and its Wi-Fi retry loops run on until closed.
 */
public final class Fresh {
    private Fresh() {
    }

    /** Clears Utils' context and each given manager's instance. */
    public static void app(Class<?>... managers) throws Exception {
        clear(Utils.class, "mContext");
        for (Class<?> manager : managers) {
            clear(manager, "mInstance");
        }
    }

    /** Stops the retry loops an earlier test left running: they would take over this test's Wi-Fi and state. */
    public static void stopWifiRetries() {
        TimerManager.getInstance().closeWifiConnect6Timer();
        TimerManager.getInstance().closeReConnect();
        DseeAppliction.isConnect = false;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
