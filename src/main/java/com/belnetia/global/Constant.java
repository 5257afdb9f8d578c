/*
 * Holds the app's shared fixed values: numeric command codes for device, player, shader, timer and
 * remote-key messages, string keys for a shared-preferences store and intents, storage
 * directories, network ports, time intervals and shell argument arrays. Every member is a public
 * static final field, and the only work done here is building the storage paths when the class
 * loads. Several codes repeat one number under different names, so a number received on its own
 * cannot be mapped back to a single constant without knowing which group of codes it belongs to.
 */
package com.belnetia.global;

import android.os.Environment;

import java.io.File;

/**
 * Primitive and literal-string fields are compile-time constants that Java copies into each class
 * using them, so a changed value takes effect only once those classes are rebuilt; the
 * Environment-based paths are not, and are read when this class loads.
 */
public class Constant {

    public static final String RESOLUTION = "1024*1024";
    public static final int MAIN = 1;
    public static final int SECONDARY = 2;
    public static final int VIDEO_COUNT_MAX = 255;

    /**
     * Built once, on first use of the class, from the external storage root at that moment; the
     * trailing separator lets callers append a file name directly, as in LOAD_VIDEO + a video's
     * file name.
     */
    public static final String LOAD_VIDEO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "BELNETIA" + File.separator;
    public static final String IS_ADDED = "isAdded";
    public static final String LOCAL_VIDEO = "localVideo";
    //网络指令
    public static final int UPDATE_BIN_FILE = 0;
    /**
     * 17 is also SET_DEVICES_ANGLE and DEVICE_SPEED, and 18 is also SET_STATION_MODE and
     * REMOTE_CONTROL_SWITCH, so these values are only distinct inside their own group.
     */
    public static final int ADD_LIGHT = 17;//开启房间灯
    public static final int REDUCE_LIGHT = 18;//关闭房间灯

    /**
     * Name of the shared-preferences store; DseeAppliction reads the DEVICES_INFO key from it at
     * startup and parses that value as JSON into DevicesState.
     */
    public static final String SP_NAME = "belneTiaSP";
    public static final String TIMER_ACTION = "android.intent.action.TIMER";
    public static final String TIMER_TYPE = "typeOfTimer";// 定时的类型
    public static final String TIMER_OPEN = "openDeviceTimer";// 开时间
    public static final String TIMER_CLOSE = "closeDeviceTimer";// 关时间

    public static final int BOOT = 1;
    public static final int SHUTDOWN = 2;
    public static final int SWITCH = 1;
    public static final int AP_STATION = 1;
    public static final int DEVICES_MODE = 3;
    public static final int DEVICES_AP = 4;

    public static final String PLAY_LIST = "playList";
    public static final String PLAY_INFO = "playInfo";
    public static final String NOW_ADVERTISING_INFO = "nowAdvertisingInfo";
    public static final String ADS_TODAY_SUCCESS_ID = "todaySuccessAdsId";
    public static final String TOMORROW_ADVERTISING_INFO = "tomorrowAdvertisingInfo";
    public static final String ADS_TOMORROW_SUCCESS_ID = "tomorrowSuccessAdsId";
    public static final String ADVERTISING_PLAY_LIST = "advertisingPlayList";
    public static final String ADVERTISING_TIME = "advertisingTime";
    public static final String ADVERTISING_NEW_TIME = "advertisingNewTime";
    public static final String ADVERTISING_LOCAL_VIDEO = "advertisingLocalVideo";
    public static final String DEFAULT_START_PACKAGE_NAME = "defaultPackageName";
    public static final String DEVICES_INFO = "devicesInfo";
    public static final String USE_LIST_INDEX = "useListIndex";
    public static final String USE_ADVERTISING_LIST_INDEX = "useAdvertisingListIndex";
    public static final String IS_OPEN_ADVERTISING = "isOpenAdvertising";
    /**
     * Three sibling directories under the same storage root, each ending in a separator and
     * resolved when the class loads, so they keep pointing at the root seen then.
     */
    public static final String ADVERTISING_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Advertising" + File.separator;
    public static final String ADVERTISING_TOMORROW_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AdvertisingTomorrow" + File.separator;
    public static final String ADVERTISING_TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AdvertisingTemp" + File.separator;
    /**
     * WebSocket 端口
     */
    public static final int WEB_SOCKET_PORT = 8008;
    /**
     * 转发端口
     */
    public static final int INSTRUCTION_PORT = 8000;
    /**
     * 文件发送端口
     */
    public static final int FILE_PORT = 8002;
    /**
     * RTSP 数据传输端口
     */
    public static final int RTSP_PORT = 8004;

    //SHADER config的key
    public static final int SHADER_RADIUS = 8;
    public static final int SHADER_SPREAD = 9;
    public static final int SHADER_CONFIG = 46;
    public static final int SWITCH_BLUETOOTH = 22;
    public static final int MASK_SPREAD = 37;
    public static final int ADJUST_LUMINANCE = 3;
    public static final int MODE1_SHADER_RADIUS = 36;
    public static final int SHADER1_ANGLE = 38;
    /**
     * Per-shader angle and distance codes come in adjacent pairs: shader n uses 36 + 2n for its
     * angle and 37 + 2n for its distance, so shader 3 gets 42 and 43, and SHADER_CONFIG at 46
     * follows the last pair.
     */
    public static final int SHADER1_DISTANCE = 39;
    public static final int SHADER2_ANGLE = 40;
    public static final int SHADER2_DISTANCE = 41;
    public static final int SHADER3_ANGLE = 42;
    public static final int SHADER3_DISTANCE = 43;
    public static final int SHADER4_ANGLE = 44;
    public static final int SHADER4_DISTANCE = 45;
    public static final int SHADER_MODE = 34;
    public static final int DELETE_ALL = 5;
    public static final int DELETE_FILE = 4;
    /**
     * PAUSE_RESUME and RESUME_PLAY are both 7 while PAUSE_PLAY is 6, so a received 7 does not say
     * which of the two names was used.
     */
    public static final int PAUSE_RESUME = 7;
    public static final int RESUME_PLAY = 7;
    public static final int PAUSE_PLAY = 6;
    public static final int SET_STATION_MODE = 18;
    public static final int GET_DEVICES_IP = 19;
    public static final int SET_DEVICES_VOLUME = 20;
    public static final int SWITCH_BREATH = 21;
    public static final int MODIFY_SOCKET_PWD = 65;
    public static final int RESET_SOCKET_PWD = 66;
    public static final int SET_DEVICES_ANGLE = 17;
    public static final int RESET_SOCKET_PASSWORD = 20;

    //settype
    public static final int SHADER_TEST_MODE = 35;
    public static final int UNINSTALL_APP = 71;
    public static final int DESKTOP_SWITCH = 69;
    public static final int SET_AP_MODE = 24;
    public static final int TESTMODE = 28;

    //action
    public static final int DEVICE_SPEED = 17;

    //playfile Type
    public static final int SETTING_WIFI_DEBUG = 69;

    //playfile
    public static final int PLAYFIRST = 5;
    public static final int PLAYUNION = 6;
    /**
     * The commands are in order: the adb TCP port property is set first, so the daemon listens on
     * that port when it starts; the closing pair sets the port to -1 before stopping the daemon.
     */
    public static final String[] OPEN_WIFI_DEBUG = {"setprop service.adb.tcp.port 5555","start adbd"};
    public static final String[] CLOSE_WIFI_DEBUG = {"setprop service.adb.tcp.port -1","stop adbd"};

    //playfile
    public static final int DEFAULT_START = 72;

    /**
     * 遥控器开关
     */
    public static final int REMOTE_CONTROL_SWITCH = 18;

    /**
     * 定时开
     */
    public static final int OPEN_TIMING_FUNCTION = 13;

    /**
     * 定时关
     */
    public static final int CLOSE_TIMING_FUNCTION = 14;

    /**
     * 删除定时配置文件
     */
    public static final int DELETE_CONFIG = 15;

    /**
     * 读取设备文件列表
     */
    public static final int READ_DEVICES_FILE_LIST = 11;

    /**
     * 读取配置文件
     */
    public static final int READ_DEVICES_INFO = 16;

    /**
     * READ_DEVICE_STATE (16) and READ_DEVICES_STATE (10) differ by one letter but carry different
     * values; this one equals READ_DEVICES_INFO.
     */
    public static final int READ_DEVICE_STATE = 16;

    /**
     * 电动启动
     */
    public static final int ELECTRICITY_START = 23;

    /**
     * 设备信息文件路径
     */
    public static final String CONFIG_PATH = "/data/local/tmp/deviceInfo.txt";

    /**
     * 设备信息文件路径
     */
    public static final String CONFIG_PATH_Android6 = "/bootloader/deviceInfo1.txt";

    /**
     * Four absolute paths, two under /data/local/tmp and two under /bootloader; each location has
     * a deviceInfo file name with a number suffix or without one.
     */
    public static final String CONFIG_PATH_Android6_NEW = "/bootloader/deviceInfo2.txt";

    public static final String CONFIG_PATH_NEW = "/data/local/tmp/deviceInfo2.txt";

    /**
     * 播放指定文件
     */
    public static final int PLAY_SPECIFIED_FILE = 8;

    /**
     * 播放器控制
     */
    public static final int PLAYER_CONTROL = 5;

    /**
     * 播放器单机模式
     */
    public static final int PLAYER_SINGLE = 6;
    /**
     * START to RESUME run 1 to 4 and overlap MAIN, BOOT, SWITCH, NEXT and REPEAT_COUNT, so the
     * same number means different things in different groups.
     */
    public static final int START = 1;
    public static final int STOP = 2;
    public static final int PAUSE = 3;
    public static final int RESUME = 4;

    /**
     * 连续播放
     */
    public static final int REPEAT_COUNT = 1;

    //列表播放相关
    public static final int NEXT = 1;
    public static final int PREVIOUS = 2;
    public static final int PLAYER_SLAVE = 7;

    public static final int READ_DEVICES_STATE = 10;

    /**
     * 默认列表文件
     */
    public static final String DEFAULT_LIST_NAME = "playlist.txt";

    /**
     * 使用播放列表
     */
    public static final int USE_PLAY_LIST = 53;

    /**
     * 删除列表
     */
    public static final int DELETE_PLAY_LIST = 52;

    /**
     * 收藏蓝牙信号
     */
    public static final int COLLECT_BLUETOOTH = 48;

    /**
     * 设备开机上报信息标志
     */
    public static final int DEVICE_REBOOT = 51;

    /**
     * 读取基础版本
     */
    public static final int READ_BASE_VERSION = 255;

    /**
     * 获取蓝牙列表
     */
    public static final int READ_BLUETOOTH_LIST = 47;

    /**
     * 设置服务器类型
     */
    public static final int SET_SERVER_TYPE = 49;

    /**
     * 写入遥控器和紧急刹车的key
     */
    public static final int SET_SWITCH_TYPE = 54;

    /**
     * 写入设备速度
     */
    public static final int SET_DEVICE_SPEED = 55;

    /**
     * 控制是否禁用遥控器
     */
    public static final int SET_REMOTE_CONTROL_SWITCH = 56;

    /**
     * 紧急刹车开关
     */
    public static final int SET_MOTOR_EMERGENCY_SWITCH = 57;

    /**
     * 19 is also GET_DEVICES_IP, and it differs from SET_MOTOR_EMERGENCY_SWITCH (57) despite the
     * similar name.
     */
    public static final int MOTOR_EMERGENCY_SWITCH = 19;

    /**
     * 亮度调节
     */
    public static final int BRIGHTNESS = 2;

    /**
     * R1
     */
    public static final int REDGAIN = 25;

    /**
     * G1
     */
    public static final int GREENGAIN = 26;

    /**
     * B1
     */
    public static final int BLUENGAIN = 27;

    /**
     * R0
     */
    public static final int REDLIGHT = 29;

    /**
     * G0
     */
    public static final int GREENLIGHT = 30;

    /**
     * B0
     */
    public static final int BLUELIGHT = 31;

    /**
     * 镜头水平
     */
    public static final int MOVEHOR = 32;

    /**
     * 镜头垂直
     */
    public static final int MOVEVER = 33;

    /**
     * 隐藏不同模式下的黑色遮罩
     */
    public static final int HIDE_BLACK = 101;

    /**
     * 显示黑色遮罩
     */
    public static final int SHOW_BLACK = 102;

    public static final int UPDATE_POF_FILE = 2;

    /**
     * 读取设备当前播放序号
     */
    public static final int READ_DEVICES_PLAY_NO = 12;
    public static final int SET_WORK_MODE = 9;

    //遥控器控制
    public static final int KEY_UP = 81;
    /**
     * The remote-key codes are consecutive from KEY_UP at 81 to KEY_CONFIRM at 86; KEY_CODE sits
     * apart at 70.
     */
    public static final int KEY_DOWN = 82;
    public static final int KEY_LEFT = 83;
    public static final int KEY_RIGHT = 84;
    public static final int KEY_BACK = 85;
    public static final int KEY_CONFIRM = 86;
    public static final int KEY_CODE = 70;

    /**
     * The product is worked out in int arithmetic and then widened to long; 24*60*60*1000 =
     * 86,400,000 fits in an int, as do the other products below, for example one hour = 3,600,000.
     */
    public static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
    public static final long DETECTING_NETWORK_INTERVAL = 30 * 1000;
    /**
     * Ten checks 30,000 ms apart span 300,000 ms, the same length as RECONNECT_NETWORK_INTERVAL.
     */
    public static final long DETECTING_NETWORK_COUNT = 10;
    public static final long RECONNECT_NETWORK_INTERVAL = 5 * 60 * 1000;
    public static final long HEARTBEAT_MILLISECONDS = 1 * 60 * 60 * 1000;
    /**
     * Three regional variants of one endpoint that differ only in host; each ends in '?', so query
     * parameters can be appended with no extra separator.
     */
    public static final String LOG_SINGAPORE_PATH = "https://api-sg.holovendor.example/manage-platform/rest/v3/log/token?";
    public static final String LOG_EUROPE_PATH = "https://api-eu.holovendor.example/manage-platform/rest/v3/log/token?";
    public static final String LOG_CHINA_PATH = "https://api.holovendor.example/manage-platform/rest/v3/log/token?";

    /**
     * 重启设备
     */
    public static final String[] REBOOT_PHONE = {"-c", "reboot "};

}
