/*
 * Drives the FPGA over an SPI port that one shared instance holds open as a native descriptor.
 * Each setting method turns its value into one or two {register, value} commands and passes them
 * through sendInstruction2FPGA, then logs the value. Values wider than a byte go out as the low
 * byte first, then the high byte, to consecutive registers. A boot flag splits the methods: while
 * it is set, normal commands are dropped and only the raw send and read methods act, and while it
 * is clear those return false. openSpiPort must run first, since the send methods use the stored
 * descriptor without checking the open flag.
 */
package com.belnetia.capabilities.spi;

import velvator.spiport;

import com.belnetia.global.DseeAppliction;
import com.belnetia.util.LogUtils;

/*
 * @desc: 串口接口
 */
public class SpiPortManager {
    /**
     * Shared instance, created on the first getInstance call and returned on every later call; the
     * constructor is private, so getInstance is the only way to get one.
     */
    private static SpiPortManager mInstance;
    private final String TAG = "SpiPortManager";
    /**
     * Descriptor returned by spiport.open and passed to every later spiport call; closeSpiPort
     * leaves its last value in place.
     */
    private int SPI_fd;
    private boolean spiPortStatus = false;//串口状态 fasle-关， true-开

    private SpiPortManager() {
    }

    public static SpiPortManager getInstance() {
        if(mInstance == null){
            mInstance = new SpiPortManager();
        }
        return mInstance;
    }

    public void openSpiPort(){
        // The flag makes repeated calls open the port only once, so the stored descriptor is not
        // replaced while the port is open.
        if(!spiPortStatus){
            SPI_fd = spiport.open();
            spiPortStatus = true;
            LogUtils.getInstance().infoLog(TAG, "openSpiPort", "41", "success "+SPI_fd);
        }
    }

    public void closeSpiPort(){
        if(spiPortStatus){
            // The flag is cleared before closing, so a second call does nothing instead of closing
            // the same descriptor twice.
            spiPortStatus = false;
            spiport.close(SPI_fd);
            LogUtils.getInstance().infoLog(TAG, "closeSpiPort", "52", "success");
        }
    }

    /**
     * While true, sendInstruction2FPGA drops every command, so all the setters below only log, and
     * sendMulBytes, getOneByte and setFpgaJump may use the port. While false, those three return
     * false without touching the port.
     */
    private boolean isFpgaBoot = false;
    public void setBootFlag(boolean isBoot){
        this.isFpgaBoot = isBoot;
    }
    /**
     * Sends two instructions whatever the boot flag is and always returns true; it does not set
     * isFpgaBoot itself, so callers set that through setBootFlag.
     */
    public boolean setFpgaBoot(){
        spiport.sendOneInstruction(SPI_fd, new char[]{});
        spiport.sendOneInstruction(SPI_fd, new char[]{});
        return true;
    }

    /**
     * dest must hold at least two elements. Each byte is the low 8 bits of one instruction's
     * result, no boot-flag check applies, and the method returns true in every case.
     */
    public boolean readFpgaVersion(byte[] dest){
        dest[0] = (byte)spiport.sendOneInstruction(SPI_fd, new char[]{});
        dest[1] = (byte)spiport.sendOneInstruction(SPI_fd, new char[]{});
        return true;
    }
    /**
     * Works in either boot state and returns the low 8 bits of the instruction's result.
     */
    public byte readFpgaStatus(){
        return (byte)spiport.sendOneInstruction(SPI_fd, new char[]{});
    }
    public boolean setFpgaJump(int addr){
        if(isFpgaBoot){
            return sendMulBytes(new byte[]{}, 7);
        }
        return false;
    }
    public boolean sendMulBytes(byte[] bytes,int len){
        if(isFpgaBoot){
            return spiport.sendOneString(SPI_fd, bytes);
        }
        return false;
    }
    /**
     * dest needs at least one element, and it is written only in boot mode.
     */
    public boolean getOneByte(byte[] dest){
        if(isFpgaBoot){
            dest[0] = (byte)spiport.sendOneInstruction(SPI_fd, new char[]{});
            return true;
        }
        return false;
    }

    public void sendInstruction2FPGA(int id, int value){
        // FPGA 处于 boot 模式时不发送普通指令
        if( isFpgaBoot ){
            return ;
        }
        // Each char keeps the low 16 bits of its int, so the register id and value each take one
        // char; callers that send wider values split them into bytes first.
        char []cmd = {(char)id,(char)value};
        spiport.sendOneInstruction(SPI_fd, cmd);
    }

    /**
     * 设置 亮度
     *
     * @param value 亮度值,取值范围[0,15]
     */
    public void setLighten(int value) {
        // Values outside [0,15] are not sent, but the log line below still records them.
        if( (value >= 0 ) && (value <= 15) ) {
            sendInstruction2FPGA(0x01, value);
        }
        LogUtils.getInstance().infoLog(TAG, "setLighten", "79", String.valueOf(value));
    }

    /**
     * 设置 亮度++
     *
     * @return int 亮度
     */
    public int addLighten(){
        // Starts from the brightness kept in the shared device state, not from the FPGA, so 7
        // gives 8 and 15 stays 15. The new level is only sent and returned, not written back here,
        // so the caller must store it for the next step to build on it.
        int brightness = DseeAppliction.mDevicesState.getBrightness();
        int value = (brightness < 15 ? (brightness + 1) : 15);
        sendInstruction2FPGA(0x01, value);
        LogUtils.getInstance().infoLog(TAG, "addLighten", "93", String.valueOf(value));
        return value;
    }
    /**
     * 设置 亮度--
     *
     * @return int 亮度
     */
    public int reduceLighten(){
        int brightness = DseeAppliction.mDevicesState.getBrightness();
        // Mirror of addLighten with a floor of 0: 5 gives 4, and 0 stays 0.
        int value = (brightness > 0 ? (brightness - 1) : 0);
        sendInstruction2FPGA(0x01, value);
        LogUtils.getInstance().infoLog(TAG, "reduceLighten", "108", String.valueOf(value));
        return value;
    }


    /**
     * 设置 呼吸灯
     *
     * @param value 精度值
     */
    public void setBreath(int value) {
        sendInstruction2FPGA(0x05, value);
        LogUtils.getInstance().infoLog(TAG, "setBreath", "117", String.valueOf(value));
    }

    /**
     * 设置 偏转角度
     *
     * @param value 角度值,单位 °
     */
    public void setAngle(int value) {
        // Degrees are scaled by 5.7 and truncated, then split into bytes. 10 gives 57, sent as 57
        // and 0; 100 gives 570, sent as 58 to 0x02 and 2 to 0x03. The high part is shifted but not
        // masked.
        int scaled = (int) (value * 5.7);
        sendInstruction2FPGA(0x02, scaled & 0xFF);
        sendInstruction2FPGA(0x03, scaled >> 8);
        LogUtils.getInstance().infoLog(TAG, "setAngle", "133", String.valueOf(value));
    }


    /**
     * 设置 色温的 R 值
     *
     * @param value R值
     */
    public void setRedGain(int value) {
        sendInstruction2FPGA(0x06, value);
        LogUtils.getInstance().infoLog(TAG, "setRedGain", "143", String.valueOf(value));
    }

    /**
     * 设置 色温的 G 值
     *
     * @param value G值
     */
    public void setGreenGain(int value) {
        sendInstruction2FPGA(0x07, value);
        LogUtils.getInstance().infoLog(TAG, "setGreenGain", "153", String.valueOf(value));
    }

    /**
     * 设置 色温的 B 值
     *
     * @param value B值
     */
    public void setBlueGain(int value) {
        sendInstruction2FPGA(0x08, value);
        LogUtils.getInstance().infoLog(TAG, "setBlueGain", "163", String.valueOf(value));
    }


    /**
     * 测试模式
     *
     * @param value 测试模式参数
     */
    public void setTestMode(int value) {
        sendInstruction2FPGA(0x0A, value);
        LogUtils.getInstance().infoLog(TAG, "setTestMode", "173", String.valueOf(value));
    }

    /**
     * 设置 亮度调整的 R 值
     *
     * @param value R值
     */
    public void setRedLight(int value) {
        sendInstruction2FPGA(0x0B, value);
        LogUtils.getInstance().infoLog(TAG, "setRedLight", "183", String.valueOf(value));
    }

    /**
     * 设置 亮度调整的 G 值
     *
     * @param value G值
     */
    public void setGreenLight(int value) {
        sendInstruction2FPGA(0x0C, value);
        LogUtils.getInstance().infoLog(TAG, "setGreenLight", "193", String.valueOf(value));
    }

    /**
     * 设置 亮度调整的 B 值
     *
     * @param value B值
     */
    public void setBlueLight(int value) {
        sendInstruction2FPGA(0x0D, value);
        LogUtils.getInstance().infoLog(TAG, "setBlueLight", "203", String.valueOf(value));
    }


    /**
     * 设置水平方向移动
     *
     * @param value 传值
     */
    public void moveHorizontal(int value) {
        sendInstruction2FPGA(0x14, value);
        LogUtils.getInstance().infoLog(TAG, "moveHorizontal", "213", String.valueOf(value));
    }

    /**
     * 设置垂直方向移动
     *
     * @param value 参数
     */
    public void moveVertical(int value) {
        sendInstruction2FPGA(0x15, value);
        LogUtils.getInstance().infoLog(TAG, "moveVertical", "223", String.valueOf(value));
    }


    /**
     * 设置不同的显示模式
     *
     * @param mode 显示模式
     */
    public void shaderMode(int mode) {
        sendInstruction2FPGA(0x1E, mode);
        LogUtils.getInstance().infoLog(TAG, "shaderMode", "235", String.valueOf(mode));
    }

    //Test mode
    public void shaderTest(int option) {
        sendInstruction2FPGA(0x1F, option);
        LogUtils.getInstance().infoLog(TAG, "shaderTest", "245", String.valueOf(option));
    }

    //裁剪尺寸修改
    public void shaderRadius(int radius) {
        // Maps the radius to a pixel count as radius/360 of half the resolution, rounded up.
        // Radius 90 at resolution 1080 gives 0.25 * 540 = 135, sent as 135 and 0. The log shows
        // this scaled value, not the input.
        radius =  (int) Math.ceil((double)radius/360*(DseeAppliction.mDevicesState.getResolution()/2));
        sendInstruction2FPGA(0x20, radius & 0xFF);
        sendInstruction2FPGA(0x21, radius >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderRadius", "259", String.valueOf(radius));
    }

    //透视比修改
    public void shaderSpread(int spreadvalue) {
        // Only an upper clamp applies: 300 is sent as 255, while negative values pass unchanged.
        if (spreadvalue > 255){
            spreadvalue = 255;
        }
        sendInstruction2FPGA(0x22, spreadvalue);
        LogUtils.getInstance().infoLog(TAG, "shaderSpread", "269", String.valueOf(spreadvalue));
    }

    //第一象限角
    public void shaderZone1_angle(int angle) {
        // The angle goes out unscaled, the low byte to 0x28 and the remaining bits to 0x29.
        sendInstruction2FPGA(0x28, angle & 0xFF);
        sendInstruction2FPGA(0x29, angle >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone1_angle", "283", String.valueOf(angle));
    }

    //第一象限距离
    public void shaderZone1_distance(int distance) {
        // Distances below 512 are raised to 512, so 300 goes out as 0 and 2, while 1000 goes out
        // as 232 and 3.
        if (distance < 512){
            distance = 512;
        }
        sendInstruction2FPGA(0x2A, distance & 0xFF);
        sendInstruction2FPGA(0x2B, distance >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone1_distance", "297", String.valueOf(distance));
    }
    //第二象限角
    public void shaderZone2_angle(int angle) {
        sendInstruction2FPGA(0x2C, angle & 0xFF);
        sendInstruction2FPGA(0x2D, angle >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone2_angle", "311", String.valueOf(angle));
    }
    //第二象限距离
    public void shaderZone2_distance(int distance) {
        // Same 512 floor and byte split as zone 1, on registers 0x2E and 0x2F.
        if (distance < 512){
            distance = 512;
        }
        sendInstruction2FPGA(0x2E, distance & 0xFF);
        sendInstruction2FPGA(0x2F, distance >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone2_distance", "325", String.valueOf(distance));
    }
    //第三象限角
    public void shaderZone3_angle(int angle) {
        sendInstruction2FPGA(0x30, angle & 0xFF);
        sendInstruction2FPGA(0x31, angle >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone3_angle", "339", String.valueOf(angle));
    }
    //第三象限距离
    public void shaderZone3_distance(int distance) {
        // Same 512 floor and byte split as zone 1, on registers 0x32 and 0x33.
        if (distance < 512){
            distance = 512;
        }
        sendInstruction2FPGA(0x32, distance & 0xFF);
        sendInstruction2FPGA(0x33, distance >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone3_distance", "353", String.valueOf(distance));
    }
    //第四象限角
    public void shaderZone4_angle(int angle) {
        sendInstruction2FPGA(0x34, angle & 0xFF);
        sendInstruction2FPGA(0x35, angle >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone4_angle", "367", String.valueOf(angle));
    }
    //第四象限距离
    public void shaderZone4_distance(int distance) {
        // Same 512 floor and byte split as zone 1, on registers 0x36 and 0x37.
        if (distance < 512){
            distance = 512;
        }
        sendInstruction2FPGA(0x36, distance & 0xFF);
        sendInstruction2FPGA(0x37, distance >> 8);
        LogUtils.getInstance().infoLog(TAG, "shaderZone4_distance", "381", String.valueOf(distance));
    }


    /**
     * Replays the whole shader setup from the shared device state. Mode and test mode are always
     * sent, while radius, spread and the four zones are written only when the mode is non-zero;
     * with mode 0, no zone register is written.
     */
    public void configure_shader() {
        shaderMode(DseeAppliction.mDevicesState.getMode());
        shaderTest(DseeAppliction.mDevicesState.getTestmode());
        if(DseeAppliction.mDevicesState.getMode() != 0){
            shaderRadius(DseeAppliction.mDevicesState.getRadius());
            shaderSpread(DseeAppliction.mDevicesState.getSpreadvalue());
            shaderZone1_angle(DseeAppliction.mDevicesState.getZone1_angle());
            shaderZone1_distance(DseeAppliction.mDevicesState.getZone1_distance());
            shaderZone2_angle(DseeAppliction.mDevicesState.getZone2_angle());
            shaderZone2_distance(DseeAppliction.mDevicesState.getZone2_distance());
            shaderZone3_angle(DseeAppliction.mDevicesState.getZone3_angle());
            shaderZone3_distance(DseeAppliction.mDevicesState.getZone3_distance());
            shaderZone4_angle(DseeAppliction.mDevicesState.getZone4_angle());
            shaderZone4_distance(DseeAppliction.mDevicesState.getZone4_distance());
        }
        // Logs every stored value, including the ones skipped when the mode is 0.
        LogUtils.getInstance().infoLog(TAG, "configure_shader", "402",
                DseeAppliction.mDevicesState.getMode()+ " " +
                DseeAppliction.mDevicesState.getTestmode()+ " " +
                DseeAppliction.mDevicesState.getRadius()+ " " +
                DseeAppliction.mDevicesState.getSpreadvalue()+ " " +
                DseeAppliction.mDevicesState.getZone1_angle()+ " " +
                DseeAppliction.mDevicesState.getZone1_distance()+ " " +
                DseeAppliction.mDevicesState.getZone2_angle()+ " " +
                DseeAppliction.mDevicesState.getZone2_distance()+ " " +
                DseeAppliction.mDevicesState.getZone3_angle()+ " " +
                DseeAppliction.mDevicesState.getZone3_distance()+ " " +
                DseeAppliction.mDevicesState.getZone4_angle()+ " " +
                DseeAppliction.mDevicesState.getZone4_distance()  );

    }
}
