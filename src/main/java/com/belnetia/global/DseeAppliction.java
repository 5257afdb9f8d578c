/*
 * An Application subclass that, on creation, stores itself as a static context, caches the app
 * version name, and loads the saved DevicesState from shared preferences as JSON. When nothing is
 * stored, it uses a new DevicesState instead. The state lives in a static field, and its file
 * position is reset to 0 on every start.
 */
package com.belnetia.global;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.belnetia.model.DevicesState;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.SPUtils;
import com.belnetia.util.Utils;

public class DseeAppliction extends MultiDexApplication {
    public static String mCurrentPackage = "com.belnetia";
    private final String TAG = "DseeAppliction";
    private static Context mContext;
    public static boolean isConnect;
    public static String DEVICE_IP;
    public static String VERSION_NAME;
    public static String AP_NAME = "BelneTia_60H_launcher";
    public static String AP_PASS = "12345678";

    public static DevicesState mDevicesState;
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        initConfig();
    }

    /**
     * Any exception, such as malformed JSON, is only printed; if it is thrown before mDevicesState
     * is assigned, that field stays null.
     */
    private void initConfig(){
        try {
            VERSION_NAME = Utils.getAppVersionName();
            String jsonData = SPUtils.getInstance(Constant.SP_NAME).getString(Constant.DEVICES_INFO);
            if(!TextUtils.isEmpty(jsonData)){
                mDevicesState = GsonUtil.GsonToBean(jsonData, DevicesState.class);
            }else{
                mDevicesState = new DevicesState();
            }
            mDevicesState.setFilePosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext(){
        return  mContext;
    }
}
