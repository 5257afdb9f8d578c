/*
 * Manages one serial link to a board. Opening the port starts a reader thread and arms a
 * five-second timer, and the write methods send short command frames through the shared output
 * stream. In normal mode the reader builds frames byte by byte, checks a CRC and hands them to
 * handleCmd. handleCmd echoes the command code through feedBackMsg and drives SettingManager and
 * VideoManager. When isBoot is set, the reader instead pushes raw chunks into mDataQueue,
 * writePacket starts writing, and most command writers return without sending. The flags
 * isGetVersion, isGetState and isSetNet are shared by the reader and the timer, so the timer only
 * sends what has not arrived yet.
 */
package com.belnetia.capabilities.serial;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.CRC8Utils;
import com.belnetia.util.LogUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class SerialPortManager {
    private final String TAG = "SerialPortManager";
    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static SerialPortManager mInstance;
    /**
     * Loop condition of ReadThread. It is set before the thread starts and cleared by
     * closeSerialPort, and the loop sees the change once its current read returns.
     */
    public volatile boolean serialPortStatus = false; //是否打开串口标志
    public boolean threadStatus; //线程状态
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    private String path = "";
    /**
     * Passed unchanged to the SerialPort constructor; nothing in this class changes it.
     */
    private int baudrate = 9600;
    /**
     * Shared by both reader modes. It holds either raw boot chunks of up to 200 bytes or one frame
     * of at most five bytes, built up at index len.
     */
    private byte[] recvBuffer = new byte[200];
    /**
     * Filled only by ReadThread in boot mode; consumers drain it through getDataQueue.
     */
    private DataQueue mDataQueue = new DataQueue();
    /**
     * Boot-mode switch, changed only through setBootStatus. It selects the reader mode and decides
     * whether writePacket and most command writers send anything.
     */
    private boolean isBoot = false;
    /**
     * These three flags start false. Each is set when the board reports the matching data or when
     * the timer in listenerInstruction handles that step itself.
     */
    private boolean isGetVersion;
    private boolean isGetState;
    private boolean isSetNet;

    public DataQueue getDataQueue() {
        return mDataQueue;
    }

    /**
     * Creates the instance on the first call and returns the same object on later calls.
     */
    public static SerialPortManager getInstance() {
        if (null == mInstance) {
            mInstance = new SerialPortManager();
        }
        return mInstance;
    }

    /**
     * The timer is armed before the port opens, so it still fires five seconds later if opening
     * throws. serialPortStatus must be true before ReadThread starts, or its loop would exit at
     * once. On IOException the method returns whatever serialPort held before, which is null if no
     * open has ever succeeded.
     */
    public SerialPort openSerialPort() {
        try {
            //启动能反应命令
            listenerInstruction();
            //打开串口
            serialPort = new SerialPort(new File(path), baudrate,0);
            serialPortStatus = true;
            threadStatus = false; //线程状态
            //获取打开的串口中的输入输出流，以便于串口数据的收发
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

            //创建接收串口数据数据的线程
            new ReadThread().start();
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "openSerialPort", "75", e.getMessage());
            e.printStackTrace();
            return serialPort;
        }
        LogUtils.getInstance().infoLog(TAG, "openSerialPort", "79", "open success");
        Log.d(TAG, "openSerialPort: 打开串口");
        return serialPort;
    }

    /**
     * Closes input, output and port in that order. If any close throws, the method returns before
     * serialPortStatus is cleared.
     */
    public void closeSerialPort() {
        try {
            if (null != inputStream)
                inputStream.close();
            if (null != outputStream)
                outputStream.close();
            if (null != serialPort)
                serialPort.close();
            serialPortStatus = false;
            threadStatus = true;
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "closeSerialPort", "101", e.getMessage());
            e.printStackTrace();
            return ;
        }
        LogUtils.getInstance().infoLog(TAG, "closeSerialPort", "105", "close success");
        Log.d(TAG, "closeSerialPort: 关闭串口成功");
    }

    /**
     * Sends a fixed frame. Unlike stopMotor and the other writers that check isBoot, it has no
     * boot-mode check, so it also writes in boot mode. Nothing is sent while outputStream is null,
     * i.e. before the port is open.
     */
    public void startMotor() {
        try {
            if (null == outputStream) {
                return;
            }
            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().info(TAG, "startMotor", "118", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "startMotor", "120", e.getMessage());
            e.printStackTrace();
        }
    }

    //关闭电机
    public void stopMotor() {
        try {
            // Returns without writing in boot mode, which leaves the link to writePacket.
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().info(TAG, "stopMotor", "134", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "stopMotor", "136", e.getMessage());
            e.printStackTrace();
        }
    }

    //重启电机
    public void rebootMotor() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().info(TAG, "rebootMotor", "134", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "rebootMotor", "136", e.getMessage());
            e.printStackTrace();
        }
    }

//TODO 主从模式相关 ↓
    //是否在连接其它手机模式(AP模式)
    public void isApMode() {
        // Same pattern as the motor writers: nothing is sent in boot mode or before the port is
        // open.
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "", "147", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "", "149", e.getMessage());
            e.printStackTrace();
        }
    }

    //连接其它手机成功
    public void isStaMode() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "", "160", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "", "162", e.getMessage());
            e.printStackTrace();
        }
    }

    //连接中
    public void staConnecting() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "staConnecting", "173", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "staConnecting", "175", e.getMessage());
            e.printStackTrace();
        }
    }

    //连接失败
    public void connectFailed() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "connectFailed", "186", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "connectFailed", "188", e.getMessage());
            e.printStackTrace();
        }
    }
    //开始播放
    public void slaveStartPlay() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "slaveStartPlay", "202", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "slaveStartPlay", "204", e.getMessage());
            e.printStackTrace();
        }
    }
    //停止播放
    public void slaveStopPlay() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "slaveStopPlay", "218", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "slaveStopPlay", "220", e.getMessage());
            e.printStackTrace();
        }
    }
    //主机发送亮度给从机
    public void slaveLight(byte lightVal) {
        try {
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-72,0x02,lightVal,0};
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "slaveLight", "234", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "slaveLight", "236", e.getMessage());
            e.printStackTrace();
        }
    }
    //主机要告诉从机将要播放的序号
    public void preparePlayIndex(byte indexVal) {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-72,0x06,0,0}; //从机按 0x06 取第3字节为序号
            buffer[3] = indexVal;
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "transNum", "253", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "transNum", "255", e.getMessage());
            e.printStackTrace();
        }
    }
//TODO 主从模式相关 ↑
    public void setDeviceSpeed(byte deviceSpeedVal) {
        try {
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-72,0x11,deviceSpeedVal,0};
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "saveDeviceSpeed", "300", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "saveDeviceSpeed", "302", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same layout with command 0x12. The board's 0x12 frames reach
     * SettingManager.updateRemoteControlSwitch through handleCmd.
     */
    public void setRemoteControlSwitch(byte remoteControlSwitchVal) {
        try {
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-72,0x12,remoteControlSwitchVal,0};
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "setRemoteControlSwitch", "317", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "setRemoteControlSwitch", "319", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same layout with command 0x13, mirrored on receipt by updateMotorEmergencySwitch in
     * handleCmd.
     */
    public void setMotorEmergencySwitch(byte value) {
        try {
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-72,0x13,value,0};
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "setMotorEmergencySwitch", "317", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "setMotorEmergencySwitch", "319", e.getMessage());
            e.printStackTrace();
        }
    }

    //获取底板的硬件版本号
    public void getHwVersion() {
        // Sent by the timer when no 0xff version frame has arrived, and by handleCmd on every 0x03
        // frame.
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }
            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "getHwVersion", "269", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "getHwVersion", "271", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Called from the timer and after a version frame. The board's state arrives as command 0x10
     * in handleCmd.
     */
    public void getDeviceState() {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{
            };
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "getDeviceState", "269", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "getDeviceState", "271", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Two-byte frame whose second byte is the command code just received. handleCmd sends one for
     * every accepted frame before acting on it. ReadThread drops incoming frames with this same
     * header after two bytes.
     */
    public void feedBackMsg(byte val) {
        try {
            if (isBoot) return;
            if (null == outputStream) {
                return;
            }

            byte[] buffer = new byte[]{-73,0x00};
            buffer[buffer.length-1] = val;
            outputStream.write(buffer);
            outputStream.flush();

            LogUtils.getInstance().infoLog(TAG, "feedBackMsg", "288", "success");
        } catch (IOException e) {
            LogUtils.getInstance().errorLog(TAG, "feedBackMsg", "290", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once if already in boot mode and false if the port is not open. Otherwise it
     * sends the request and returns true without setting isBoot; only setBootStatus changes that
     * flag.
     */
    public boolean getIntoBoot() {
        try {
            if (isBoot) return true;
            //串口未打开
            if (null == outputStream) return false;

            outputStream.write(new byte[]{});
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes only in boot mode. Outside it, or before the port opens, it returns false without
     * writing. An IOException is printed and also yields false.
     */
    public boolean writePacket(byte[] pBuffer, int offset, int length) {
        if (!isBoot || null == outputStream) return false;
        try {
            outputStream.write(pBuffer, offset, length);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The only writer of isBoot. The reader checks it once per loop pass, so a switch takes effect
     * after the read in progress returns.
     */
    public void setBootStatus(boolean status) {
        isBoot = status;
    }

    public boolean getBootStatus() {
        return isBoot;
    }

    private SerialPortManager() {

    }


    /**
     * Reads until serialPortStatus turns false or a read returns 0 or less. An exception drops the
     * partial frame, and the loop goes on.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            int size;
            int len = 0;
            while (serialPortStatus) {//判断线程是否关闭
                /**
                 * 向串口发送的指令，回复一个返回值，不建议使用循环查询发送指令，对于发送一定频率的指令存在影响。
                 */

                try {
                    if (isBoot) {
                        byte[] buffer = recvBuffer;
                        // Boot mode reads up to 200 bytes at once. The queue holds at most 200, so
                        // a full chunk is stored only when the queue is empty. If enQueue returns
                        // false, the chunk is not stored.
                        size = inputStream.read(buffer);
                        if (size <= 0) {
                            break;
                        }
                        mDataQueue.enQueue(buffer, size);
                    } else {
                        byte[] buffer = recvBuffer;
                        // Normal mode reads one byte into position len, so the switch below sees
                        // the frame length after every byte.
                        size = inputStream.read(buffer, len, 1);
                        if (size <= 0) {
                            break;
                        }
                        len+=size;

                        switch (len) {
                            case 1:
                                // Any first byte other than the three headers is discarded, and
                                // matching starts again with the next byte.
                                if (recvBuffer[0] != -74 &&
                                        recvBuffer[0] != -73 &&
                                        recvBuffer[0] != -72) {
                                    len = 0;
                                    continue;
                                }
                                break;
                            case 2:
                                // Frames starting with -73 are complete after two bytes and are
                                // dropped without handling.
                                if (recvBuffer[0] == -73) {
                                    len = 0;
                                    continue;
                                }
                                break;
                            case 3:
                                break;
                            case 4:
                                // Frames starting with -72 end after four bytes and are also
                                // dropped, so only -74 frames reach five bytes.
                                if (recvBuffer[0] == -72) {
                                    len = 0;
                                    continue;
                                }
                                break;

                            case 5:
                                // len is reset before the check, so a bad checksum just drops the
                                // frame. The fifth byte must equal CRC8Utils.calculateCRC8 called
                                // with the buffer and 4.
                                len = 0;
                                if (recvBuffer[4] == CRC8Utils.calculateCRC8(recvBuffer, 4)) {
                                    handleCmd(recvBuffer);
                                }
                                break;
                            default:
                                len = 0;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.getInstance().errorLog(TAG, "ReadThread", "311", e.getMessage());
                    e.printStackTrace();
                    //丢弃当前帧，继续接收
                    len = 0;
                }
            }
        }
    }

    /**
     * 处理来自串口的数据
     *
     * @param packet
     * @throws Exception
     */
    private void handleCmd(byte[] packet) throws Exception {
        // Only -74 frames are acted on. Each is first answered with feedBackMsg, then dispatched
        // on byte 1, with bytes 2 and 3 as arguments. This runs on the reader thread, so the
        // sleeps below also pause frame reading.
        if (packet[0] == -74) {
            LogUtils.getInstance().infoLog(TAG, "handleCmd", "325", packet[0] + " " + packet[1] + " " + packet[2] + " " + packet[3]);
            feedBackMsg(packet[1]);
            switch (packet[1]) {
                case 0x00 : //模式变化

                    break;
                case 0x01 : //主控状态位
                    switch (packet[2]) {
                        case 0x01:
                            SettingManager.getInstance().switchDevice(0x01);
                            if (0 == packet[2])
                                LogUtils.getInstance().info(TAG, "handleCmd", "503", "remoteController start");
                            else
                                LogUtils.getInstance().info(TAG, "handleCmd", "503", "wireController start");
                            break;
                        case 0x02:
                            SettingManager.getInstance().switchDevice(0x00);
                            if (0 == packet[2])
                                LogUtils.getInstance().info(TAG, "handleCmd", "503", "remoteController stop");
                            else
                                LogUtils.getInstance().info(TAG, "handleCmd", "503", "wireController stop");
                            break;
                    }
                    break;
                case 0x02 ://亮度调节
                    //主控模式下，发给从机亮度调节
                    if(DseeAppliction.mDevicesState.isMainMode())
                        slaveLight(packet[2]);

                    // Values 0x11 and 0x12 step the brightness up or down; any other byte goes to
                    // setLighten as a level.
                    switch (packet[2]) {
                        case 0x11: //加
                            SettingManager.getInstance().addLighten();
                            break;
                        case 0x12: //减
                            SettingManager.getInstance().reduceLighten();
                            break;
                        default://uint 8-255->0-100
                            SettingManager.getInstance().setLighten(packet[2]);
                            break;
                    }
                    break;
                case 0x03 ://查询版本号
                    //主控模式切换
                    getHwVersion();

                    // Byte 2 selects main mode (0x01) or slave mode (0x02). Other values change no
                    // mode, though the version query above is sent either way.
                    switch (packet[2]) {
                        case 0x01 :
                            SettingManager.getInstance().setMainMode();
                            break;
                        case 0x02 :
                            SettingManager.getInstance().setSlaveMode();
                            break;
                    }
                    break;
                case 0x04 ://wifi模块供电开关
                    // Only 0x01 triggers staToAp; other values do nothing.
                    if(0x01 == packet[2]) SettingManager.getInstance().staToAp(true);
                    break;
                case 0x05 ://多媒体
                    switch (packet[2]){
                        case 0x01:  //下一首
                            VideoManager.getInstance().next();
                            break;
                        case 0x02: //上一首
                            VideoManager.getInstance().previous();
                            break;
                        case 0x03: //暂停
                            VideoManager.getInstance().pause();
                            break;
                        case 0x04: //恢复
                            VideoManager.getInstance().resume();
                            break;
                        case 0x05: //播放(按列表)
                            VideoManager.getInstance().play(0);
                            break;
                        case 0x06: //播放(添加列表)
                            // Plays the index given in byte 3, while 0x05 always plays index 0.
                            VideoManager.getInstance().play(packet[3]);
                            break;
                        case 0x07: //暂停/恢复
                            // Toggles only from the play or pause state; in any other state
                            // nothing happens.
                            if (VideoManager.getInstance().getPlayState() == VideoManager.STATE_PLAY) {
                                VideoManager.getInstance().pause();
                            }else if (VideoManager.getInstance().getPlayState() == VideoManager.STATE_PAUSE) {
                                VideoManager.getInstance().resume();
                            }
                            break;
                    }
                    break;
                case 0x06 ://网络操作（3个字节）
                    int videoState = packet[2];
                    int videoIndex = packet[3];
                    // Byte 3 is the index that gets played.
                    VideoManager.getInstance().play(videoIndex);
                    break;
                case 0x08 ://聚光大小（2个字节）
                    // Bytes 2 and 3 form a big-endian 16-bit value. Masking stops sign extension,
                    // so 0x01 and 0x90 give 256 + 144 = 400 instead of a negative sum.
                    int radius = ((packet[2] & 0xFF) << 8) + (packet[3] & 0xFF);
                    SettingManager.getInstance().shaderRadius(radius);
                    break;
                case 0x09 ://光太阳能蒸发量（1个字节）
                    SettingManager.getInstance().shaderSpread(packet[2]);
                    break;
                case 0x10 :
                    Log.d(TAG, "获得设备状态:" + packet[2]);
                    // Marking the state as received keeps the timer from querying it again.
                    isGetState = true;
                    //获取状态
                    SettingManager.getInstance().updateDeviceState(packet[2]);
                    // State 0 stops playback, and any other value starts it.
                    if (packet[2] == 0) { //停止状态
                        Log.d(TAG, "");
                        VideoManager.getInstance().stop();
                    }else {//启动状态
                        Log.d(TAG, "");
                        VideoManager.getInstance().startPlay();
                    }
                    //小于200ms,状态监测返回较慢
                    Thread.sleep(300);
                    //更新网络状态
                    if(!isSetNet)
                    {
                        // The flag is set before the call, so neither this path nor the timer
                        // repeats the update afterwards.
                        isSetNet = true;
                        SettingManager.getInstance().setNetState();
                    }

                    break;
                case 0x11:
                    //获取速度等级
                    SettingManager.getInstance().updateDeviceSpeed(packet[2]);
                    break;
                case 0x12:
                    //遥控开关同步
                    SettingManager.getInstance().updateRemoteControlSwitch(packet[2]);
                    break;
                case 0x13:
                    //切血
                    SettingManager.getInstance().updateMotorEmergencySwitch(packet[2]);
                    break;
                case 0x14:
                    //重置密码
                    if(packet[2] == 0x5a && packet[3] == (byte)0xa5) {
                        SettingManager.getInstance().resetSocketPassword();
                    }
                    break;
                // The cast is needed because a byte holding 0xff has the value -1 in a switch on
                // byte.
                case (byte)0xff: //底板版本号
                    Log.d(TAG, "收到底板的版本号");
                    isGetVersion = true;
                    SettingManager.getInstance().updateBasicVersion(packet[2],packet[3]);
                    //是否没有监听到设备状态,开机状态下自动启动
                    if(!isGetState )
                    {
                        // With no state frame yet, the saved start setting decides. If
                        // getStartMotor() is 1, the device is switched on, unless getStopFlag() is
                        // 1; in that case the flag is cleared and no start happens.
                        if(1 == DseeAppliction.mDevicesState.getStartMotor())
                        {
                            if(1 == DseeAppliction.mDevicesState.getStopFlag())
                            {
                                SettingManager.getInstance().setStopFlag(0);
                            }
                            else
                            {
                                Log.d(TAG, "");
                                SettingManager.getInstance().switchDevice(0x01);
                                LogUtils.getInstance().info(TAG, "AutoStart", "503", "boot to start");
                            }

                        }
                        //小于200ms,状态监测返回较慢
                        Thread.sleep(300);
                        Log.d(TAG, "");
                        // The state is then queried directly. isGetState stays false here, so the
                        // timer may still send its own query.
                        SerialPortManager.getInstance().getDeviceState();
                    }
                    break;
            }
        }
    }

    /**
     * 5秒后检查是否已收到底板的版本号、设备状态及网络状态，未收到则主动查询
     */
    private void listenerInstruction() {
        //5秒后运行一次
        Observable.timer(5, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // Runs once, five seconds after openSerialPort, on an RxJava computation thread
                // rather than the reader. Each check sets its flag before sending, and the
                // one-second sleeps space the three steps apart.
                if(!isGetVersion)
                {
                    isGetVersion = true;
                    getHwVersion();
                }
                //小于200ms,状态监测返回较慢

                Thread.sleep(1000);
                if(!isGetState)
                {
                    isGetState = true;
                    getDeviceState();
                }
                Thread.sleep(1000);
                if(!isSetNet)
                {
                    Log.d(TAG, "");
                    isSetNet = true;
                    SettingManager.getInstance().setNetState();
                }
            }
        });
    }
}
