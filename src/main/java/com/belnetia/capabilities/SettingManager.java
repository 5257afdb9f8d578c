/*
 * Applies device settings coming from elsewhere in the app to the SPI display hardware, the serial
 * motor controller, video playback, Wi-Fi, Bluetooth, timers and MQTT, and stores the result in
 * the shared DseeAppliction.mDevicesState. At start-up, initSpiPort replays the saved display
 * values onto the hardware. setNetState then chooses between hotspot (AP) and station mode.
 * initNetService finishes station bring-up once the saved network is joined, and apToSta and
 * staToAp switch between the two modes at run time. The modifySocketPassword and
 * resetSocketPassword pair keep the hotspot password in a second device-info file next to a base
 * file that is never rewritten.
 */
package com.belnetia.capabilities;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belnetia.capabilities.mqtt.MQTTManager;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.spi.SpiPortManager;
import com.belnetia.capabilities.ssdp.SSDPManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.BlueToothUtils;
import com.belnetia.util.FileUtils;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.LogUtils;
import com.belnetia.util.SPUtils;
import com.belnetia.util.Utils;
import com.belnetia.util.VolumeUtils;
import com.belnetia.util.WifiUtils;

import java.io.File;

/**
 * Keeps no device state of its own. Most setters follow one order: send the value to the hardware,
 * copy it into DseeAppliction.mDevicesState, then save the whole state as JSON under "devicesInfo"
 * in "belneTiaSP".
 */
public class SettingManager {
    private static final String TAG = "SettingManager";

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static SettingManager mInstance;
    private static boolean isSerialInit = false;

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new SettingManager();
        }
        return mInstance;
    }

    /**
     * Runs in two phases. First it reads the FPGA status, and only when that status equals 0x41
     * does it read two version bytes and save them. Then it pushes the saved brightness, angle,
     * breath and offsets back to the SPI side, and calls configure_shader after all of them.
     */
    public void initSpiPort() {
        int fpgaStatus = SpiPortManager.getInstance().readFpgaStatus();
        if (fpgaStatus == 0x41) {
            byte[] fpgaVersion = new byte[2];
            SpiPortManager.getInstance().readFpgaVersion(fpgaVersion);
            DseeAppliction.mDevicesState.setFpgaVersion1(fpgaVersion[0]);
            DseeAppliction.mDevicesState.setFpgaVersion2(fpgaVersion[1]);
            SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
        }

        SpiPortManager.getInstance().setLighten(DseeAppliction.mDevicesState.getBrightness());
        SpiPortManager.getInstance().setAngle(DseeAppliction.mDevicesState.getAngle());
        // Breath is normalised to 0 or 1 here, so any stored value other than 1 (for example 2) is
        // sent as 0.
        if (DseeAppliction.mDevicesState.getBreath() == 1) {
            SpiPortManager.getInstance().setBreath(1);
        } else {
            SpiPortManager.getInstance().setBreath(0);
        }
        SpiPortManager.getInstance().moveHorizontal(DseeAppliction.mDevicesState.getHorOffset());
        SpiPortManager.getInstance().moveVertical(DseeAppliction.mDevicesState.getVerOffset());
        SpiPortManager.getInstance().configure_shader();
    }

    /**
     * Sets isRun in memory but does not save it. updateDeviceState saves isRun but touches no
     * hardware. Action 1 starts the motor, blocks the calling thread for 500 ms, then resumes
     * playback at the saved file position. Any other action stops the motor and pauses the video.
     */
    public void switchDevice(int action) {
        DseeAppliction.mDevicesState.setIsRun(action);
        if (action == 1) {
            SerialPortManager.getInstance().startMotor();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The saved position is cast to int before it is passed to play.
            VideoManager.getInstance().play((int) DseeAppliction.mDevicesState.getFilePosition());
        } else {
            SerialPortManager.getInstance().stopMotor();
            VideoManager.getInstance().pause();
        }
    }

    /**
     * Unlike most setters here, this one and setStaFlag pass a third argument, true, to
     * SPUtils.put.
     */
    public void setStopFlag(int action) {
        DseeAppliction.mDevicesState.setStopFlag(action);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState), true);
    }

    /**
     * staToAp writes 0 here when it is entered from station mode and 1 otherwise. setNetState only
     * opens the hotspot when this value is 0.
     */
    public void setStaFlag(int staFlag) {
        DseeAppliction.mDevicesState.setStaFlag(staFlag);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState), true);
    }

    /**
     * The hotspot is opened only when apMode is true and staFlag is 0. Every other combination
     * takes the station path. For example, apMode true with staFlag 1 still goes to the station
     * path and tries to join the saved network.
     */
    public void setNetState() {
        if (DseeAppliction.mDevicesState.isApMode() && DseeAppliction.mDevicesState.getStaFlag() == 0) {
            Log.d(TAG, "current is ap mode, open hotspot");
            WifiUtils.getInstance().openHotspot();
            SerialPortManager.getInstance().isApMode();
        } else {
            Log.d(TAG, "current is sta mode, initNetService");
            String wifiSSID = WifiUtils.getInstance().getWifiName();
            // A false result means the current SSID is not the saved one, so a new connection
            // attempt starts.
            if (!initNetService(wifiSSID)) {
                Log.d(TAG, "current not connect wifi, start connect");
                connectWifi();
            }
        }
    }

    /**
     * Returns true at once if isConnect is already set, which keeps the services below from being
     * started twice. Otherwise it returns true only when Wi-Fi is enabled and the current SSID
     * equals the saved WIFI_NAME.
     */
    public boolean initNetService(String wifiSSID) {
        if (DseeAppliction.isConnect) {
            Log.d(TAG, "initNetService already connect");
            return true;
        }
        // Drops the first and last characters, so "\"Home\"" becomes "Home". Input shorter than
        // two characters makes substring throw.
        String curSsid = wifiSSID.substring(1, wifiSSID.length() - 1);
        String sharedPreferencesSsid = DseeAppliction.mDevicesState.getWIFI_NAME();
        Log.d(TAG, "current wifi = " + curSsid);
        Log.d(TAG, "need connect wifi = " + sharedPreferencesSsid);
        if (WifiUtils.getInstance().isWifiEnabled() && curSsid.equals(sharedPreferencesSsid)) {
            Log.i(TAG, "connect wifi success");
            // isConnect is set before the timers are closed and the services started, so any later
            // call returns at the first check.
            DseeAppliction.isConnect = true;
            TimerManager.getInstance().closeWifiConnect6Timer();
            TimerManager.getInstance().closeReConnect();
            LogUtils.getInstance().init();
            SerialPortManager.getInstance().isStaMode();
            SSDPManager.getInstance().open();
            MQTTManager.getInstance().connect();
            return true;
        }
        return false;
    }

    /**
     * The times and the openTimer flag are stored so that setShader can re-arm or close the timer
     * from saved state later.
     */
    public void openTimer(String startTime, String stopTime) {
        TimerManager.getInstance().openTimer(startTime, stopTime);
        DseeAppliction.mDevicesState.setBootTime(startTime);
        DseeAppliction.mDevicesState.setShutDownTime(stopTime);
        DseeAppliction.mDevicesState.setOpenTimer(1);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void closeTimer() {
        TimerManager.getInstance().closeTimer();
        DseeAppliction.mDevicesState.setOpenTimer(0);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setBreath(int action) {
        SpiPortManager.getInstance().setBreath(action);
        DseeAppliction.mDevicesState.setBreath(action);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Any action other than 1 closes Bluetooth and stores 0.
     */
    public void setBluetooth(int action) {
        if (action == 1) {
            BlueToothUtils.getInstance().openBt();
            DseeAppliction.mDevicesState.setBluetooth(1);
        } else {
            BlueToothUtils.getInstance().closeBt();
            DseeAppliction.mDevicesState.setBluetooth(0);
        }
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Only records the motor flag and saves it. No serial command is sent from here.
     */
    public void setElectricity(int action) {
        DseeAppliction.mDevicesState.setStartMotor(action);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setLighten(int value) {
        SpiPortManager.getInstance().setLighten(value);
        DseeAppliction.mDevicesState.setBrightness(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * The brightness stored is the value returned by the SPI manager, so the saved state follows
     * whatever level the SPI side reached. The same applies in reduceLighten.
     */
    public void addLighten() {
        int addLighten = SpiPortManager.getInstance().addLighten();
        DseeAppliction.mDevicesState.setBrightness(addLighten);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void reduceLighten() {
        int reduceLighten = SpiPortManager.getInstance().reduceLighten();
        DseeAppliction.mDevicesState.setBrightness(reduceLighten);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setVolume(int value) {
        VolumeUtils.setVolumeValue(value);
        DseeAppliction.mDevicesState.setVolume(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setAngle(int value) {
        SpiPortManager.getInstance().setAngle(value);
        DseeAppliction.mDevicesState.setAngle(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Acts only on a change from slave to main mode, and checks the play status before the flag is
     * flipped and saved. A repeated call does nothing.
     */
    public void setMainMode() {
        if (!DseeAppliction.mDevicesState.isMainMode()) {
            VideoManager.getInstance().checkPlayStatus();
            DseeAppliction.mDevicesState.setMainMode(true);
            SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
        }
    }

    /**
     * Acts only on a change from main to slave mode. Nothing else is stopped or notified.
     */
    public void setSlaveMode() {
        if (DseeAppliction.mDevicesState.isMainMode()) {
            DseeAppliction.mDevicesState.setMainMode(false);
            SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
        }

    }

    /**
     * Counterpart of switchDevice that saves isRun without starting or stopping the motor or the
     * video.
     */
    public void updateDeviceState(int action) {
        DseeAppliction.mDevicesState.setIsRun(action);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Splits the app version name on a literal dot. For example, "2.5.1" gives core versions 2 and
     * 5, and the third part is ignored. A name with fewer than two parts throws
     * ArrayIndexOutOfBoundsException, and a part that is not a number throws
     * NumberFormatException.
     */
    public void updateCoreVersion(Context context) {
        String versionName = Utils.getAppVersionName();
        String[] split = versionName.split("\\.");
        DseeAppliction.mDevicesState.setCoreVersion1(Integer.valueOf(split[0]));
        DseeAppliction.mDevicesState.setCoreVersion2(Integer.valueOf(split[1]));
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * The credentials are set in memory first, so the save inside setApMode(false) persists them
     * together with the mode change. Only then does connectWifi start joining the network.
     */
    public void apToSta(String wifiName, String wifiPass) {
        DseeAppliction.mDevicesState.setWIFI_NAME(wifiName);
        DseeAppliction.mDevicesState.setWIFI_PASS(wifiPass);
        setApMode(false);
        connectWifi();
    }

    /**
     * Reads a separate boolean key, "isOpenAdvertising", rather than the devicesInfo JSON. When
     * that flag is set, it blocks the caller for 5 seconds before switching video into advertising
     * mode.
     */
    public void initAds() {
        boolean isOpenAdvert = SPUtils.getInstance("belneTiaSP").getBoolean("isOpenAdvertising", false);
        if (isOpenAdvert) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "first open ad");
            VideoManager.getInstance().setAdvertisingMode(true);
        }
    }

    /**
     * Tells the serial side a station connection is in progress and closes the hotspot. If Wi-Fi
     * is already on, it starts the connect timer. If Wi-Fi is off, it only switches Wi-Fi on, and
     * no timer is started from here.
     */
    public void connectWifi() {
        SerialPortManager.getInstance().staConnecting();
        WifiUtils.getInstance().closeHotspot();
        if (WifiUtils.getInstance().isWifiEnabled()) {
            TimerManager.getInstance().openWifiConnect6Timer();
        } else {
            WifiUtils.getInstance().openWifi();
        }
    }

    public void staToAp(boolean isFromSta) {
        // apMode is set in memory only. The setStaFlag call below saves the whole state, so both
        // values are persisted together.
        DseeAppliction.mDevicesState.setApMode(true);
        if (isFromSta) {
            SettingManager.getInstance().setStaFlag(0);
        } else {
            SettingManager.getInstance().setStaFlag(1);
        }
        // Stops the station-side services (SSDP, MQTT and both reconnect timers) before the serial
        // side is told about AP mode and the hotspot is opened. LogUtils is torn down last.
        SSDPManager.getInstance().close();
        MQTTManager.getInstance().disconnect();
        TimerManager.getInstance().closeWifiConnect6Timer();
        TimerManager.getInstance().closeReConnect();
        SerialPortManager.getInstance().isApMode();
        WifiUtils.getInstance().openHotspot();
        LogUtils.getInstance().destroy();
    }

    public void setApMode(boolean apMode) {
        DseeAppliction.mDevicesState.setApMode(apMode);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * The interval grows in 500 ms steps: action 0 gives 500 ms and action 3 gives 2000 ms. Only
     * the action index is saved, not the computed interval.
     */
    public void setSwitchInterval(int action) {
        VideoManager.mIntervalTime = (action + 1) * 500;
        DseeAppliction.mDevicesState.setSwitchType(action);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * The byte cast keeps only the low 8 bits, so 300 is sent as 44, while the saved state keeps
     * 300. The same cast applies to the next two setters.
     */
    public void setDeviceSpeed(int speed) {
        SerialPortManager.getInstance().setDeviceSpeed((byte) speed);
        DseeAppliction.mDevicesState.setDeviceSpeed(speed);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setRemoteControlSwitch(int remoteControl) {
        SerialPortManager.getInstance().setRemoteControlSwitch((byte) remoteControl);
        DseeAppliction.mDevicesState.setRemoteControlSwitch(remoteControl);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void setMotorEmergencySwitch(int motorEmergencySwitch) {
        SerialPortManager.getInstance().setMotorEmergencySwitch((byte) motorEmergencySwitch);
        DseeAppliction.mDevicesState.setMotorEmergency(motorEmergencySwitch);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Record-only counterparts of the three serial setters above. They save the value without
     * sending anything to the serial port.
     */
    public void updateDeviceSpeed(int speed) {
        DseeAppliction.mDevicesState.setDeviceSpeed(speed);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void updateRemoteControlSwitch(int remoteControl) {
        DseeAppliction.mDevicesState.setRemoteControlSwitch(remoteControl);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void updateMotorEmergencySwitch(int motorEmergencySwitch) {
        DseeAppliction.mDevicesState.setMotorEmergency(motorEmergencySwitch);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Saves the current state first, then replays onto the hardware only the groups whose flag is
     * exactly 1. Each group reads its values from mDevicesState, so those values must already be
     * set before this call.
     */
    public void setShader(int isSetLight, int isSetAngle, int isSetTimer, int isSetVolume, int isSetBreath, int isOpenBt, int isSetHorOffset, int isSetVerOffset, int isConfigShader, int isShaderTest, String strSetDate) {
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
        if (1 == isSetLight) {
            SpiPortManager.getInstance().setLighten(DseeAppliction.mDevicesState.getBrightness());
            // In main mode, brightness is also forwarded over serial as a byte, so devices in
            // slave mode follow the same level.
            if (DseeAppliction.mDevicesState.isMainMode()) {
                //改变亮度 从设备也要改变
                SerialPortManager.getInstance().slaveLight((byte) DseeAppliction.mDevicesState.getBrightness());
            }
        }
        if (1 == isSetAngle) {
            SpiPortManager.getInstance().setAngle(DseeAppliction.mDevicesState.getAngle());
        }
        if (1 == isSetTimer) {
            if (1 == DseeAppliction.mDevicesState.getOpenTimer()) {
                TimerManager.getInstance().openTimer(DseeAppliction.mDevicesState.getBootTime(), DseeAppliction.mDevicesState.getShutDownTime());
            } else {
                TimerManager.getInstance().closeTimer();
            }
        }
        if (1 == isSetVolume) {
            VolumeUtils.setVolumeValue(DseeAppliction.mDevicesState.getVolume());
        }
        if (1 == isSetBreath) {
            SpiPortManager.getInstance().setBreath(DseeAppliction.mDevicesState.getBreath());
        }
        // Bluetooth is not gated by a flag like the other groups. Any isOpenBt value other than 1
        // turns it off.
        if (isOpenBt == 1) {
            BlueToothUtils.getInstance().openBt();
        } else {
            BlueToothUtils.getInstance().closeBt();
        }
        if (1 == isSetHorOffset) {
            SpiPortManager.getInstance().moveHorizontal(DseeAppliction.mDevicesState.getHorOffset());
        }
        if (1 == isSetVerOffset) {
            SpiPortManager.getInstance().moveVertical(DseeAppliction.mDevicesState.getVerOffset());
        }
        // configure_shader runs once even when both flags are 1.
        if (1 == isConfigShader || 1 == isShaderTest) {
            SpiPortManager.getInstance().configure_shader();
        }
    }

    /**
     * These colour gain, test-mode and single-colour calls go straight to SPI and are not saved,
     * so initSpiPort does not restore them at the next start-up.
     */
    public void setRedGain(int value) {
        SpiPortManager.getInstance().setRedGain(value);
    }

    public void setGreenGain(int value) {
        SpiPortManager.getInstance().setGreenGain(value);
    }

    public void setBlueGain(int value) {
        SpiPortManager.getInstance().setBlueGain(value);
    }

    public void setTestMode(int mode) {
        SpiPortManager.getInstance().setTestMode(mode);
    }

    public void setRedLight(int mode) {
        SpiPortManager.getInstance().setRedLight(mode);
    }

    public void setGreenLight(int mode) {
        SpiPortManager.getInstance().setGreenLight(mode);
    }

    public void setBlueLight(int mode) {
        SpiPortManager.getInstance().setBlueLight(mode);
    }

    /**
     * The offset is saved, so initSpiPort and setShader can replay it later. The same holds for
     * moveVertical.
     */
    public void moveHorizontal(int value) {
        SpiPortManager.getInstance().moveHorizontal(value);
        DseeAppliction.mDevicesState.setHorOffset(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void moveVertical(int value) {
        SpiPortManager.getInstance().moveVertical(value);
        DseeAppliction.mDevicesState.setVerOffset(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * MQTT is switched to the new server before the choice is saved.
     */
    public void setServerType(int value) {
        MQTTManager.getInstance().switchServer(value);
        DseeAppliction.mDevicesState.setServerType(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Differs from the other shader setters: there is no dedicated SPI call for the mode, and the
     * state is saved before configure_shader is invoked.
     */
    public void shaderMode(int mode) {
        DseeAppliction.mDevicesState.setMode(mode);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
        SpiPortManager.getInstance().configure_shader();
    }

    /**
     * Each shader setter from here down sends the value to SPI first, then stores it in its own
     * field and saves. Zones 1 to 4 each have an angle setter and a distance setter.
     */
    public void shaderTest(int value) {
        SpiPortManager.getInstance().shaderTest(value);
        DseeAppliction.mDevicesState.setTestmode(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderRadius(int value) {
        SpiPortManager.getInstance().shaderRadius(value);
        DseeAppliction.mDevicesState.setRadius(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderSpread(int value) {
        SpiPortManager.getInstance().shaderSpread(value);
        DseeAppliction.mDevicesState.setSpreadvalue(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone1_angle(int value) {
        SpiPortManager.getInstance().shaderZone1_angle(value);
        DseeAppliction.mDevicesState.setZone1_angle(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone1_distance(int value) {
        SpiPortManager.getInstance().shaderZone1_distance(value);
        DseeAppliction.mDevicesState.setZone1_distance(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone2_angle(int value) {
        SpiPortManager.getInstance().shaderZone2_angle(value);
        DseeAppliction.mDevicesState.setZone2_angle(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone2_distance(int value) {
        SpiPortManager.getInstance().shaderZone2_distance(value);
        DseeAppliction.mDevicesState.setZone2_distance(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone3_angle(int value) {
        SpiPortManager.getInstance().shaderZone3_angle(value);
        DseeAppliction.mDevicesState.setZone3_angle(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone3_distance(int value) {
        SpiPortManager.getInstance().shaderZone3_distance(value);
        DseeAppliction.mDevicesState.setZone3_distance(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone4_angle(int value) {
        SpiPortManager.getInstance().shaderZone4_angle(value);
        DseeAppliction.mDevicesState.setZone4_angle(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    public void shaderZone4_distance(int value) {
        SpiPortManager.getInstance().shaderZone4_distance(value);
        DseeAppliction.mDevicesState.setZone4_distance(value);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Record-only: both version parts are stored and saved without any hardware call.
     */
    public void updateBasicVersion(int basicVersion1, int basicVersion2) {
        DseeAppliction.mDevicesState.setBasicVersion1(basicVersion1);
        DseeAppliction.mDevicesState.setBasicVersion2(basicVersion2);
        SPUtils.getInstance("belneTiaSP").put("devicesInfo", GsonUtil.GsonString(DseeAppliction.mDevicesState));
    }

    /**
     * Picks one pair of file paths for API levels below M and another pair for M and above. The
     * second file is first created as a copy of the base file, and the method stops with nothing
     * changed if the copy fails. The base file is only read, never rewritten.
     */
    public void modifySocketPassword(String newAPPass) {
        boolean isCopySuccess;
        Log.d(TAG, "收到的密码");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isCopySuccess = FileUtils.copyFile("/data/local/tmp/deviceInfo.txt", "/data/local/tmp/deviceInfo2.txt");
        } else {
            isCopySuccess = FileUtils.copyFile("/bootloader/deviceInfo1.txt", "/bootloader/deviceInfo2.txt");
        }

        if (!isCopySuccess) {
            return;
        }
        Log.d(TAG, "复制结果；" + isCopySuccess);

        String deviceInfo = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deviceInfo = FileUtils.readFileToString(new File("/data/local/tmp/deviceInfo.txt"));

        } else {
            deviceInfo = FileUtils.readFileToString(new File("/bootloader/deviceInfo1.txt"));
        }
        Log.d(TAG, "旧密码本");

        // keep the first field of the device info and replace the password field
        String[] fields = deviceInfo.split(",");
        // Only the first comma field of the base file survives. For example, "Dev01,oldpass"
        // becomes "Dev01,newpass". Any fields after the second are dropped.
        String newDeviceInfo = fields[0] + "," + newAPPass;
        Log.d(TAG, "新密码本");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            FileUtils.writeTxtToFile(newDeviceInfo, "/data/local/tmp/deviceInfo2.txt");
        } else {
            FileUtils.writeTxtToFile(newDeviceInfo, "/bootloader/deviceInfo2.txt");
        }
        // The in-memory password changes only after the file write, so a failed copy leaves
        // AP_PASS untouched.
        DseeAppliction.AP_PASS = newAPPass;
    }

    /**
     * Deletes the second device-info file, then takes the password from the base file.
     */
    public void resetSocketPassword() {
        String deviceInfo1 = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            FileUtils.deleteFile("/data/local/tmp/deviceInfo2.txt");
            deviceInfo1 = FileUtils.readFileToString(new File("/data/local/tmp/deviceInfo.txt"));
        } else {
            FileUtils.deleteFile("/bootloader/deviceInfo2.txt");
            deviceInfo1 = FileUtils.readFileToString(new File("/bootloader/deviceInfo1.txt"));
        }
        // Carriage returns and line feeds are stripped before splitting, so "Dev01,abc\n" yields
        // "abc". A base file with no comma makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = deviceInfo1.replaceAll("[\r\n]", "").split(",");
        String defaultPass = split[1];
        DseeAppliction.AP_PASS = defaultPass;
    }
}
