/*
 * Wraps the default Bluetooth adapter in a lazily created singleton that also holds an A2DP
 * profile proxy. Building the instance requests the proxy, and the listener stores it when the
 * service connects and clears it when it disconnects. searchBt refills BluetoothReceiver's shared
 * list with bonded devices and restarts discovery, at most once per 40 seconds. collect bonds an
 * unbonded device or connects a bonded one over A2DP through reflection. If the proxy has not
 * arrived yet, collect parks the address in mPendingMac and the listener replays the connect
 * later.
 */
package com.belnetia.util;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.model.BtInfo;
import com.belnetia.receiver.BluetoothReceiver;

import java.lang.reflect.Method;

public class BlueToothUtils {
    private static final String TAG = "BlueToothUtils";

    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Time in milliseconds of the last discovery that actually started.
     */
    private long mLastTime = 0L;
    private String mPendingMac; //代理未连上时待连接的设备

    private static Object mLock = new Object();
    private static BlueToothUtils mInstance = null;

    /**
     * The second null check inside the lock stops a thread that waited on mLock from building
     * another instance.
     */
    public static BlueToothUtils getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new BlueToothUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * The proxy request is answered asynchronously, so mBluetoothA2dp is null right after
     * construction and collect has to cope with that.
     */
    private BlueToothUtils() {
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        openBtCheck();
    }
/**************************************** 蓝牙基本属性 *****************************************************************/
    //初始化
    //开启监控
    public void openBtCheck() {
        mBluetoothAdapter.getProfileProxy(Utils.getApp(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                    // A connect asked for before the proxy arrived, such as the reconnect at start.
                    if (mPendingMac != null) {
                        // Clearing the field before calling collect replays the address once, and
                        // with the proxy now set collect takes the connect branch instead of
                        // parking it again.
                        String mac = mPendingMac;
                        mPendingMac = null;
                        collect(mac);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }
        }, BluetoothProfile.A2DP);
    }

    //关闭监控
    public void closeBtCheck() {
        // Releases the A2DP proxy requested by openBtCheck.
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
    }

    //判断蓝牙是否开启
    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //打开蓝牙
    public void openBt(){
        mBluetoothAdapter.enable();
    }

    //关闭蓝牙
    public void closeBt(){
        mBluetoothAdapter.disable();
    }


/**********************************************方法控制***********************************************************************/
    //搜索
    public void searchBt() {
        try {
            // An adapter that is off is switched on through SettingManager first, so discovery may
            // still fail to start below.
            if(mBluetoothAdapter.getState()== BluetoothAdapter.STATE_OFF){
                SettingManager.getInstance().setBluetooth(1);
            }
            // Only one refresh runs per 40 seconds after a discovery started; calls inside that
            // window do nothing. mLastTime starts at 0, so the first call always runs.
            if (System.currentTimeMillis() - this.mLastTime > 40000L) {
                // Bonded devices are listed right away, before discovery has reported anything.
                BluetoothReceiver.mBluetoothList.clear();
                for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                    BtInfo info = new BtInfo(device.getName(), device.getAddress());
                    BluetoothReceiver.mBluetoothList.add(info);
                }
                // Cancelling first makes a discovery already in progress start over.
                mBluetoothAdapter.cancelDiscovery();
                // A discovery that could not start (the adapter still turning on) leaves the window open.
                if (mBluetoothAdapter.startDiscovery()) {
                    // For example, with discovery started at 0 s, a call at 30 s does nothing and
                    // a call at 41 s refreshes the list.
                    this.mLastTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //连接
    public boolean collect(String mac){
        try {

            boolean result = false;
            // Discovery is stopped because it competes with bonding and connecting for the radio.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                Log.d(TAG, "配对蓝牙中。。。" + device.getName());
                // This step only bonds; connecting needs another call once the device is bonded.
                Method creMethod = BluetoothDevice.class.getMethod("createBond");
                creMethod.setAccessible(true);
                result = (boolean) creMethod.invoke(device);
            }else if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                if (device != null) {
                    // If the A2DP proxy has not connected yet, the device is connected once it arrives.
                    if (mBluetoothA2dp == null) {
                        mPendingMac = mac;
                        return false;
                    }
                    Log.d(TAG, "连接蓝牙中。。。" + device.getName());
                    // connect is looked up on the proxy's runtime class and made accessible before
                    // it is invoked.
                    Method connectMethod = mBluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                    connectMethod.setAccessible(true);
                    result = (boolean) connectMethod.invoke(mBluetoothA2dp, device);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached only when an exception was caught above.
        return false;
    }



}
