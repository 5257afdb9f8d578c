/*
 * Holds the application context for other helpers and builds the byte replies sent to the phone.
 * Every reply starts with the two header bytes and the command byte. returnDevicesState follows
 * these with a four-byte big-endian byte count and the UTF-8 JSON, while returnShaderInfo packs
 * twelve DevicesState values as two bytes each. The byte helpers convert big-endian numbers and
 * IPv4 text, and the play-list helpers read and write comma-separated lines ended by CRLF.
 */
package com.belnetia.util;

import android.content.Context;

import com.belnetia.global.DseeAppliction;
import com.belnetia.model.DevicesState;
import com.belnetia.model.PlayList;
import com.belnetia.model.Video;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用上下文与手机通信（端口8000/8002）的数据格式工具。
 * 回复帧：0x35 0xA4 指令号，之后是数据；多字节数值高字节在前。
 */
public class Utils {

    private static final byte HEAD_1 = 0x35;
    private static final byte HEAD_2 = (byte) 0xA4;
    private static final String NEWLINE = "\r\n";

    private static Context mContext;

    private Utils() {
    }

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * init之前（DseeAppliction.onCreate）使用Application自身的Context
     */
    public static Context getApp() {
        if (mContext == null) {
            // Before init runs, this returns the context that DseeAppliction exposes. After init,
            // the stored application context is used instead.
            return DseeAppliction.getContext();
        }
        return mContext;
    }

    public static String getAppVersionName() {
        try {
            Context context = getApp();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /******************************** 回复数据 ********************************/

    /**
     * 指令回复：帧头、指令号、两字节值（0x00 0x00）
     */
    public static byte[] returnData(int cmd) {
        // Command 66 gives 35 A4 42 00 00.
        return new byte[]{HEAD_1, HEAD_2, (byte) cmd, 0x00, 0x00};
    }

    /**
     * 带数据的回复：帧头、指令号、数据
     */
    public static byte[] returnData(int cmd, byte[] data) {
        // data must be non-null. The frame is three bytes longer than data.
        byte[] result = new byte[3 + data.length];
        result[0] = HEAD_1;
        result[1] = HEAD_2;
        result[2] = (byte) cmd;
        System.arraycopy(data, 0, result, 3, data.length);
        return result;
    }

    /**
     * 文本回复的头：帧头、指令号、随后文本的字节数（4字节）
     */
    public static byte[] returnData(int cmd, int length) {
        // A length of 300 becomes 00 00 01 2C, giving a seven-byte head.
        return returnData(cmd, longToByteArray2(length, 4));
    }

    public static byte[] returnListNameData(int cmd, int length) {
        return returnData(cmd, length);
    }

    /**
     * 光栅参数：指令34到45所设的值，按指令顺序各两字节
     */
    public static byte[] returnShaderInfo(int cmd) {
        DevicesState state = DseeAppliction.mDevicesState;
        int[] values = {state.getMode(), state.getTestmode(), state.getRadius(), state.getSpreadvalue(),
                state.getZone1_angle(), state.getZone1_distance(), state.getZone2_angle(), state.getZone2_distance(),
                state.getZone3_angle(), state.getZone3_distance(), state.getZone4_angle(), state.getZone4_distance()};
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Each value keeps only its low 16 bits, so -1 goes out as FF FF. Twelve values make
            // 24 data bytes and a 27-byte frame.
            System.arraycopy(longToByteArray2(values[i], 2), 0, data, i * 2, 2);
        }
        return returnData(cmd, data);
    }

    /**
     * 设备状态：文本回复的头，随后设备状态的JSON
     */
    public static byte[] returnDevicesState(int cmd) {
        // The count is of UTF-8 bytes, not characters, so each Chinese character in the JSON adds
        // three.
        byte[] json = GsonUtil.GsonString(DseeAppliction.mDevicesState).getBytes(StandardCharsets.UTF_8);
        byte[] head = returnData(cmd, json.length);
        byte[] result = new byte[head.length + json.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(json, 0, result, head.length, json.length);
        return result;
    }

    /******************************** 字节转换 ********************************/

    public static byte[] interceptByteArray(byte[] buf, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(buf, start, result, 0, length);
        return result;
    }

    /**
     * 高字节在前
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Big-endian: {0x01, 0x2C} gives 300. With more than four bytes, the earliest ones are
            // shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static String byteArrayToString(byte[] buf, int start, int length) {
        return new String(buf, start, length, StandardCharsets.UTF_8);
    }

    /**
     * IPv4文本转4字节
     */
    public static byte[] splitAddress(String address) {
        String[] split = address.split("\\.");
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Needs at least four dot-separated decimal parts. 192 is stored as the byte -64,
            // which still carries the bits 0xC0.
            result[i] = (byte) Integer.parseInt(split[i]);
        }
        return result;
    }

    /**
     * 转为n字节，高字节在前
     */
    public static byte[] longToByteArray2(long value, int n) {
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            // Keeps the low n bytes, highest first: 300 with n = 2 gives 01 2C.
            result[i] = (byte) ((value >>> ((n - 1 - i) * 8)) & 0xFF);
        }
        return result;
    }

    /******************************** 播放列表文本 ********************************/

    /**
     * 每行一个视频：名称,大小,次数,  以\r\n结尾；得到的视频没有路径
     */
    public static List<Video> parsePlayList(String text) {
        List<Video> videos = new ArrayList<>();
        // split drops the trailing empty field, so a line like "a.mp4,12M,3," from getPlayList has
        // three parts. Blank or short lines are skipped, and a non-numeric count throws
        // NumberFormatException.
        for (String line : text.split("\r?\n")) {
            String[] split = line.split(",");
            if (split.length < 3) {
                continue;
            }
            Video video = new Video();
            // A name that contains a comma shifts the fields, since the line is split on every
            // comma.
            video.setName(split[0]);
            video.setSize(split[1]);
            video.setCount(Integer.parseInt(split[2]));
            videos.add(video);
        }
        return videos;
    }

    public static String getPlayList(List<Video> videos) {
        StringBuilder sb = new StringBuilder();
        if (videos == null) {
            // A null list yields "". getPlayListList, by contrast, needs a non-null list.
            return sb.toString();
        }
        for (Video video : videos) {
            sb.append(video.getName()).append(",")
                    .append(video.getSize()).append(",")
                    .append(video.getCount()).append(",")
                    .append(NEWLINE);
        }
        return sb.toString();
    }

    /**
     * 每行一个列表名
     */
    public static String getPlayListList(List<PlayList> lists) {
        StringBuilder sb = new StringBuilder();
        for (PlayList list : lists) {
            sb.append(list.getName()).append(NEWLINE);
        }
        return sb.toString();
    }

    /**
     * 本地视频，格式同播放列表
     */
    public static String getVideoList(List<Video> videos) {
        return getPlayList(videos);
    }
}
