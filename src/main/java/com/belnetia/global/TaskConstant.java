/*
 * Numeric task-type codes, one public static final int per kind of task. One run covers 1 to 14
 * for download, start and end, list, timing, software update, shader, playback and removal tasks.
 * A second set spans 16 to 31 with gaps, mostly for device settings such as Wi-Fi mode, master or
 * slave, Bluetooth, ads, speed and restart.
 */
package com.belnetia.global;

/**
 * Several values overlap numbers in Constant, such as 20 and 21 (DELETE_PLAY_LIST and
 * USE_PLAY_LIST there are 52 and 53), so a task code cannot be told apart from a Constant code by
 * value alone.
 */
public class TaskConstant {

    /**
     * 设备重启
     */
    public static final int DEVICES_RESTART = 31;

    /**
     * 速度调节
     */
    public static final int SET_MOTOR_SPEED = 25;

    /**
     * 素材循环间隔
     */
    public static final int SET_MATERIAL_INTERVAL = 24;

    /**
     * 广告开关
     */
    public static final int OPEN_AD_SWITCH = 23;

    /**
     * 读取当前使用的播放列表索引
     */
    public static final int READ_USE_LIST_INDEX = 19;

    /**
     * 设置WIFI模式
     */
    public static final int SWITCH_AP_MODE = 16;

    /**
     * 设置主从模式
     */
    public static final int SWITCH_MASTER_OR_SLAVE = 17;

    /**
     * 蓝牙连接
     */
    public static final int SET_BT_CONNECT = 30;

    /**
     * 蓝牙列表
     */
    public static final int READ_CURRENT_BT_LIST = 29;


    /**
     * 下载任务
     */
    public static final int DownloadTask = 1;

    /**
     * 开始任务
     */
    public static final int BeginTask = 2;

    /**
     * 结束任务
     */
    public static final int EndTask = 3;

    /**
     * UpdateListTask
     */
    public static final int UpdateListTask = 4;


    /**
     * TimingTask
     */
    public static final int TimingTask = 5;

    /**
     * EmptyListTask
     */
    public static final int EmptyListTask = 6;

    /**
     * 软件更新
     */
    public static final int SoftwareUpdateTask = 7;
    /**
     * 查询取消定时
     */
    public static final int CancelTimingTask = 8;

    /**
     * 提交播放列表
     */
    public static final int UploadListTask = 9;

    /**
     * 提交ShaderConfig
     */
    public static final int UploadShaderTask = 10;

    /**
     * SetShaderTask
     */
    public static final int SetShaderTask = 11;

    /**
     * 播放视频
     */
    public static final int PlayVideoTask = 12;

    /**
     * 暂停
     */
    public static final int PauseTask = 13;

    /**
     * 删除素材
     */
    public static final int RemoveTask = 14;

    /**
     * 删除列表
     */
    public static final int DELETE_PLAY_LIST = 20;

    /**
     * 使用播放列表
     */
    public static final int USE_PLAY_LIST = 21;

    /**
     * 设置遥控器开关
     */
    public static final int SET_REMOTE_CONTROL_SWITCH = 26;

    /**
     * 设置安全刹车
     */
    public static final int SET_MOTOR_EMERGENCY_STOP = 27;

    /**
     * 28 sits between 27 and 29, and 15, 18 and 22 are unused, so a new code has to avoid the
     * scattered numbers already taken rather than simply follow the last field.
     */
    public static final int DOWNLOAD_ORDER_TASK = 28;


}
