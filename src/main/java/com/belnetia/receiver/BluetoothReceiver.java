/*
 * Tracks Bluetooth events that arrive as broadcasts. Found devices that are not bonded go into the
 * shared scan list through addBt. A newly bonded device is recorded in tempBt and its address is
 * passed to BlueToothUtils.collect. ACL connect and disconnect events set or clear isConnect and
 * mCurrentBt. Adapter state changes and discovery start or finish are only logged. Any exception
 * is caught and printed, so handling of that broadcast stops at the failing step.
 */
package com.belnetia.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belnetia.model.BtInfo;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The static fields keep the scan list and current connection across broadcasts and are shared by
 * every instance. tempBt belongs to one instance and keeps the last device it saw bonded.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothReceiver";
    /**
     * Only addBt writes this list within this class, and it only ever appends, so entries from
     * earlier scans stay in it.
     */
    public static List<BtInfo> mBluetoothList = new ArrayList<>();
    /**
     * One shared object that is changed in place on connect and disconnect, so a holder of this
     * reference sees each update. After a disconnect its name and address are empty strings, not
     * null.
     */
    public static BtInfo mCurrentBt = new BtInfo();
    /**
     * Set to true by an ACL connect and to false by an ACL disconnect; it starts false.
     */
    public static boolean isConnect = false;
    public BtInfo tempBt = new BtInfo();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        try {
            // A switch on a null action throws NullPointerException, which the catch below
            // absorbs, so an intent with no action is ignored.
            switch (intent.getAction()) {
                //发现一个设备
                case BluetoothDevice.ACTION_FOUND:
                    Log.d(TAG, "扫描到了");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only unbonded devices are listed; a device that is already bonded or still
                    // bonding is left out even if a scan finds it.
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        addBt(device);
                    }
                    break;
                //蓝牙状态的改变
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.d(TAG, "蓝牙状态发生改变");
                    // The default of 0 matches none of these cases, so a broadcast without the
                    // extra logs nothing.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_ON:
                            Log.e("TAG", "STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("TAG", "STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("TAG", "TURNING_ON");
                            break;
                    }
                    break;
                //搜索开启
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Log.d(TAG, "搜索开启");
                    break;
                //搜索完成
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.d(TAG, "搜索完成");
                    break;
                //配对状态的改变
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch (bondDevice.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            Log.d(TAG, "取消配对/未配对");
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            Log.d(TAG, "正在配对");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.d(TAG, "配对结束");
                            if (bondDevice != null) {
                                // tempBt is updated before collect is called, so it already names
                                // this device if collect throws.
                                tempBt.setName(bondDevice.getName());
                                tempBt.setAddress(bondDevice.getAddress());

                                BlueToothUtils.getInstance().collect(bondDevice.getAddress());
                                LogUtils.getInstance().infoLog(TAG, "connect bluetooth", "45", "bluetooth connect complete");
                            }
                            break;
                    }
                    break;
                //蓝牙连接
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.d(TAG, "蓝牙连接成功");
                    isConnect = true;
                    // The current device is the one this intent carries.
                    BluetoothDevice connected = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    mCurrentBt.setName(connected.getName());
                    mCurrentBt.setAddress(connected.getAddress());
                    break;
                //蓝牙连接断开
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.d(TAG, "蓝牙连接失败");
                    isConnect = false;
                    // Cleared to empty strings rather than replaced, so holders of mCurrentBt keep
                    // the same object.
                    mCurrentBt.setName("");
                    mCurrentBt.setAddress("");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存列表中添加一个蓝牙设备
     */
    private void addBt(BluetoothDevice device) {
        Log.d(TAG, "搜索到一个蓝牙设备" + device.getName());
        // A device is skipped if it has no name, or if its address or its name matches any listed
        // entry.
        if (TextUtils.isEmpty(device.getName())) {
            return;
        }
        // Example: if the list holds an entry named "Speaker", a new device also named "Speaker"
        // is rejected by the name test, even though its address is new.
        for (BtInfo btt : mBluetoothList) {
            //过滤重复或无名称的蓝牙设备
            if (TextUtils.equals(device.getAddress(), btt.getAddress())
                    || TextUtils.isEmpty(device.getName())
                    || TextUtils.equals(device.getName(), btt.getName())) {
                return;
            }
        }
        Log.d(TAG, "添加一个蓝牙设备" + device.getName());
        BtInfo bluetooth = new BtInfo();
        bluetooth.setAddress(device.getAddress());
        bluetooth.setName(device.getName());
        mBluetoothList.add(bluetooth);
    }
}
