/*
 * Runs the device's remote tasks, each handed in as a parsed JSON command. It downloads advert
 * sets, videos and software over HTTP, rewrites playlists, removes files and writes settings into
 * the shared DseeAppliction.mDevicesState. It also builds the JSON device, settings and Bluetooth
 * reports. Most download tasks answer through MQTTManager with the task's done or error message.
 * Every download goes through downloadFile, which writes in append mode, so callers must remove a
 * stale file before downloading, either directly or through isFileExist. The "belneTiaSP"
 * preferences hold the last successful advert task ids, which shouldDownloadAds reads to skip
 * resent tasks.
 */
package com.belnetia.capabilities.mqtt;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.belnetia.capabilities.SettingManager;
import com.belnetia.capabilities.video.VideoManager;
import com.belnetia.capabilities.xmodem.XmodemManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.Advertising;
import com.belnetia.model.BtInfo;
import com.belnetia.model.PlayList;
import com.belnetia.model.Video;
import com.belnetia.receiver.BluetoothReceiver;
import com.belnetia.util.FileUtils;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.IpAdressUtils;
import com.belnetia.util.LogUtils;
import com.belnetia.util.SPUtils;
import com.belnetia.util.ShellUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.UpdateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no per-task state apart from the shared static download root, so any instance behaves the
 * same; device state lives in DseeAppliction, VideoManager and the preferences.
 */
public class TaskManager {

    private final String TAG = "TaskManager";
    /**
     * Public, static and mutable, so reassigning it moves the targets of downloadVideo and
     * updateSoftware for every instance; file names are appended to it directly, so it must end
     * with a path separator.
     */
    public static String mFilePathRoot = Constant.LOAD_VIDEO;//下载路径


    /**
     * Handles an advert task for today or tomorrow: checks the date, skips resent tasks already
     * done, fills a temp folder, and only when every item is present swaps that folder in and
     * records the task in preferences.
     */
    public void downLoadAdvertising(JsonObject json) {
        Log.d(TAG, "start downLoadAdvertising");
        if (null == json) {
            return;
        }
        try {
            String dateTime = json.get("date").getAsString();
            boolean isTodayTask = false;
            // Case 2 (tomorrow) has no branch, so it falls through with isTodayTask still false;
            // only an unrecognised date ends the task with an error reply.
            switch (parseDate(dateTime)) {
                case -1:
                    MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
                    return;
                case 1:
                    isTodayTask = true;
                    break;
            }
            // A resend of the task id already stored for that day is answered as done without
            // touching any files.
            if (!shouldDownloadAds(json, isTodayTask)) {
                Log.i(TAG, "already download downLoadAdvertising, so return");
                MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskDoneInfo(json));
                return;
            }
            String adsListJson = json.getAsJsonArray("list").toString();
            List<Advertising> adsList = GsonUtil.GsonToList(adsListJson, Advertising.class);

            // Items land in a temp folder first so a failed batch never replaces the advert set in
            // use; files left there by a failed run are checked by isFileExist next time and kept
            // if their size still matches.
            String tempPath = Constant.ADVERTISING_TEMP_PATH;
            FileUtils.createFolder(tempPath);
            boolean hasError = false;

            for (int i = 0; i < adsList.size(); i++) {
                // The URL is decoded here and only spaces are escaped again later, in downloadFile
                // and isFileExist.
                String url = URLDecoder.decode(adsList.get(i).getUrl(), "UTF-8");
                // The local name is the last path segment of the URL, so two adverts whose URLs
                // end in the same name share one file.
                File file = new File(tempPath + getNameFromUrl(url));

                if (!isFileExist(url, file)) {
                    Log.d(TAG, "文件不存在");

                    //优先从本地已有的同名同id视频拷贝
                    boolean isCopyFileSuccess = false;
                    List<Video> list = VideoManager.getInstance().getLocalVideoList();
                    // Only the first local video with the same id and name is tried; if that copy
                    // fails the loop still stops and the item is downloaded instead.
                    for (Video video : list) {
                        if (video.getId() == adsList.get(i).getId() && video.getName().equals(getNameFromUrl(url))) {
                            isCopyFileSuccess = FileUtils.copyFile(video.getPath(), file.getAbsolutePath());
                            Log.d(TAG, "拷贝文件:" + isCopyFileSuccess);
                            break;
                        }
                    }

                    if (!isCopyFileSuccess) {
                        LogUtils.getInstance().infoLog(TAG, "downLoadAdvertising", "109", "begin to download " + i + " url= " + url);

                        // downloadFile returns -1 on failure and 0 for an empty body, and both
                        // count as a failure here; one failed item does not stop the rest from
                        // downloading.
                        long size = downloadFile(url, file);
                        if (size > 0) {
                            LogUtils.getInstance().infoLog(TAG, "downLoadAdvertising", "109", "advertising download success:" + url);
                        } else {
                            FileUtils.deleteFile(file);
                            hasError = true;
                            LogUtils.getInstance().errorLog(TAG, "downLoadAdvertising", "109", "advertising download failed:" + url);
                        }
                    }
                } else {
                    Log.d(TAG, "downLoadAdvertising file exists " + i + " url= " + url);
                }
            }

            // With no failure but an empty list, neither a done nor an error reply is sent and
            // nothing is saved or moved.
            if (hasError) {
                MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
            } else if (adsList.size() > 0) {
                LogUtils.getInstance().infoLog(TAG, "downLoadAdvertising", "109", "all download successful");
                MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskDoneInfo(json));
                if (isTodayTask) {
                    // The list JSON, date and task id are stored only after a fully successful
                    // run; the id is what shouldDownloadAds compares a later resend against.
                    SPUtils.getInstance("belneTiaSP").put("nowAdvertisingInfo", adsListJson);
                    SPUtils.getInstance("belneTiaSP").put("advertisingTime", dateTime);
                    SPUtils.getInstance("belneTiaSP").put("todaySuccessAdsId", json.get("taskId").getAsInt());
                } else {
                    SPUtils.getInstance("belneTiaSP").put("tomorrowAdvertisingInfo", adsListJson);
                    SPUtils.getInstance("belneTiaSP").put("advertisingNewTime", dateTime);
                    SPUtils.getInstance("belneTiaSP").put("tomorrowSuccessAdsId", json.get("taskId").getAsInt());
                }
                // Playback stops before the target folder is deleted and replaced, and advert mode
                // is switched on again once the new folder is in place.
                VideoManager.getInstance().stop();
                String savePath = isTodayTask ? Constant.ADVERTISING_PATH : Constant.ADVERTISING_TOMORROW_PATH;
                FileUtils.deleteFolder(new File(savePath));
                File tempFile = new File(tempPath);
                // The whole temp folder becomes the target folder, so once the rename succeeds the
                // temp path is gone until the next run creates it again at the top.
                tempFile.renameTo(new File(savePath));
                LogUtils.getInstance().infoLog(TAG, "downLoadAdvertising", "109", "saved path=" + savePath);
                VideoManager.getInstance().setAdvertisingMode(true);
            }
        } catch (Exception e) {
            Log.d(TAG, "download ads error: " + e.getMessage());
            MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
            LogUtils.getInstance().errorLog(TAG, "downLoadAdvertising", "127", e.getMessage());
            e.printStackTrace();
        }
        Log.d(TAG, "end downLoadAdvertising");
    }

    /**resend为上次成功的任务id时不再重复下载*/
    private boolean shouldDownloadAds(JsonObject json, boolean isTodayTask) {
        // Downloads unless the resend id matches the id saved for the same day. Example: resend 42
        // for a today task with todaySuccessAdsId 42 returns false and skips the work; resend 42
        // with a stored -1, or resend -1 itself, returns true.
        JsonElement resend = json.get("resend");
        if (null == resend) {
            return true;
        }
        int adsId = resend.getAsInt();
        if (-1 == adsId) {
            return true;
        }
        if (isTodayTask) {
            int todayAdsId = SPUtils.getInstance("belneTiaSP").getInt("todaySuccessAdsId", -1);
            if (adsId != todayAdsId) {
                return true;
            }
        } else {
            int tomorrowAdsId = SPUtils.getInstance("belneTiaSP").getInt("tomorrowSuccessAdsId", -1);
            if (adsId != tomorrowAdsId) {
                return true;
            }
        }
        return false;
    }

    /**1：今天，2：明天，-1：其他日期*/
    private int parseDate(String date) {
        Log.d(TAG, "received date = " + date);
        // The incoming date must match TimeUtils.millis2DateString's format exactly, since the
        // check is a plain string compare.
        String today = TimeUtils.millis2DateString(System.currentTimeMillis());
        Log.d(TAG, "today = " + today);
        if (today.equals(date)) {
            return 1;
        }
        // Tomorrow is worked out as now plus Constant.ONE_DAY_MILLISECONDS, formatted the same
        // way.
        String tomorrow = TimeUtils.millis2DateString(System.currentTimeMillis() + Constant.ONE_DAY_MILLISECONDS);
        Log.d(TAG, "tomorrow = " + tomorrow);
        if (tomorrow.equals(date)) {
            return 2;
        }
        return -1;
    }

    private String getNameFromUrl(String url){
        if (url.indexOf("?") != -1){
            url = url.substring(0, url.indexOf("?"));
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private String getTypeFromUrl(String url){
        if (url.indexOf("?") != -1){
            url = url.substring(0, url.indexOf("?"));
        }
        return url.substring(url.lastIndexOf(".") + 1);
    }

    /**
     * Downloads each listed video into mFilePathRoot and registers it with VideoManager; any
     * failure ends the task with one error reply, and videos already added stay added.
     */
    public void downloadVideo(JsonObject json){
        if (json == null){
            return;
        }
        try {
            JsonArray jsonArray = json.get("list").getAsJsonArray();
            // "isSameCover" is required; if it is missing, the exception handler sends the error
            // reply before any file is touched.
            int isSameCover = json.get("isSameCover").getAsInt();
            Log.d(TAG, "need to download file " + jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                FileUtils.createFolder(mFilePathRoot);
                JsonObject video = jsonArray.get(i).getAsJsonObject();
                int count = video.get("times").getAsInt();
                String url = URLDecoder.decode(video.get("url").getAsString(), "UTF-8");
                String name = getNameFromUrl(url);
                String filePath = mFilePathRoot + name;
                File file = new File(filePath);

                // With isSameCover other than 1, a file whose size matches the server is
                // registered as it is (id -1 if none is given); with 1 it is deleted so the
                // download below starts fresh.
                if (isFileExist(url, file)) {
                    if (isSameCover != 1) {
                        LogUtils.getInstance().infoLog(TAG, "downloadVideo", "286", "video exists :" + name);
                        JsonElement videoId = video.get("id");
                        if (null != videoId) {
                            VideoManager.getInstance().addVideoByLocal(name, videoId.getAsInt());
                        } else {
                            VideoManager.getInstance().addVideoByLocal(name, -1);
                        }
                        continue;
                    } else {
                        // Deleting matters because downloadFile appends to whatever file already
                        // exists.
                        FileUtils.deleteFile(file);
                    }
                }

                Log.d(TAG, "begin to download " + i + " url= " + url);
                long size = downloadFile(url, file);
                // The first failed item returns at once, so later items are never tried and no
                // done reply is sent.
                if (size <= 0) {
                    FileUtils.deleteFile(file);
                    LogUtils.getInstance().errorLog(TAG, "downloadVideo", "109", "video download error: " + name);
                    MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
                    return;
                } else {
                    LogUtils.getInstance().infoLog(TAG, "downloadVideo", "296", "video download success: " + name);
                    // The play count comes from the item's "times" value and the size is the
                    // formatted byte count downloadFile returned.
                    Video downloadedVideo = new Video(filePath, name, "1024*1024", FileUtils.getFileSize(size), System.currentTimeMillis(), 0, count);
                    JsonElement videoId = video.get("id");
                    if (null != videoId) {
                        downloadedVideo.setId(videoId.getAsInt());
                    }
                    VideoManager.getInstance().addVideo(downloadedVideo);
                }
            }

            // Sent only when the loop finished with every item either present or downloaded.
            MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskDoneInfo(json));
        } catch (Exception e) {
            MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
            LogUtils.getInstance().errorLog(TAG, "downloadVideo", "109", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns the "delete" and "list" arrays into text lines and hands them to VideoManager; errors,
     * including a null json, are only logged and no reply is sent.
     */
    public void updatePlayList(JsonObject json){
        try{
            StringBuffer dSb = new StringBuffer();
            StringBuffer lSb = new StringBuffer();
            JsonArray dArray = json.getAsJsonArray("delete");
            JsonArray lArray = json.getAsJsonArray("list");
            String name = json.get("playlistName").getAsString();

            // Each entry becomes "name,contentLength,times," plus CRLF, with a comma after every
            // field. Example: {name:"a.mp4",contentLength:"10",times:"2"} gives "a.mp4,10,2,\r\n".
            for(int i = 0; i < dArray.size(); i++){
                JsonObject j = dArray.get(i).getAsJsonObject();
                dSb.append(j.get("name").getAsString()).append(",");
                dSb.append(j.get("contentLength").getAsString()).append(",");
                dSb.append(j.get("times").getAsString()).append(",");
                dSb.append("\r\n");
            }

            for(int i = 0; i < lArray.size(); i++){
                JsonObject j = lArray.get(i).getAsJsonObject();
                lSb.append(j.get("name").getAsString()).append(",");
                lSb.append(j.get("contentLength").getAsString()).append(",");
                lSb.append(j.get("times").getAsString()).append(",");
                lSb.append("\r\n");
            }
            // The deletions are checked against the current list before updatePlayListByName
            // replaces it; when a deleted video was in use, playback moves to the next one.
            boolean isDeleteUsed = VideoManager.getInstance().isDeleteUseByCloud(name, dSb.toString());
            VideoManager.getInstance().updatePlayListByName(name, lSb.toString());
            if(isDeleteUsed) {
                VideoManager.getInstance().next();
            }
        }catch (Exception e) {
            LogUtils.getInstance().errorLog(TAG, "updatePlayList", "117", e.getMessage());
            e.printStackTrace();
        }
    }

    public void openTimer(JsonObject json){
        // The time zone is set before the begin and end times reach SettingManager; a missing
        // field throws to the caller, since there is no handler here.
        String zone = json.get("zone").getAsString();
        TimeUtils.setTimeZone(zone);
        String beginTime = json.get("begin").getAsString();
        String endTime = json.get("end").getAsString();
        SettingManager.getInstance().openTimer(beginTime, endTime);
    }

    public void setPlayVideo(JsonObject json){
        // A command without "index" is ignored.
        if(json.has("index")){
            int playIndex = json.get("index").getAsInt();
            VideoManager.getInstance().play(playIndex);
        }
    }

    public void setPauseOrContinue(JsonObject json){
        // A value of 1 pauses and any other value resumes; a command without "pause" does nothing.
        if(json.has("pause")){
            int pause = json.get("pause").getAsInt();
            if(1 == pause){
                VideoManager.getInstance().pause();
            }else{
                VideoManager.getInstance().resume();
            }
        }
    }

    public void removeFile(JsonObject json){
        try{
            // Picks the deletion call for every name: 0 uses deleteUsedListVideo, anything else
            // uses deleteByVideoList; an exception stops the remaining names.
            int used = json.get("videolist").getAsInt();
            JsonArray dArray = json.getAsJsonArray("deletelist");
            for(int i = 0; i < dArray.size(); i ++){
                String name = dArray.get(i).getAsJsonObject().get("name").getAsString();
                if(used == 0){
                    VideoManager.getInstance().deleteUsedListVideo(name);
                }else{
                    VideoManager.getInstance().deleteByVideoList(name);
                }
            }
        }catch (Exception e){
            LogUtils.getInstance().errorLog(TAG, "removeFile", "165", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes every key that is present into mDevicesState and sets a matching 0/1 flag, so
     * setShader at the end can tell which settings changed; "startmotor" is stored but gets no
     * flag.
     */
    public void setShaderInfo(JsonObject json){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strSetDate = "";

        int bright = 0;                //亮度
        if(json.has("lighten")){
            bright = 1;
            DseeAppliction.mDevicesState.setBrightness(json.get("lighten").getAsInt());
        }

        int angle = 0;                 //角度
        if(json.has("angle")){
            angle = 1;
            DseeAppliction.mDevicesState.setAngle(json.get("angle").getAsInt());
        }

        int isTimer = 0;            //是否开定时
        if(json.has("isTiming")){
            isTimer = 1;
            DseeAppliction.mDevicesState.setOpenTimer(json.get("isTiming").getAsInt());
            // "time", "begin" and "end" are read only when timing is on; the time is formatted in
            // the default time zone, and strSetDate stays empty otherwise.
            if(1 == DseeAppliction.mDevicesState.getOpenTimer()){
                long mill = json.get("time").getAsLong();
                strSetDate = sdf.format(new Date(mill));

                DseeAppliction.mDevicesState.setBootTime(json.get("begin").getAsString());
                DseeAppliction.mDevicesState.setShutDownTime(json.get("end").getAsString());
            }
        }

        int volume = 0;           //音量
        if(json.has("volume")){
            volume = 1;
            DseeAppliction.mDevicesState.setVolume(json.get("volume").getAsInt());
        }

        int isSetBreath = 0;              //是否呼吸灯
        if(json.has("breath")){
            isSetBreath = 1;
            int breath = json.get("breath").getAsInt();
            // The stored value is the inverse of the received one (1 becomes 0, anything else 1);
            // getShaderInfo inverts it back, so the report echoes what was sent.
            if(1 == breath){
                DseeAppliction.mDevicesState.setBreath(0);
            }else{
                DseeAppliction.mDevicesState.setBreath(1);
            }
        }

        int btConnect = 0;            //是否连接蓝牙
        if(json.has("speaker")){
            btConnect = 1;
            DseeAppliction.mDevicesState.setBluetooth(json.get("speaker").getAsInt());
        }

        if(json.has("startmotor")){
            DseeAppliction.mDevicesState.setStartMotor(json.get("startmotor").getAsInt());
        }

        int horOffset = 0;            //水平偏移
        if(json.has("horOffset")){
            horOffset = 1;
            DseeAppliction.mDevicesState.setHorOffset(json.get("horOffset").getAsInt());
        }

        int verOffset = 0;            //垂直偏移
        if(json.has("verOffset")){
            verOffset = 1;
            DseeAppliction.mDevicesState.setVerOffset(json.get("verOffset").getAsInt());
        }

        int mode = 0;            //模式
        if(json.has("mode")){
            mode = 1;
            DseeAppliction.mDevicesState.setMode(json.get("mode").getAsInt());

            // The radius, spread and all four zone fields are required when mode is non-zero; mode
            // 0 leaves the old values in place.
            if(json.get("mode").getAsInt() != 0) {
                DseeAppliction.mDevicesState.setRadius(json.get("radius").getAsInt());
                DseeAppliction.mDevicesState.setSpreadvalue(json.get("spreadvalue").getAsInt());
                DseeAppliction.mDevicesState.setZone1_angle(json.get("zone1_angle").getAsInt());
                DseeAppliction.mDevicesState.setZone1_distance(json.get("zone1_distance").getAsInt());
                DseeAppliction.mDevicesState.setZone2_angle(json.get("zone2_angle").getAsInt());
                DseeAppliction.mDevicesState.setZone2_distance(json.get("zone2_distance").getAsInt());
                DseeAppliction.mDevicesState.setZone3_angle(json.get("zone3_angle").getAsInt());
                DseeAppliction.mDevicesState.setZone3_distance(json.get("zone3_distance").getAsInt());
                DseeAppliction.mDevicesState.setZone4_angle(json.get("zone4_angle").getAsInt());
                DseeAppliction.mDevicesState.setZone4_distance(json.get("zone4_distance").getAsInt());
            }
        }

        int testmode = 0;
        if(json.has("testmode")){
            testmode = 1;
            DseeAppliction.mDevicesState.setTestmode(json.get("testmode").getAsInt());
        }

        // The flags are passed in a fixed order that must match setShader's parameters.
        SettingManager.getInstance().setShader(bright, angle, isTimer, volume, isSetBreath, btConnect, horOffset, verOffset, mode, testmode ,strSetDate);
    }


    /**
     * Builds the type 1 report: the named playlist's videos, all playlist names, all local videos
     * and a snapshot of device state.
     */
    public String getDeviceInfo(JsonObject json){
        String listname = null;
        if(json != null){
            listname = json.get("listName").getAsString();
        }

        String currentName = null;
        // Guards useListIndex against the list size; when it is out of range, currentName stays
        // null and a null listname matches no playlist, so "list" is empty.
        if(VideoManager.getInstance().getPlayList().size() > VideoManager.useListIndex) {
            currentName = VideoManager.getInstance().getPlayList().get(VideoManager.useListIndex).getName();
            // With a null json, or a "listName" that is empty, the report falls back to the
            // playlist in use.
            if(TextUtils.isEmpty(listname)){
                listname = currentName;
            }
        }else{
            LogUtils.getInstance().errorLog(TAG, "getDeviceInfo", "", "useListIndex=" + VideoManager.useListIndex);
        }

        JsonObject obj = new JsonObject();

        JsonArray videoList = new JsonArray();
        List<Video> videos = new ArrayList<>();
        for(PlayList list : VideoManager.getInstance().getPlayList()){
            // Only the first playlist with a matching name is used.
            if(list.getName().equals(listname)){
                videos.addAll(list.getList());
                break;
            }
        }

        for(Video video : videos){
            JsonObject j = new JsonObject();
            j.addProperty("name", video.getName());
            j.addProperty("times", video.getCount());
            j.addProperty("contentLength", video.getSize());
            j.addProperty("id", video.getId());
            videoList.add(j);
        }

        JsonArray listNameList = new JsonArray();
        for(PlayList list : VideoManager.getInstance().getPlayList()){
            JsonObject j = new JsonObject();
            j.addProperty("name", list.getName());
            listNameList.add(j);
        }

        JsonArray videoNameList = new JsonArray();
        for(Video video : VideoManager.getInstance().getLocalVideoList()){
            JsonObject v = new JsonObject();
            v.addProperty("name", video.getName());
            v.addProperty("length", video.getSize());
            v.addProperty("playPeriod", video.getPeriod());
            v.addProperty("id", video.getId());
            videoNameList.add(v);
        }

        obj.add("list", videoList);
        obj.add("playlistlist", listNameList);
        obj.add("videolist", videoNameList);

        obj.addProperty("type", 1);
        obj.addProperty("deviceSn", DseeAppliction.AP_NAME);
        obj.addProperty("isTiming", DseeAppliction.mDevicesState.getOpenTimer());
        // Reported in seconds, not milliseconds.
        obj.addProperty("current", TimeUtils.getNowMills()/1000);
        obj.addProperty("begin", DseeAppliction.mDevicesState.getBootTime());
        obj.addProperty("end", DseeAppliction.mDevicesState.getShutDownTime());
        obj.addProperty("status", DseeAppliction.mDevicesState.getIsRun());
        obj.addProperty("IP", IpAdressUtils.getIp());
        // The zone is a fixed string and does not follow TimeUtils.setTimeZone.
        obj.addProperty("zone", "CST-8");
        obj.addProperty("storage", FileUtils.getFileSize(DseeAppliction.mDevicesState.getResidualSpace()));
        // Versions are built as "major.minor" from the two stored parts, the same way for the FPGA
        // and MCU lines below.
        obj.addProperty("version", DseeAppliction.mDevicesState.getCoreVersion1() + "." + DseeAppliction.mDevicesState.getCoreVersion2());
        obj.addProperty("master", (DseeAppliction.mDevicesState.isMainMode()) ? "1" : "0");
        obj.addProperty("fpgaVersion", DseeAppliction.mDevicesState.getFpgaVersion1() + "." + DseeAppliction.mDevicesState.getFpgaVersion2());
        obj.addProperty("mcuVersion", DseeAppliction.mDevicesState.getBasicVersion1() + "." + DseeAppliction.mDevicesState.getBasicVersion2());
        obj.addProperty("switchTime", DseeAppliction.mDevicesState.getSwitchType());
        obj.addProperty("playindex", VideoManager.mIndex);
        obj.addProperty("listname", listname);
        obj.addProperty("currentlistindex", VideoManager.useListIndex);
        obj.addProperty("currentlistname", currentName);
        obj.addProperty("motorspeed", DseeAppliction.mDevicesState.getDeviceSpeed());
        obj.addProperty("rc", DseeAppliction.mDevicesState.getRemoteControlSwitch());
        obj.addProperty("secure", DseeAppliction.mDevicesState.getMotorEmergency());
        // Reported as 1 or 0 from the preference, which counts as off when it was never set.
        obj.addProperty("adver", SPUtils.getInstance("belneTiaSP").getBoolean("isOpenAdvertising", false) ? 1 : 0);
        return obj.toString();
    }

    /**
     * Builds the type 5 settings report from the same mDevicesState fields that setShaderInfo
     * writes.
     */
    public String getShaderInfo(){
        JsonObject obj = new JsonObject();

        obj.addProperty("type", 5);
        obj.addProperty("deviceSn", DseeAppliction.AP_NAME);
        obj.addProperty("lighten", DseeAppliction.mDevicesState.getBrightness());
        obj.addProperty("angle", DseeAppliction.mDevicesState.getAngle());
        obj.addProperty("isTiming", DseeAppliction.mDevicesState.getOpenTimer());
        obj.addProperty("begin", DseeAppliction.mDevicesState.getBootTime());
        obj.addProperty("end", DseeAppliction.mDevicesState.getShutDownTime());
        obj.addProperty("master", (DseeAppliction.mDevicesState.isMainMode()) ? "1" : "0");
        obj.addProperty("volume", DseeAppliction.mDevicesState.getVolume());
        if(1 == DseeAppliction.mDevicesState.getBreath()){
            obj.addProperty("breath", 0);
        }else{
            obj.addProperty("breath", 1);
        }

        obj.addProperty("speaker", DseeAppliction.mDevicesState.getBluetooth());
        obj.addProperty("startmotor", DseeAppliction.mDevicesState.getStartMotor());
        obj.addProperty("horOffset", DseeAppliction.mDevicesState.getHorOffset());
        obj.addProperty("verOffset", DseeAppliction.mDevicesState.getVerOffset());
        obj.addProperty("mode", DseeAppliction.mDevicesState.getMode());
        obj.addProperty("testmode", DseeAppliction.mDevicesState.getTestmode());
        obj.addProperty("radius", DseeAppliction.mDevicesState.getRadius());
        obj.addProperty("spreadvalue", DseeAppliction.mDevicesState.getSpreadvalue());
        obj.addProperty("zone1_angle", DseeAppliction.mDevicesState.getZone1_angle());
        obj.addProperty("zone1_distance", DseeAppliction.mDevicesState.getZone1_distance());
        obj.addProperty("zone2_angle", DseeAppliction.mDevicesState.getZone2_angle());
        obj.addProperty("zone2_distance", DseeAppliction.mDevicesState.getZone2_distance());
        obj.addProperty("zone3_angle", DseeAppliction.mDevicesState.getZone3_angle());
        obj.addProperty("zone3_distance", DseeAppliction.mDevicesState.getZone3_distance());
        obj.addProperty("zone4_angle", DseeAppliction.mDevicesState.getZone4_angle());
        obj.addProperty("zone4_distance", DseeAppliction.mDevicesState.getZone4_distance());

        return obj.toString();
    }

    /**
     * Builds the type 8 Bluetooth report; "currBt" is added only while a current device is set.
     */
    public String getBtList(){
        JsonObject object = new JsonObject();
        object.addProperty("type", 8);
        object.addProperty("deviceSn", DseeAppliction.AP_NAME);
        object.addProperty("status", BluetoothReceiver.isConnect ? 1 : 0);
        if(null != BluetoothReceiver.mCurrentBt) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty("name", BluetoothReceiver.mCurrentBt.getName());
            jobj.addProperty("address", BluetoothReceiver.mCurrentBt.getAddress());

            object.add("currBt", jobj);
        }
        JsonArray list = new JsonArray();
        for(BtInfo bt : BluetoothReceiver.mBluetoothList){
            JsonObject obj = new JsonObject();
            obj.addProperty("name", bt.getName());
            obj.addProperty("address", bt.getAddress());
            list.add(obj);
        }
        Log.d(TAG, "上报的列表数量：" + BluetoothReceiver.mBluetoothList);
        object.add("btList", list);
        return object.toString();
    }

    /**
     * Downloads a firmware or app file and acts on its extension: "bin" and "pof" are sent through
     * Xmodem and the device then reboots, "apk" goes to UpdateUtils, and any other type gets only
     * the done reply.
     */
    public void updateSoftware(JsonObject json){
        FileUtils.createFolder(mFilePathRoot);
        String url = json.get("url").getAsString();
        String fileName = getNameFromUrl(url);
        String fileType = getTypeFromUrl(url);
        String filePath = mFilePathRoot + fileName;
        File file = new File(filePath);
        // Any old copy is removed first, since downloadFile appends to an existing file.
        FileUtils.deleteFile(file);
        Log.d(TAG, "begin to download software name=" + fileName + ", fileType=" + fileType);
        long size = downloadFile(url, file);
        if(size > 0){
            Log.d(TAG, "download software success");
            // The done reply goes out before the file is flashed or installed, because a bin or
            // pof update ends in a reboot.
            MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskDoneInfo(json));
            switch (fileType){
                case "bin":
                    XmodemManager.getInstance().sendFile(Constant.UPDATE_BIN_FILE, filePath);
                    ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                    break;
                case "pof":
                    XmodemManager.getInstance().sendFile(Constant.UPDATE_POF_FILE, filePath);
                    ShellUtils.execCmd(Constant.REBOOT_PHONE, true);
                    break;
                case "apk":
                    UpdateUtils.getInstance().updateVersion(filePath);
                    break;
            }
        }else{
            MQTTManager.getInstance().sendMsg(MQTTManager.getInstance().getTaskErrorInfo(json));
        }
    }

    /**下载文件，失败或大小不一致时重新下载*/
    private long downloadFile(String fileUrl, File file){
        // Returns the byte count once a pass receives exactly the announced length, otherwise -1.
        // fileSize starts at 1 so the loop runs at least once with receivedSize 0; an empty body
        // ends with 0, which callers treat as failure.
        long receivedSize = 0;
        long fileSize = 1;
        InputStream httpInputStream = null;
        FileOutputStream downloadOutputStream = null;

        try{
            long startMill = System.currentTimeMillis();

            //空格转义
            String encodeFileUrl = fileUrl.replace(" ", "%20");

            int readLength = 0;
            int downTryTimes = 0;
            int bufferLength = 2048;
            byte[] buffer = new byte[bufferLength];
            while (receivedSize != fileSize) {
                try {
                    // Every pass restarts from zero bytes, so a partial file must already be gone
                    // before it starts.
                    receivedSize = 0;
                    URL url = new URL(encodeFileUrl);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(10 * 1000);
                    urlConnection.setReadTimeout(10 * 1000);
                    // Asking for the identity encoding keeps the body uncompressed, so the byte
                    // count read can be compared with the content length.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpInputStream = urlConnection.getInputStream();//获得数据流

                    // Append mode is the reason a mismatched pass and every exception delete the
                    // file before the next pass.
                    downloadOutputStream = new FileOutputStream(file, true);
                    fileSize = urlConnection.getContentLength();

                    Log.d(TAG, "开始下载fileSize=" + fileSize);

                    while ((readLength = httpInputStream.read(buffer)) > 0) { //读出数据并写入本地文件
                        receivedSize += readLength;
                        downloadOutputStream.write(buffer, 0, readLength);
                    }
                    downloadOutputStream.flush();
                    // Synced to storage before the size check, so a reported success means the
                    // bytes have reached the file system.
                    downloadOutputStream.getFD().sync();
                    //服务器未给出长度（分块传输或超过 2 GB）时，完整读到结尾即为整个文件
                    if(fileSize < 0){
                        fileSize = receivedSize;
                    }
                    // The exception thrown here is caught by the inner handler below, which
                    // deletes the file, waits 5 s and rethrows because the counter is above 6, so
                    // the method returns -1.
                    if(downTryTimes > 8){
                        throw new Exception("download timeout: " + encodeFileUrl);
                    }
                    //不完整时丢弃本次数据，重新下载
                    if(receivedSize != fileSize){
                        FileUtils.closeIO(httpInputStream, downloadOutputStream);
                        FileUtils.deleteFile(file);
                    }
                    // One counter serves both mismatched passes and exceptions, so both count
                    // toward the limits.
                    downTryTimes++;
                } catch (Exception ex) {
                    Log.d(TAG, "download down fail, exception=" + ex.getMessage());
                    FileUtils.closeIO(httpInputStream, downloadOutputStream);
                    FileUtils.deleteFile(file);
                    // An interrupt during this wait reaches the outer handler and ends the
                    // download with -1.
                    Thread.sleep(5 * 1000);

                    //1小时内未完成或重试次数过多则放弃
                    if(System.currentTimeMillis() - startMill >= DateUtils.HOUR_IN_MILLIS || downTryTimes > 6){
                        throw new Exception("download timeout: " + encodeFileUrl);
                    }
                    downTryTimes++;
                    Log.d(TAG, "download down exception, try times=" + downTryTimes);
                }
            }

            FileUtils.closeIO(httpInputStream, downloadOutputStream);
            Log.d(TAG, "结束下载receivedSize=" + receivedSize);

            if(receivedSize != fileSize){
                FileUtils.deleteFile(file);
                LogUtils.getInstance().errorLog(TAG, "downloadFile", "398", "download file size not right");
                return -1;
            }
            LogUtils.getInstance().infoLog(TAG, "downloadFile", "744", "download file success:" + fileUrl);
            // fileSize equals receivedSize here, so this is the number of bytes written.
            return fileSize;
        }catch (Exception ex) {
            LogUtils.getInstance().errorLog(TAG, "downloadFile", "398", ex.getMessage());
            FileUtils.closeIO(httpInputStream, downloadOutputStream);
            FileUtils.deleteFile(file);
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * True only for a non-empty local file whose size matches the server's content length, or
     * whose server length cannot be found; a mismatched or unreachable-URL file is deleted so the
     * caller's append-mode download starts empty.
     */
    private boolean isFileExist(String fileUrl, File file){
        if(file != null && file.exists() && file.length() > 0) {
            // 查询网络上的的大小
            String encodeFileUrl = fileUrl.replace(" ", "%20");
            URLConnection connection = null;
            try {
                // openConnection does not contact the server; a malformed URL is an IOException
                // here, and the file is deleted.
                connection = new URL(encodeFileUrl).openConnection();
            } catch (IOException e) {
                Log.e(TAG, "openConnection error on " + fileUrl );
                e.printStackTrace();
                FileUtils.deleteFile(file);
                return false;
            }
            // The request happens here, just to read headers; a failed request or a missing length
            // gives -1, which keeps the local file.
            long networkFileSize = connection.getContentLength();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }

            // 查询本地的大小
            long localFileSize = file.length();

            // 网络大小未知（无网络或服务器未给出长度）时保留本地文件
            if (networkFileSize >= 0 && localFileSize != networkFileSize) {
                // Deleting here means the append-mode downloadFile the caller runs next writes
                // into an empty file.
                FileUtils.deleteFile(file);
                return false;
            }

            /**
             * 文件存在，并且本地大小一致，直接返回true
             */
            return true;
        }else{
            return false;
        }
    }
}
