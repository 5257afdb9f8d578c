/*
 * Startup screen that gets the device ready and then hands off to DeskTopActivity. Below Android
 * 6.0 it does this at once in onCreate; from 6.0 on it may first open the write-settings screen,
 * then asks for every runtime permission in one batch and continues from the result callback.
 * Either way init runs first: it makes the video folder, loads the access-point name and password
 * from a device file into static DseeAppliction fields, then starts the utility, crash and log
 * helpers. Assets2Sd is a separate static helper that copies one bundled asset to a file path.
 */
package com.belnetia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.belnetia.global.Constant;
import com.belnetia.global.CrashHandler;
import com.belnetia.global.DseeAppliction;
import com.belnetia.launcher.DeskTopActivity;
import com.belnetia.util.FileUtils;
import com.belnetia.util.LogCacheUtils;
import com.belnetia.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LauncherActivity extends Activity {
    /**
     * Requested as one batch on Android 6.0 and later; entries that are not runtime permissions
     * are not shown in the prompt.
     */
    private String[] mPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
            Manifest.permission.INSTALL_PACKAGES,
            Manifest.permission.RESTART_PACKAGES,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.VIBRATE,
            Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
            Manifest.permission.SET_TIME_ZONE,
            Manifest.permission.SET_TIME,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
    };
    /**
     * Tag for the permission request, checked again in onRequestPermissionsResult so other
     * callbacks are ignored.
     */
    private int REQUEST_CODE = 1010;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // Before API 23 permissions are granted at install time, so no request is made and startup
        // goes straight on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            init();
            startActivity(new Intent(getApplicationContext(), DeskTopActivity.class));
            finish();
        } else {
            // If write access is missing, the system settings screen opens, but the permission
            // request below is still issued at once without waiting for the user to come back.
            if (!Settings.System.canWrite(this)) {
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
                startActivity(intent);
            }
            ActivityCompat.requestPermissions(this, mPermissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is never read, so init and the desktop launch happen even if every
        // permission was denied.
        if (requestCode == REQUEST_CODE) {
            init();
            startActivity(new Intent(getApplicationContext(), DeskTopActivity.class));
            // Finishing keeps this screen off the back stack, so Back from the desktop does not
            // return here.
            finish();
        }
    }

    private void init() {
        // All steps share one try block, so a failure in one skips every later step.
        try {
            FileUtils.createFolder(Constant.LOAD_VIDEO);
            readWifiConfig();
            Utils.init(this);
            CrashHandler.getsInstance().init(this);
            LogCacheUtils.getInstance().start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the config file by API level: files in /data/local/tmp below 6.0, files in /bootloader
     * otherwise. The second file wins when both exist; for example, if deviceInfo1.txt and
     * deviceInfo2.txt are both present, only deviceInfo2.txt is read.
     */
    private void readWifiConfig() {
        File configFile = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            configFile = new File("/data/local/tmp/deviceInfo.txt");
            if (!FileUtils.isExists(configFile)) {
                configFile = null;
            }
            File newConfigFile = new File("/data/local/tmp/deviceInfo2.txt");
            if (FileUtils.isExists(newConfigFile)) {
                configFile = newConfigFile;
            }
        } else {
            configFile = new File("/bootloader/deviceInfo1.txt");
            if (!FileUtils.isExists(configFile)) {
                configFile = null;
            }
            File newConfigFile = new File("/bootloader/deviceInfo2.txt");
            if (FileUtils.isExists(newConfigFile)) {
                configFile = newConfigFile;
            }
        }
        // With neither file present, AP_NAME and AP_PASS keep whatever values they already had.
        if (configFile != null) {
            String s = FileUtils.readFileToString(configFile, null);
            if (!TextUtils.isEmpty(s)) {
                // Expects "name,password". Line ends are removed, so "Ap1,pw9\r\n" and "Ap1,pw9\n"
                // both give name "Ap1" and password "pw9". Fields after the second are ignored.
                // Without a comma only the name is taken.
                String[] configs = s.replaceAll("[\r\n]", "").split(",");
                DseeAppliction.AP_NAME = configs[0];
                // A single field such as "Ap1" sets the name and leaves AP_PASS at its earlier
                // value.
                if (configs.length > 1) {
                    DseeAppliction.AP_PASS = configs[1];
                }
            }
        }
    }

    /**
     * Copies asset source to the absolute path destination, creating missing parent folders. Any
     * IOException is printed and the method returns normally, so callers cannot tell whether the
     * copy succeeded.
     */
    public static void Assets2Sd(Context context, String source, String destination) {
        try {
            File destFile = new File(destination);
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            // createNewFile does nothing if the file exists; the stream opened next truncates it,
            // so an older copy is fully replaced.
            destFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(destination);
            InputStream inputStream = context.getAssets().open(source);
            byte[] buffer = new byte[1024];
            int length = inputStream.read(buffer);
            // read returns -1 at end of asset, which ends the loop; each pass writes only the
            // bytes just read, at most 1024.
            while (length > 0) {
                fileOutputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
            fileOutputStream.flush();
            // After the flush, sync forces the bytes to storage before the streams close.
            fileOutputStream.getFD().sync();
            inputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
