/*
 * Keeps one mutable snapshot of a device's settings and readings in private fields with initial
 * values. These include run and motor flags, a file position and free space, Wi-Fi and Bluetooth
 * strings, boot and shutdown times, brightness and volume, firmware version pairs, picture
 * offsets, and four angle/distance zone pairs. Callers write values through setters, which check
 * nothing, and read them back through getters. The class implements Parcelable so an instance can
 * be passed between Android components. writeToParcel flattens every field in one fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in exactly that order.
 */
package com.belnetia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field has an initializer, so an instance built with the no-argument constructor carries
 * these defaults until a setter or the Parcel constructor replaces them.
 */
public class DevicesState implements Parcelable {
    private int isRun = 1;
    /**
     * filePosition and residualSpace are the only long fields; they go through writeLong/readLong,
     * and turning either into an int would shift every later value in the parcel.
     */
    private long filePosition = 0;
    private int resolution = 960;
    private long residualSpace = 0;
    /**
     * These strings are set without checks, so they may hold null; Parcel.writeString accepts null
     * and readString then returns null, so a null survives the round trip.
     */
    private String WIFI_NAME = "DeviceAp_test";
    private String WIFI_PASS = "YOUR_WIFI_PASSWORD";
    private String bluetooth_address = "";
    private int brightness = 15;
    private int openTimer = 0;
    /**
     * Times are stored as text in the pattern of the "00:00:00" default; nothing here parses or
     * validates the format.
     */
    private String bootTime = "00:00:00";
    private String shutDownTime = "00:00:00";
    /**
     * Both booleans are sent as a single byte each, 1 or 0, rather than as ints.
     */
    private boolean isMainMode = true;
    private boolean isApMode = true;
    private int angle = 0;
    private int volume = 10;
    private int breath = 1;
    private int bluetooth = 0;
    private int startMotor = 0;
    private int stopFlag = 0;
    private int staFlag = 0;
    /**
     * Each version is split across two int fields, e.g. fpgaVersion1 and fpgaVersion2, which are
     * written and read as separate values; nothing here combines them.
     */
    private int fpgaVersion1 = 0;
    private int fpgaVersion2 = 0;
    private int basicVersion1 = 0;
    private int basicVersion2 = 0;
    private int coreVersion1 = 0;
    private int coreVersion2 = 0;
    /**
     * Both offsets start at 128, so a fresh instance has equal horizontal and vertical values.
     */
    private int horOffset = 128;    //画面左右平移
    private int verOffset = 128;    //画面前后平移
    private int serverType = 0;     //设备类型
    /**
     * These four fields start at -1 while most other int fields start at 0 or a positive value, so
     * -1 tells a caller the value was never set or received.
     */
    private int useListIndex = -1;   //当前设备状态
    private int switchType = 0;     //开关方式
    private int deviceSpeed = -1;   //设备转速
    private int remoteControlSwitch = -1;//遥控开关
    private int motorEmergency = -1;//电机急停
    private int mode = 0;
    private int testmode = 0;
    private int radius = 330;
    private int spreadvalue = 30;
    /**
     * The zone defaults are angles 0, 512, 1024 and 1536, evenly spaced 512 apart, each with
     * distance 500; the setters do not preserve that spacing or any order between zones.
     */
    private int zone1_angle = 0;
    private int zone1_distance = 500;

    private int zone2_angle = 512;
    private int zone2_distance = 500;

    private int zone3_angle = 1024;
    private int zone3_distance = 500;

    private int zone4_angle = 1536;
    private int zone4_distance = 500;

    /**
     * Like every setter in the class, each one stores the argument as given, with no range check,
     * clamping or change notification.
     */
    public int getOpenTimer() {
        return openTimer;
    }

    public void setOpenTimer(int openTimer) {
        this.openTimer = openTimer;
    }

    public String getBootTime() {
        return bootTime;
    }

    public void setBootTime(String bootTime) {
        this.bootTime = bootTime;
    }

    public String getShutDownTime() {
        return shutDownTime;
    }

    public void setShutDownTime(String shutDownTime) {
        this.shutDownTime = shutDownTime;
    }

    public int getIsRun() {
        return isRun;
    }

    public void setIsRun(int isRun) {
        this.isRun = isRun;
    }

    public long getFilePosition() {
        return filePosition;
    }

    public void setFilePosition(long filePosition) {
        this.filePosition = filePosition;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public long getResidualSpace() {
        return residualSpace;
    }

    public void setResidualSpace(long residualSpace) {
        this.residualSpace = residualSpace;
    }

    public String getWIFI_NAME() {
        return WIFI_NAME;
    }

    public void setWIFI_NAME(String WIFI_NAME) {
        this.WIFI_NAME = WIFI_NAME;
    }

    public String getWIFI_PASS() {
        return WIFI_PASS;
    }

    public void setWIFI_PASS(String WIFI_PASS) {
        this.WIFI_PASS = WIFI_PASS;
    }

    public String getBluetooth_address() {
        return bluetooth_address;
    }

    public void setBluetooth_address(String bluetooth_address) {
        this.bluetooth_address = bluetooth_address;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * The boolean accessors follow the isX/setX pattern on the names without the "is" prefix, so
     * setMainMode writes the isMainMode field.
     */
    public boolean isMainMode() {
        return isMainMode;
    }

    public void setMainMode(boolean mainMode) {
        isMainMode = mainMode;
    }

    public boolean isApMode() {
        return isApMode;
    }

    public void setApMode(boolean apMode) {
        isApMode = apMode;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getBreath() {
        return breath;
    }

    public void setBreath(int breath) {
        this.breath = breath;
    }

    public int getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(int bluetooth) {
        this.bluetooth = bluetooth;
    }

    public int getStartMotor() {
        return startMotor;
    }

    public void setStartMotor(int startMotor) {
        this.startMotor = startMotor;
    }

    public int getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }

    public int getStaFlag() {
        return staFlag;
    }

    public void setStaFlag(int staFlag) {
        this.staFlag = staFlag;
    }

    public int getFpgaVersion1() {
        return fpgaVersion1;
    }

    public void setFpgaVersion1(int fpgaVersion1) {
        this.fpgaVersion1 = fpgaVersion1;
    }

    public int getFpgaVersion2() {
        return fpgaVersion2;
    }

    public void setFpgaVersion2(int fpgaVersion2) {
        this.fpgaVersion2 = fpgaVersion2;
    }

    public int getBasicVersion1() {
        return basicVersion1;
    }

    public void setBasicVersion1(int basicVersion1) {
        this.basicVersion1 = basicVersion1;
    }

    public int getBasicVersion2() {
        return basicVersion2;
    }

    public void setBasicVersion2(int basicVersion2) {
        this.basicVersion2 = basicVersion2;
    }

    public int getCoreVersion1() {
        return coreVersion1;
    }

    public void setCoreVersion1(int coreVersion1) {
        this.coreVersion1 = coreVersion1;
    }

    public int getCoreVersion2() {
        return coreVersion2;
    }

    public void setCoreVersion2(int coreVersion2) {
        this.coreVersion2 = coreVersion2;
    }

    public int getHorOffset() {
        return horOffset;
    }

    public void setHorOffset(int horOffset) {
        this.horOffset = horOffset;
    }

    public int getVerOffset() {
        return verOffset;
    }

    public void setVerOffset(int verOffset) {
        this.verOffset = verOffset;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    /**
     * Returns -1 when no index has been set, since that is the field's initial value and nothing
     * here replaces it by itself.
     */
    public int getUseListIndex() {
        return useListIndex;
    }

    public void setUseListIndex(int useListIndex) {
        this.useListIndex = useListIndex;
    }

    public int getSwitchType() {
        return switchType;
    }

    public void setSwitchType(int switchType) {
        this.switchType = switchType;
    }

    public int getDeviceSpeed() {
        return deviceSpeed;
    }

    public void setDeviceSpeed(int deviceSpeed) {
        this.deviceSpeed = deviceSpeed;
    }

    public int getRemoteControlSwitch() {
        return remoteControlSwitch;
    }

    public void setRemoteControlSwitch(int remoteControlSwitch) {
        this.remoteControlSwitch = remoteControlSwitch;
    }

    public int getMotorEmergency() {
        return motorEmergency;
    }

    public void setMotorEmergency(int motorEmergency) {
        this.motorEmergency = motorEmergency;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTestmode() {
        return testmode;
    }

    public void setTestmode(int testmode) {
        this.testmode = testmode;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getSpreadvalue() {
        return spreadvalue;
    }

    public void setSpreadvalue(int spreadvalue) {
        this.spreadvalue = spreadvalue;
    }

    /**
     * Each zone has its own angle and distance accessor pair; the four zones are independent
     * fields rather than an array, so adding a zone means new fields plus matching lines in both
     * parcel methods.
     */
    public int getZone1_angle() {
        return zone1_angle;
    }

    public void setZone1_angle(int zone1_angle) {
        this.zone1_angle = zone1_angle;
    }

    public int getZone1_distance() {
        return zone1_distance;
    }

    public void setZone1_distance(int zone1_distance) {
        this.zone1_distance = zone1_distance;
    }

    public int getZone2_angle() {
        return zone2_angle;
    }

    public void setZone2_angle(int zone2_angle) {
        this.zone2_angle = zone2_angle;
    }

    public int getZone2_distance() {
        return zone2_distance;
    }

    public void setZone2_distance(int zone2_distance) {
        this.zone2_distance = zone2_distance;
    }

    public int getZone3_angle() {
        return zone3_angle;
    }

    public void setZone3_angle(int zone3_angle) {
        this.zone3_angle = zone3_angle;
    }

    public int getZone3_distance() {
        return zone3_distance;
    }

    public void setZone3_distance(int zone3_distance) {
        this.zone3_distance = zone3_distance;
    }

    public int getZone4_angle() {
        return zone4_angle;
    }

    public void setZone4_angle(int zone4_angle) {
        this.zone4_angle = zone4_angle;
    }

    public int getZone4_distance() {
        return zone4_distance;
    }

    public void setZone4_distance(int zone4_distance) {
        this.zone4_distance = zone4_distance;
    }

    /**
     * Leaves every field at its declared default; this is the constructor to use when building a
     * state from scratch.
     */
    public DevicesState() {
    }

    /**
     * Rebuilds an instance from a parcel. The read calls must match writeToParcel one for one in
     * order and type, because a Parcel carries no field names. For example, reading resolution
     * before filePosition would put the first four bytes of the long into resolution and shift
     * every later field.
     */
    protected DevicesState(Parcel in) {
        isRun = in.readInt();
        filePosition = in.readLong();
        resolution = in.readInt();
        residualSpace = in.readLong();
        WIFI_NAME = in.readString();
        WIFI_PASS = in.readString();
        bluetooth_address = in.readString();
        brightness = in.readInt();
        openTimer = in.readInt();
        bootTime = in.readString();
        shutDownTime = in.readString();
        // Any nonzero byte reads as true, so the 1/0 bytes written by writeToParcel map back
        // exactly.
        isMainMode = in.readByte() != 0;
        isApMode = in.readByte() != 0;
        angle = in.readInt();
        volume = in.readInt();
        breath = in.readInt();
        bluetooth = in.readInt();
        startMotor = in.readInt();
        stopFlag = in.readInt();
        staFlag = in.readInt();
        fpgaVersion1 = in.readInt();
        fpgaVersion2 = in.readInt();
        basicVersion1 = in.readInt();
        basicVersion2 = in.readInt();
        coreVersion1 = in.readInt();
        coreVersion2 = in.readInt();
        horOffset = in.readInt();
        verOffset = in.readInt();
        serverType = in.readInt();
        useListIndex = in.readInt();
        switchType = in.readInt();
        deviceSpeed = in.readInt();
        remoteControlSwitch = in.readInt();
        motorEmergency = in.readInt();
        mode = in.readInt();
        testmode = in.readInt();
        // radius and spreadvalue are the only non-zone fields between testmode and the zone pairs;
        // any new field must be added at the same position in both methods.
        radius = in.readInt();
        spreadvalue = in.readInt();
        zone1_angle = in.readInt();
        zone1_distance = in.readInt();
        zone2_angle = in.readInt();
        zone2_distance = in.readInt();
        zone3_angle = in.readInt();
        zone3_distance = in.readInt();
        zone4_angle = in.readInt();
        zone4_distance = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format that the Parcel constructor reads. Every field
        // is written, so an unparceled copy matches the original field by field, with any null
        // strings still null.
        dest.writeInt(isRun);
        dest.writeLong(filePosition);
        dest.writeInt(resolution);
        dest.writeLong(residualSpace);
        dest.writeString(WIFI_NAME);
        dest.writeString(WIFI_PASS);
        dest.writeString(bluetooth_address);
        dest.writeInt(brightness);
        dest.writeInt(openTimer);
        dest.writeString(bootTime);
        dest.writeString(shutDownTime);
        // Converts each boolean to byte 1 or 0, matching the readByte() != 0 test on the reading
        // side.
        dest.writeByte((byte) (isMainMode ? 1 : 0));
        dest.writeByte((byte) (isApMode ? 1 : 0));
        dest.writeInt(angle);
        dest.writeInt(volume);
        dest.writeInt(breath);
        dest.writeInt(bluetooth);
        dest.writeInt(startMotor);
        dest.writeInt(stopFlag);
        dest.writeInt(staFlag);
        dest.writeInt(fpgaVersion1);
        dest.writeInt(fpgaVersion2);
        dest.writeInt(basicVersion1);
        dest.writeInt(basicVersion2);
        dest.writeInt(coreVersion1);
        dest.writeInt(coreVersion2);
        dest.writeInt(horOffset);
        dest.writeInt(verOffset);
        dest.writeInt(serverType);
        dest.writeInt(useListIndex);
        dest.writeInt(switchType);
        dest.writeInt(deviceSpeed);
        dest.writeInt(remoteControlSwitch);
        dest.writeInt(motorEmergency);
        dest.writeInt(mode);
        dest.writeInt(testmode);
        dest.writeInt(radius);
        dest.writeInt(spreadvalue);
        dest.writeInt(zone1_angle);
        dest.writeInt(zone1_distance);
        dest.writeInt(zone2_angle);
        dest.writeInt(zone2_distance);
        dest.writeInt(zone3_angle);
        dest.writeInt(zone3_distance);
        dest.writeInt(zone4_angle);
        dest.writeInt(zone4_distance);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, so the parcel needs no special
        // handling flags.
        return 0;
    }

    /**
     * Android locates this public static field named CREATOR by reflection when unparceling;
     * renaming it or making it non-static breaks reading DevicesState from a Parcel.
     */
    public static final Creator<DevicesState> CREATOR = new Creator<DevicesState>() {
        @Override
        public DevicesState createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads the fields in
            // writeToParcel order.
            return new DevicesState(in);
        }

        @Override
        public DevicesState[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null; the framework fills
            // them when unparceling arrays.
            return new DevicesState[size];
        }
    };
}
