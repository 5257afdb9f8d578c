/*
 * Loads a library of local video files and a set of named playlists stored as JSON in shared
 * preferences, selects the active playlist, and drives one MediaPlayer through it on a
 * SurfaceHolder. Control flows surfaceCreated → startPlay → play(int) → prepareAsync → onPrepared,
 * which starts playback only in main mode; onCompletion and onError then advance through next or
 * play according to each video's count. Static fields usePlayList, mIndex, useListIndex and
 * mIntervalTime are shared with other classes, and edits made through usePlayList are persisted by
 * serializing listList. Advertising mode swaps the preference keys and media folder, and
 * buildAdsList then generates an hourly list of about two minutes. initPlayer must run first,
 * because it creates the player and registers the surface callback that enables playback.
 */
package com.belnetia.capabilities.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belnetia.MainActivity;
import com.belnetia.capabilities.mqtt.MQTTManager;
import com.belnetia.capabilities.mqtt.TaskManager;
import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.socket.SocketManager;
import com.belnetia.capabilities.timer.TimerManager;
import com.belnetia.global.Constant;
import com.belnetia.global.DseeAppliction;
import com.belnetia.model.Advertising;
import com.belnetia.model.PlayList;
import com.belnetia.model.Video;
import com.belnetia.util.FileUtils;
import com.belnetia.util.GsonUtil;
import com.belnetia.util.LogUtils;
import com.belnetia.util.SPUtils;
import com.belnetia.util.TimeUtils;
import com.belnetia.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the player and surface listeners itself, so the single instance from getInstance
 * receives every event for the one MediaPlayer it owns.
 */
public class VideoManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    /**
     * Created lazily by getInstance; mLock guards only that first construction.
     */
    private static VideoManager mInstance;
    private static Object mLock = new Object();

    private final String TAG = "VideoManager";

    /**
     * Values held in mPlayState; STATE_STOP also covers "never started" and "finished".
     */
    public static final int STATE_STOP = 0;//停止
    public static final int STATE_PLAY = 1;//正在播发
    public static final int STATE_PAUSE = 2;//暂停

    //当前正在使用的列表序号
    public static int useListIndex = 0;

    //全部类表
    private List<PlayList> listList = new ArrayList<>();

    //本地所有素材列表
    private List<Video> videoList = new ArrayList<>();

    //使用中的播放列表
    public static List<Video> usePlayList = new ArrayList<>();

    /**
     * Preference keys that setAdvertisingMode switches, so normal and advertising modes each keep
     * their own saved lists and active index.
     */
    private String listListSPKey = "playList";
    private String useListIndexSPKey = "useListIndex";

    //上次开始播放的时间
    private long mLastTime;
    //播放间隔，大于500毫秒时每次播放前延迟
    public static int mIntervalTime = 500;
    /**
     * Surface given to the player in onPrepared; set by initPlayer.
     */
    public SurfaceHolder mHolder;
    private MediaPlayer mMediaPlayer;
    /**
     * Folder scanned for videos and the prefix for playlist entries that have no path; advertising
     * mode and checkTomorrowAds change it and copy it into TaskManager.mFilePathRoot and
     * SocketManager.mFilePath.
     */
    private String mVideoPath = Constant.LOAD_VIDEO;
    public static int mIndex = 0;//视频播放序号
    /**
     * Completions of the current video since play(int) reset it; onCompletion compares it with the
     * video's count.
     */
    private int mPlayCount = 0;
    private int mPlayState = STATE_STOP;
    /**
     * True only between surfaceCreated and surfaceDestroyed; play(int) does nothing while it is
     * false.
     */
    private boolean isPrepare = false;
    /**
     * Message codes posted to MainActivity.mHandler: SHOW_BLACK before a video is switched or
     * stopped, HIDE_BLACK 300 ms after playback starts.
     */
    private final int HIDE_BLACK = 101;
    private final int SHOW_BLACK = 102;

    /**
     * Serializes addVideo calls with each other only; the other methods touch the same lists
     * without taking it.
     */
    Object addVideoLock = new Object();

    /**
     * The whole setup sits in one try block, so any exception skips the remaining steps and leaves
     * usePlayList as its initial empty list.
     */
    private VideoManager() {
        try {
            //加载本地素材
            videoList.addAll(scanLocalVideo(new ArrayList<Video>(), new File(mVideoPath)));
            SPUtils.getInstance("belneTiaSP").remove("localVideo");
            SPUtils.getInstance("belneTiaSP").remove("advertisingLocalVideo");
            //加载类表
            listList.addAll(GsonUtil.GsonToList(SPUtils.getInstance("belneTiaSP").getString(listListSPKey), PlayList.class));
            //如果本地保存的有播放列表，自动放到新列表中，并在本地清除
            String str = SPUtils.getInstance("belneTiaSP").getString("playInfo", null);
            // Migrates the older "playInfo" key: its videos go into list 0, or into a new
            // "playlist.txt" list when none exist. The key is removed so the merge happens only
            // once.
            if (str != null) {
                List<Video> list = GsonUtil.GsonToList(str, Video.class);
                SPUtils.getInstance("belneTiaSP").remove("playInfo");
                if (list.size() > 0) {
                    if (listList.size() <= 0) {
                        listList.add(new PlayList("playlist.txt", list));
                    } else if (listList.size() > 0) {
                        listList.get(0).getList().addAll(list);
                    }
                    //保存
                    SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
                }
            }
            //如果列表是空的，就加载默认类表
            if (listList.size() <= 0) {
                // Falls back to a single list containing every scanned file, so listList.get(0)
                // below always has an element.
                Log.d(TAG, "empty listlit, add video list to it");
                listList.add(new PlayList("playlist.txt", videoList));
                SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
            }

            // A blank name on list 0 is replaced, because the lookups by name in this class
            // compare list names.
            if (TextUtils.isEmpty(listList.get(0).getName())) {
                Log.d(TAG, "0 play list name not right, set to playlist.txt");
                listList.get(0).setName("playlist.txt");
                SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
            }
            // Example: a stored index of 3 with only 2 saved lists is reset to 0 before being
            // mirrored to the device state.
            useListIndex = SPUtils.getInstance("belneTiaSP").getInt(useListIndexSPKey, 0);
            //容错，如果当前使用列表越界，失败为0
            if (useListIndex < 0 || useListIndex >= listList.size()) {
                useListIndex = 0;
            }
            Log.d(TAG, "一开始读到当前正在使用的列表序号 = " + useListIndex);
            DseeAppliction.mDevicesState.setUseListIndex(useListIndex);
            //当前正在使用中的播放列表
            usePlayList = listList.get(useListIndex).getList();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getInstance().errorLog(TAG, "Init VideoManager", "194", e.getMessage());
        }
    }

    /**
     * Double-checked creation; later calls return the existing instance without locking.
     */
    public static VideoManager getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new VideoManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Walks the folder recursively and appends matches to the given list, which it also returns; a
     * missing folder returns the list unchanged. listFiles is used only for the filter's side
     * effects and its result is discarded. Extensions are compared case-insensitively, so
     * "clip.MP4" matches, while "a.tar.gz" does not because only the text from the last dot
     * counts.
     */
    public List<Video> scanLocalVideo(final List<Video> videos, File file) {
        if (!file.exists()) return videos;
        file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                int i = fileName.lastIndexOf('.');
                if (i != -1) {
                    String extension = fileName.substring(i);
                    if (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".3gp") ||
                            extension.equalsIgnoreCase(".wmv") || extension.equalsIgnoreCase(".ts") ||
                            extension.equalsIgnoreCase(".rmvb") || extension.equalsIgnoreCase(".mov") ||
                            extension.equalsIgnoreCase(".m4v") || extension.equalsIgnoreCase(".avi") ||
                            extension.equalsIgnoreCase(".m3u8") || extension.equalsIgnoreCase(".3gpp") ||
                            extension.equalsIgnoreCase(".3gpp2") || extension.equalsIgnoreCase(".mkv") ||
                            extension.equalsIgnoreCase(".flv") || extension.equalsIgnoreCase(".divx") ||
                            extension.equalsIgnoreCase(".f4v") || extension.equalsIgnoreCase(".rm") ||
                            extension.equalsIgnoreCase(".asf") || extension.equalsIgnoreCase(".ram") ||
                            extension.equalsIgnoreCase(".mpg") || extension.equalsIgnoreCase(".v8") ||
                            extension.equalsIgnoreCase(".swf") || extension.equalsIgnoreCase(".m2v") ||
                            extension.equalsIgnoreCase(".asx") || extension.equalsIgnoreCase(".ra") ||
                            extension.equalsIgnoreCase(".ndivx") || extension.equalsIgnoreCase(".xvid")) {
                        // Records absolute path, file name, a fixed size string, formatted file
                        // length and modification time for each matching file.
                        Video video = new Video(pathname.getAbsolutePath(), fileName, "1024*1024",
                                FileUtils.getFileSize(pathname.length()), pathname.lastModified(), 0L, 1);
                        videos.add(video);
                        return true;
                    } else if (extension.equalsIgnoreCase(".apk") || extension.equalsIgnoreCase(".pof")
                            || extension.equalsIgnoreCase(".bin")) {
                        // Files with these extensions are deleted from disk during the scan.
                        pathname.delete();
                    }
                } else if (pathname.isDirectory()) {
                    scanLocalVideo(videos, pathname);
                }
                return false;
            }
        });
        return videos;
    }

    /**
     * 绑定SurfaceHolder并创建播放器
     */
    public void initPlayer(SurfaceHolder holder) {
        // Registering this object as the callback is what later sets isPrepare and starts playback
        // in surfaceCreated.
        this.mHolder = holder;
        this.mHolder.addCallback(this);
        this.mHolder.setKeepScreenOn(true);
        createMediaPlayer();
    }

    /**
     * Builds a fresh player with every listener pointing at this object; onError calls it again
     * after releasing a failed player.
     */
    private void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * 开始播放
     */
    public void startPlay() {
        // Resets to the first video with a non-negative count. Example: counts [-1, 2] → mIndex 0
        // is skipped and next() plays index 1.
        Log.d(TAG, "播放第一个有效素材");
        if (isAllJump()) {
            return;
        }
        //有可能播放列表是空的
        if (usePlayList.size() <= 0) {
            Log.d(TAG, "usePlayList is empty");
            return;
        }

        mIndex = 0;
        if (usePlayList.get(0).getCount() > -1) {
            play(mIndex);
        } else {
            next();
        }
    }

    /**
     * 播放当前视频
     */
    public void play(int playIndex) {
        // Guards run in order: surface ready, device running, list not empty. An index past either
        // end wraps around; with 3 videos, 3 becomes 0 and -1 becomes 2.
        Log.d(TAG, "播放:" + playIndex);

        //播放初始化未完成、列表为空
        if (!isPrepare) {
            Log.d(TAG, "surface not prepared");
            return;
        }
        if (DseeAppliction.mDevicesState.getIsRun() == 0) {
            Log.d(TAG, "device is not run circle");
            return;
        }
        if (usePlayList == null || usePlayList.size() == 0) {
            Log.d(TAG, "play list is empty");
            return;
        }
        //调用此方法就播放视频
        if (playIndex >= usePlayList.size()) {
            playIndex = 0;
        } else if (playIndex < 0) {
            playIndex = usePlayList.size() - 1;
        }
        //容错，防止播放出现异常循环
        try {
            // Starts closer than 500 ms apart are ignored. If the clock has moved backwards, the
            // difference is negative, so the timestamp is reset and the caller's thread sleeps 1 s
            // before calling next().
            if (System.currentTimeMillis() - mLastTime > 500) {
                mLastTime = System.currentTimeMillis();
                // Stops the player when the recorded state is not STOP, and also when the state
                // says STOP but the player is still playing.
                if (mPlayState != STATE_STOP) {
                    stop();
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        stop();
                    }
                }
                MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
                Video video = usePlayList.get(playIndex);
                // mIndex is set and the repeat count cleared before the start, so onCompletion
                // counts plays of this video from zero.
                mIndex = playIndex;
                mPlayCount = 0;
                // The index is cast to a byte, so values above 127 wrap; for example 200 is sent
                // as -56.
                SerialPortManager.getInstance().preparePlayIndex((byte) (mIndex));
                Log.d(TAG, "mMediaPlayer.setDataSource = " + video.getPath());
                // reset returns the player to its idle state, which setDataSource requires.
                // prepareAsync returns at once, and playback continues in onPrepared.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(video.getPath());
                mMediaPlayer.prepareAsync();
            } else if (System.currentTimeMillis() - mLastTime < 0) {
                //时间错乱，重新赋值
                Log.d(TAG, "play time error");
                mLastTime = System.currentTimeMillis();
                Thread.sleep(1000);
                next();
            }
        } catch (Exception e) {
            // playIndex has already been wrapped into range here, so it names the video that
            // failed.
            LogUtils.getInstance().errorLog(TAG, "play", "195", usePlayList.get(playIndex).getName() + " " + e.getMessage());
            e.printStackTrace();
            MQTTManager.getInstance().uploadPlayError(usePlayList.get(playIndex), "play error");
            //跳过当前素材
            // The skip runs 10 s later on the main thread, so the caller (the UI thread from
            // surfaceCreated) is not held. Without the pause, a file that always fails would be
            // retried continuously.
            MainActivity.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            }, 10000);
        }
    }

    /**
     * Plays an arbitrary path without changing mIndex or mPlayCount and without the surface,
     * run-state and 500 ms checks; failures are only printed.
     */
    public void play(String path) {
        try {
            if (mPlayState != VideoManager.STATE_STOP) {
                stop();
            } else {
                if (mMediaPlayer.isPlaying()) {
                    stop();
                }
            }
            //调用此方法就播放视频
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        // Acts only while the player is really playing and not already paused; in main mode the
        // serial link is told to stop first.
        if (mPlayState != STATE_PAUSE && mMediaPlayer.isPlaying()) {
            if (DseeAppliction.mDevicesState.isMainMode()) {
                SerialPortManager.getInstance().slaveStopPlay();
            }
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayState = STATE_PAUSE;
            LogUtils.getInstance().infoLog(TAG, "pause", "209", String.valueOf(mIndex));
        }
    }

    /**
     * 继续播放
     */
    public void resume() {
        // Starts the player from any state other than PLAY. In main mode it sends the serial start
        // instead of posting HIDE_BLACK.
        if (mPlayState != STATE_PLAY) {
            if (DseeAppliction.mDevicesState.isMainMode()) {
                SerialPortManager.getInstance().slaveStartPlay();
            } else {
                MainActivity.mHandler.sendEmptyMessageDelayed(HIDE_BLACK, 300);
            }
            try {
                mMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPlayState = STATE_PLAY;
            LogUtils.getInstance().infoLog(TAG, "resume", "225", String.valueOf(mIndex));
        }
    }

    /**
     * 停止
     */
    public void stop() {
        // mPlayState becomes STOP even when the player is null or stop() throws.
        LogUtils.getInstance().infoLog(TAG, "stop", "240", String.valueOf(mIndex));
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayState = STATE_STOP;
    }

    /**
     * Leaves mMediaPlayer null; createMediaPlayer must run again before anything can play, as
     * onError does.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public int getPlayState() {
        return mPlayState;
    }

    //下一个
    public void next() {
        if (isAllJump()) {
            return;
        }

        //循环到播放列表第一个
        mIndex++;
        if (mIndex >= usePlayList.size()) {
            mIndex = 0;
        }
        if (usePlayList.get(mIndex).getCount() < 0) {
            next();
        } else {
            play(mIndex);
        }
    }

    //上一个
    public void previous() {
        // Mirror of next(), moving backwards: counts [1, -1, 0] with mIndex 0 → wraps to 2 and
        // plays it.
        if (isAllJump()) {
            return;
        }

        //循环到播放列表最后一个
        mIndex--;
        if (mIndex < 0) {
            mIndex = usePlayList.size() - 1;
        }
        if (usePlayList.get(mIndex).getCount() < 0) {
            previous();
        } else {
            play(mIndex);
        }
    }

    //最后一个
    public void playLast() {
        // With an empty list this passes -1, which play(int) rejects at its empty-list check.
        play(usePlayList.size() - 1);
    }

    //第一个
    public void playFirst() {
        play(0);
    }

    /**
     * 容错，处于停止状态时播放下一个素材
     */
    public void checkPlayStatus() {
        // Retries playback by advancing one video whenever the state shows stopped.
        if (mPlayState == STATE_STOP) {
            next();
        }
    }


    /**
     * 通过播放列表，删除素材
     */
    public boolean deleteUsedListVideo(int index) {
        // Stops first if the current video is removed, deletes the entry, saves, then adjusts
        // mIndex on the main device only. Example: mIndex 2, delete index 0 → mIndex 1, so the
        // same video stays current. Deleting index 2 → mIndex 1, then next() plays the video that
        // moved into slot 2.
        if (index >= usePlayList.size() || index < 0) return false;

        //如果删除的是当前播放的素材，需要跳到下一个
        if (mIndex == index) {
            stop();
            MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
        }
        //播放列表是本地列表的引用，只删除播放列表就行
        usePlayList.remove(index);
        SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));

        if (isAllJump()) {
            return true;
        }

        //只有主机调整播放顺序
        if (!DseeAppliction.mDevicesState.isMainMode()) {
            return true;
        }
        if (mIndex == index) {
            mIndex--;
            next();
        } else if (mIndex > index) {
            mIndex--;
        }

        LogUtils.getInstance().infoLog(TAG, "deleteByCurrentList", "294", String.valueOf(index));
        return true;
    }

    /**
     * Only the first entry with the exact name is removed.
     */
    public void deleteUsedListVideo(String name) {
        for (int i = 0; i < usePlayList.size(); i++) {
            if (usePlayList.get(i).getName().equals(name)) {
                deleteUsedListVideo(i);
                return;
            }
        }
    }

    /**
     * 通过本地素材列表，删除素材
     */
    public boolean deleteByVideoList(int index) {
        //参数非法
        if (index >= videoList.size() || index < 0) return false;

        //素材正在播放需要进行播放下一个素材
        if (mPlayState != STATE_STOP) {
            // If the video being deleted is the one playing, playback moves to the next video
            // before its file is removed.
            if (usePlayList.size() > mIndex && videoList.size() > index && usePlayList.get(mIndex).getName().equals(videoList.get(index).getName())) {
                next();
            }
        }

        //删除失败就不移除本地素材
        if (!FileUtils.deleteFile(videoList.get(index).getPath())) return false;

        //删除全部列表中的该素材
        for (PlayList pl : listList) {
            // Only the first same-named entry per playlist is removed. The break right after
            // remove also keeps the for-each loop from continuing over a modified list, which
            // would throw ConcurrentModificationException.
            for (Video v : pl.getList()) {
                if (v.getName().equals(videoList.get(index).getName())) {
                    pl.getList().remove(v);
                    break;
                }
            }
        }
        SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));

        //删除本地列表
        videoList.remove(index);
        return true;
    }

    public void deleteByVideoList(String name) {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getName().equals(name)) {
                deleteByVideoList(i);
                return;
            }
        }
    }

    /**
     * 删除某个播放列表
     */
    public void deletePlayList(String listName) {
        // Matches exact names and deletes only the first matching list.
        for (int i = 0; i < listList.size(); i++) {
            if (listList.get(i).getName().equals(listName)) {
                deletePlayList(i);
                return;
            }
        }
    }

    public void deletePlayList(int index) {
        //默认列表不允许删除
        if (index <= 0) return;
        if (index >= listList.size()) return;
        //如果删除的是当前正在用的列表，就切换到正常列表
        if (useListIndex == index) {
            // Switching to list 0 first sets useListIndex to 0, so the shift below does not apply
            // in this case.
            usePlayList(0);
        }
        //移除播放列表，并保存
        listList.remove(index);
        //被删列表在当前使用列表之前，当前使用索引前移
        if (useListIndex > index) {
            useListIndex--;
            SPUtils.getInstance("belneTiaSP").put(useListIndexSPKey, useListIndex);
        }
        SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
    }

    public void deleteOtherAdvertisingList(String fileName) {
        for (int i = 0; i < listList.size(); i++) {
            // Uses substring matching and acts on the first list whose name contains fileName; if
            // that is list 0, deletePlayList ignores it.
            if (listList.get(i).getName().contains(fileName)) {
                deletePlayList(i);
                return;
            }
        }
    }

    /**
     * 选择某个列表使用
     */
    public void usePlayList(int index) {
        // Out-of-range indexes do nothing. startPlay runs before useListIndex is updated; it reads
        // only usePlayList, which has already been switched.
        if (index < listList.size() & index >= 0) {
            Log.d(TAG, "正在使用=" + index);
            MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
            //关闭正在播放的列表，切换列表
            stop();
            usePlayList = listList.get(index).getList();
            //播放
            startPlay();
            useListIndex = index;
            DseeAppliction.mDevicesState.setUseListIndex(useListIndex);
            SPUtils.getInstance("belneTiaSP").put(useListIndexSPKey, useListIndex);
        }
    }

    /**
     * 使用播放列表，通过列表名
     */
    public void usePlayList(String name) {
        // Exact name match; only the first matching list is selected.
        for (int i = 0; i < listList.size(); i++) {
            if (listList.get(i).getName().equals(name)) {
                usePlayList(i);
                break;
            }
        }
    }

    /**
     * 清空当前列表
     */
    public void clearPlayList() {
        // Empties the list object that usePlayList refers to, then saves listList so the change is
        // stored.
        MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
        stop();
        usePlayList.clear();
        SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
    }

    /**
     * 清除全部！
     */
    public void clearVideoList() {
        // Deletes the file of every local video and empties all lists, but keeps each PlayList
        // entry and its name. In advertising mode the current ad data is dropped as well. An
        // exception stops the work partway and is only logged.
        try {
            if (mPlayState != STATE_STOP) {
                MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
                stop();
            }
            for (Video video : videoList) {
                File file = new File(video.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            videoList.clear();
            usePlayList.clear();
            for (PlayList playList : listList) {
                playList.getList().clear();
            }
            SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
            if (SPUtils.getInstance("belneTiaSP").getBoolean("isOpenAdvertising", false)) {
                //广告模式下同时清除当前广告信息
                SPUtils.getInstance("belneTiaSP").remove("nowAdvertisingInfo");
                //广告投放日期
                SPUtils.getInstance("belneTiaSP").remove("advertisingTime");
            }
            LogUtils.getInstance().infoLog(TAG, "clearLocalVideo", "325", "success");
        } catch (Exception e) {
            LogUtils.getInstance().errorLog(TAG, "clearLocalVideo", "329", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * 获取指定序号列表的素材列表
     */
    public List<Video> getPlayList(int index) {
        // Returns null for an index outside listList.
        if (index < 0 || index >= listList.size()) return null;
        return listList.get(index).getList();
    }

    public String getCurrentVideoName() {
        // Returns an empty string when mIndex no longer points inside the active list.
        if (mIndex < 0 || mIndex >= usePlayList.size()) return "";
        return usePlayList.get(mIndex).getName();
    }

    public String getCurrentListName() {
        if (useListIndex < 0 || useListIndex >= listList.size()) return "";
        return listList.get(useListIndex).getName();
    }

    /**
     * Returns the live list; changes made by callers affect this manager.
     */
    public List<Video> getLocalVideoList() {
        return videoList;
    }

    /**
     * Replaces the contents in place, so anyone holding the list from getLocalVideoList sees the
     * new entries.
     */
    public void setLocalVideoList(List<Video> list) {
        this.videoList.clear();
        this.videoList.addAll(list);
    }

    public List<PlayList> getPlayList() {
        return listList;
    }

    /**
     * Applies the id to the first local video with that name and adds it to the active list; an
     * unknown name does nothing.
     */
    public void addVideoByLocal(String fileName, int videoId) {
        for (Video video : videoList) {
            if (TextUtils.equals(video.getName(), fileName)) {
                video.setId(videoId);
                addVideo(video);
                break;
            }
        }
    }

    /**
     * 添加素材到本地素材列表和当前播放列表
     */
    public void addVideo(Video video) {
        // When 255 local videos exist, nothing is added to either list. Duplicates are checked by
        // name in each list separately, so a video already known locally can still be added to the
        // active list. Only a playlist change triggers a save.
        synchronized (addVideoLock) {
            try {
                if (videoList.size() >= 255) {
                    LogUtils.getInstance().infoLog(TAG, "addVideo", "", "当前列表满了255");
                    return;
                }
                LogUtils.getInstance().infoLog(TAG, "addVideo", "", video.getName());
                //防止重复添加到本地列表
                boolean flag = false;
                for (Video v : videoList) {
                    if (v.getName().equals(video.getName())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    videoList.add(video);
                }

                //防止重复添加到播放列表
                flag = false;
                for (Video v : usePlayList) {
                    if (v.getName().equals(video.getName())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    usePlayList.add(video);
                    SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
                }
                //主机处于停止状态时从第一个开始播放
                if (mPlayState == STATE_STOP && DseeAppliction.mDevicesState.isMainMode()) {
                    // A stopped main device starts again from the first entry once something is
                    // added.
                    playFirst();
                }
            } catch (Exception e) {
                Log.e(TAG, "添加视频出问题");
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否所有的素材都无效
     */
    private boolean isAllJump() {
        // True for a null list, an empty list, or one where every count is negative, so startPlay,
        // next and previous do nothing on an empty list.
        if (usePlayList != null) {
            for (Video v : usePlayList) {
                if (v.getCount() >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据播放列表文本修改本地播放列表
     */
    public void updatePlayListByName(String name, String playListText) {
        // Entries parsed without a path get mVideoPath plus their name and are dropped if that
        // file does not exist; entries that have a path are kept without checking.
        LogUtils.getInstance().infoLog(TAG, "updatePlayListByName", "388", playListText);
        List<Video> videos = Utils.parsePlayList(playListText);
        Iterator<Video> iterator = videos.iterator();
        while (iterator.hasNext()) {
            Video v = iterator.next();
            if (TextUtils.isEmpty(v.getPath())) {
                v.setPath(mVideoPath + v.getName());
                if (!new File(v.getPath()).exists()) {
                    iterator.remove();
                }
            }
        }
        updatePlayListByName(name, videos);
    }

    /**
     * 直接修改播放列表，保留同名素材的id
     */
    public void updatePlayListByName(String name, List<Video> videos) {
        // An existing list with that name is refilled in place, so a reference to its list held in
        // usePlayList reflects the new contents; otherwise a new list is appended at the end.
        try {
            int index = -1;
            //同名列表存在，就修改
            for (int i = 0; i < listList.size(); i++) {
                if (TextUtils.equals(name, listList.get(i).getName())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                //找到对应的素材，并保存素材id
                for (Video v : videos) {
                    for (Video oldVideo : listList.get(index).getList()) {
                        if (v.getName().equals(oldVideo.getName())) {
                            // Ids are copied by name; when the old list holds duplicates, the last
                            // match wins.
                            v.setId(oldVideo.getId());
                        }
                    }
                }
                listList.get(index).getList().clear();
                listList.get(index).getList().addAll(videos);
            } else {
                listList.add(new PlayList(name, videos));
            }
            SPUtils.getInstance("belneTiaSP").put(listListSPKey, GsonUtil.GsonString(listList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDeleteUseByCloud(String name, String playListText) {
        // True only when the named list is the active one and the parsed text contains the name of
        // the video now playing.
        if (mIndex >= 0 && mIndex < usePlayList.size() && listList.get(useListIndex).getName().equals(name)) {
            List<Video> list = Utils.parsePlayList(playListText);
            for (Video video : list) {
                if (video.getName().equals(usePlayList.get(mIndex).getName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 计算两分钟的广告素材
     */
    public void buildAdsList() {
        //关闭同步计划任务
        TimerManager.getInstance().closeSynchronizeTimer();
        // Order matters: tomorrow's ads are rotated in, then isAdsVideoGood rebuilds listList as
        // the single "playlist.txt" list (or leaves advertising mode and returns false), then the
        // hourly list is appended.
        stop();
        //检查是否存在明天的广告视频，以便生成当前的两分钟播放视频
        checkTomorrowAds();
        //获取当前的广告视频
        if (!isAdsVideoGood()) {
            return;
        }
        int sysHour = TimeUtils.getHourOfNow();
        String nowAdvertisingInfo = SPUtils.getInstance("belneTiaSP").getString("nowAdvertisingInfo");
        List<Video> list = VideoManager.getInstance().get2MinAdsVideos(sysHour, nowAdvertisingInfo);
        //如果是空的，需要切换回默认列表播放
        if (list.size() > 0) {
            Log.d(TAG, "启动新的广告列表:" + sysHour + " = " + TimeUtils.getNowString());
            // Example: hour 14 → "genList_14.txt". Because isAdsVideoGood has just left only list
            // 0, the new list lands at index 1, which is why index 1 is selected.
            String genName = "genList_" + sysHour + ".txt";
            VideoManager.getInstance().updatePlayListByName(genName, list);
            Log.d(TAG, "使用生成的广告列表");
            VideoManager.getInstance().usePlayList(1);
            //打开计划任务
            TimerManager.getInstance().openPlaySynchronizeTimer();
        } else {
            Log.d(TAG, "广告异常没视频，播放默认列表");
            // With no ad for this hour, list 0, the full ad list, is played instead.
            usePlayList(0);
        }
    }

    /**
     * 按当前小时筛选广告，生成最多约两分钟的本地视频播放对象
     *
     * @param sysHour            当前小时
     * @param nowAdvertisingInfo 当前广告信息
     * @return
     */
    private List<Video> get2MinAdsVideos(int sysHour, String nowAdvertisingInfo) {
        // Returns an empty list when the ad data is missing or empty. Otherwise it collects the
        // ads active this hour, orders them, and turns existing files into videos until about 120
        // seconds are reached. On any parse failure it returns whatever was collected before the
        // failure.
        Video video;
        List<Video> listPlay = new ArrayList<>();
        if (nowAdvertisingInfo == null || "".equals(nowAdvertisingInfo)) {
            return listPlay;
        }
        try {
            List<Advertising> advertisingList = GsonUtil.GsonToList(nowAdvertisingInfo, Advertising.class);
            List<Advertising> list = new ArrayList<>();
            for (Advertising a : advertisingList) {
                //播放时段为NULL，则为全时段播放
                if ("NULL".equals(a.getPlayPeriod())) {
                    list.add(a);
                    continue;
                }
                if (a.getPlayPeriod() == null) {
                    continue;
                }
                // Periods look like "08:00-12:00,14:30-18:00", and only the hour parts count, with
                // the start inclusive and the end exclusive. At hour 14 the second range matches
                // (14 ≤ 14 < 18), even though it starts at 14:30. An ad matching two ranges is
                // added twice.
                String[] periods = a.getPlayPeriod().split(",");
                for (String s : periods) {
                    String[] range = s.split("-");
                    if (range.length < 2) {
                        continue;
                    }
                    Integer startHour = Integer.valueOf(range[0].split(":")[0]);
                    Integer endHour = Integer.valueOf(range[1].split(":")[0]);
                    if (startHour <= sysHour && endHour > sysHour) {
                        list.add(a);
                    }
                }
            }
            if (list.size() <= 0) {
                return listPlay;
            }
            // Sorts by URL first; the stable sort keeps that order among ads with equal priority
            // below.
            Collections.sort(list, new Comparator<Advertising>() {
                @Override
                public int compare(Advertising o1, Advertising o2) {
                    //按地址排序
                    return o1.getUrl().compareTo(o2.getUrl());
                }
            });
            List<Advertising> listDone = new ArrayList<>();
            List<Advertising> listOld = new ArrayList<>();
            for (Advertising a : list) {
                //无权重的在前，有权重的排序后放在后面
                if (a.getPriority() == -1) {
                    listDone.add(a);
                } else {
                    listOld.add(a);
                }
            }
            Collections.sort(listOld);
            listDone.addAll(listOld);
            int totalSeconds = 0;
            for (Advertising a : listDone) {
                String videoName = getNameFromUrl(a.getUrl());
                String videoPath = mVideoPath + videoName;
                File file = new File(videoPath);
                // Ads whose file is missing are skipped and add no time.
                if (file.exists()) {
                    totalSeconds = totalSeconds + a.getAdtime();
                    video = new Video();
                    video.setName(videoName);
                    video.setPath(videoPath);
                    video.setCount(1);
                    video.setDuration(a.getAdtime());
                    video.setPeriod(a.getPlayPeriod());
                    video.setSize(FileUtils.getFileSize(file.length()));
                    video.setId(a.getId());
                    listPlay.add(video);
                }
                //最多播两分钟
                if (totalSeconds >= 120) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listPlay;
    }

    /**
     * 数据库在线视频，在本地有就通过服务器视频信息合并，生成多个在线视频播放对象
     *
     * @param nowAdvertisingInfo
     * @return
     */
    public List<Video> getAllAdsVideos(String nowAdvertisingInfo) {
        Video video;
        List<Video> listPlay = new ArrayList<>();
        if (nowAdvertisingInfo == null || "".equals(nowAdvertisingInfo)) {
            return listPlay;
        }
        try {
            List<Advertising> list = GsonUtil.GsonToList(nowAdvertisingInfo, Advertising.class);
            for (Advertising a : list) {
                String videoName = getNameFromUrl(a.getUrl());
                String videoPath = mVideoPath + videoName;
                File file = new File(videoPath);
                if (file.exists()) {
                    video = new Video();
                    video.setName(videoName);
                    video.setPath(videoPath);
                    video.setCount(1);
                    video.setDuration(a.getAdtime());
                    video.setPeriod(a.getPlayPeriod());
                    video.setSize(FileUtils.getFileSize(file.length()));
                    video.setId(a.getId());
                    listPlay.add(video);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listPlay;
    }

    /**
     * Drops any query string, then everything up to the last slash; "/media/ad1.mp4?v=2" →
     * "ad1.mp4".
     */
    private String getNameFromUrl(String url) {
        if (url.indexOf("?") != -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        url = url.substring(url.lastIndexOf("/") + 1);
        return url;
    }

    public void setAdvertisingMode(boolean isOpenAdvertising) {
        // Turning the mode on only switches keys and folder and opens the advertising timer; lists
        // are not reloaded here. buildAdsList rebuilds them.
        if (isOpenAdvertising) {
            //开启广告
            this.listListSPKey = "advertisingPlayList";
            this.useListIndexSPKey = "useAdvertisingListIndex";
            mVideoPath = Constant.ADVERTISING_PATH;
            TaskManager.mFilePathRoot = mVideoPath;
            SocketManager.mFilePath = mVideoPath;
            Log.d(TAG, "isOpen video path = " + mVideoPath);
            TimerManager.getInstance().openAdvertisingTimer();
        } else {
            this.listListSPKey = "playList";
            this.useListIndexSPKey = "useListIndex";
            mVideoPath = Constant.LOAD_VIDEO;
            TaskManager.mFilePathRoot = mVideoPath;
            SocketManager.mFilePath = mVideoPath;
            //加载本地素材
            videoList.clear();
            videoList.addAll(scanLocalVideo(new ArrayList<Video>(), new File(mVideoPath)));
            //加载类表
            listList.clear();
            listList.addAll(GsonUtil.GsonToList(SPUtils.getInstance("belneTiaSP").getString(listListSPKey), PlayList.class));
            useListIndex = SPUtils.getInstance("belneTiaSP").getInt(useListIndexSPKey, 0);
            //容错，如果当前使用列表越界，失败为0
            if (useListIndex < 0 || useListIndex >= listList.size()) {
                useListIndex = 0;
            }
            //播放指定列表
            usePlayList(useListIndex);
            //关闭各种与广告相关的计划任务
            TimerManager.getInstance().closeSynchronizeTimer();
            TimerManager.getInstance().closeAdvertisingTimer();
        }
        Log.d(TAG, "current video path = " + mVideoPath);
        //保存最近操作，以便下次开机初始化
        SPUtils.getInstance("belneTiaSP").put("isOpenAdvertising", isOpenAdvertising);
    }

    /**
     * 将明天视频文件夹，换成当前使用的视频文件夹
     */
    private void checkTomorrowAds() {
        // When the stored date equals today's formatted date, the tomorrow folder replaces the
        // current ad folder, its ad data becomes current, and the tomorrow keys are cleared.
        String advertisingNewTime = SPUtils.getInstance("belneTiaSP").getString("advertisingNewTime", "");
        if (TimeUtils.millis2String(System.currentTimeMillis()).equals(advertisingNewTime)) {
            //删除当前广告文件夹，用明天的文件夹替换，并用明天的广告信息替换当前广告信息
            FileUtils.deleteFolder(new File(Constant.ADVERTISING_PATH));
            new File(Constant.ADVERTISING_TOMORROW_PATH).renameTo(new File(Constant.ADVERTISING_PATH));
            SPUtils.getInstance("belneTiaSP").put("advertisingTime", advertisingNewTime);
            SPUtils.getInstance("belneTiaSP").put("nowAdvertisingInfo", SPUtils.getInstance("belneTiaSP").getString("tomorrowAdvertisingInfo"));
            SPUtils.getInstance("belneTiaSP").put("advertisingNewTime", "");
            SPUtils.getInstance("belneTiaSP").put("tomorrowAdvertisingInfo", "");
            //设置正常的当前路径
            mVideoPath = Constant.ADVERTISING_PATH;
            TaskManager.mFilePathRoot = mVideoPath;
            SocketManager.mFilePath = mVideoPath;

        } else {
            String nowAdvertisingInfo = SPUtils.getInstance("belneTiaSP").getString("nowAdvertisingInfo", "");
            // With no current ad data, file paths point at the tomorrow folder, and the tomorrow
            // data is copied in as current.
            if ("".equals(nowAdvertisingInfo)) {
                //设置临时路径下载
                mVideoPath = Constant.ADVERTISING_TOMORROW_PATH;
                TaskManager.mFilePathRoot = mVideoPath;
                SocketManager.mFilePath = mVideoPath;
                SPUtils.getInstance("belneTiaSP").put("nowAdvertisingInfo", SPUtils.getInstance("belneTiaSP").getString("tomorrowAdvertisingInfo"));
            }
        }
    }

    /**
     * On success, the local list and every playlist are replaced by one "playlist.txt" list
     * holding all the available ad videos. On failure, normal mode is restored (which reloads and
     * starts the normal lists) and false is returned.
     */
    private boolean isAdsVideoGood() {
        String nowAdvertisingInfo = SPUtils.getInstance("belneTiaSP").getString("nowAdvertisingInfo", "");
        Log.d(TAG, "NOW_ADVERTISING_INFO = " + nowAdvertisingInfo);
        List<Video> adVideo = VideoManager.getInstance().getAllAdsVideos(nowAdvertisingInfo);
        if (adVideo.size() > 0) {
            VideoManager.getInstance().setLocalVideoList(adVideo);
            listList.clear();
            updatePlayListByName("playlist.txt", adVideo);
        } else {
            //广告出了问题就开启正常视频播放
            setAdvertisingMode(false);
            return false;
        }
        return true;
    }

    public long getOneCycleMilliseconds() {
        int videoMills = 0;
        for (Video v : usePlayList) {
            Log.d(TAG, v.getName() + "视频时长：" + v.getDuration());
            // Sums duration in seconds × 1000 × count for each video. Example: durations 15 and 30
            // with counts 1 and 2 → 15000 + 60000 = 75000 ms; an interval of 1000 then adds 2 ×
            // 1000 for 77000.
            videoMills = (int) (videoMills + v.getDuration() * 1000L * v.getCount());
        }
        return mIntervalTime > 500 ? videoMills + usePlayList.size() * mIntervalTime : videoMills;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are not handled; returning false reports that to the player.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //播放间隔大于500毫秒时延迟播放
        if (mIntervalTime > 500) {
            Log.d(TAG, "延迟" + mIntervalTime + "秒播放");
            try {
                Thread.sleep(mIntervalTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //准备成功，开始播放
        DseeAppliction.mDevicesState.setFilePosition(mIndex);
        if (usePlayList.size() > mIndex) {
            LogUtils.getInstance().infoLittle(TAG, "loadVideo", "578", usePlayList.get(mIndex).getName());
        }
        mMediaPlayer.setVolume(100, 100);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The display is attached only after preparation, using the surface set by initPlayer.
        mMediaPlayer.setDisplay(mHolder);

        // A device that is not in main mode leaves the player prepared but not started; resume()
        // starts it later.
        if (DseeAppliction.mDevicesState.isMainMode()) {
            //主机
            SerialPortManager.getInstance().slaveStartPlay();
            MainActivity.mHandler.sendEmptyMessageDelayed(HIDE_BLACK, 300);

            mMediaPlayer.start();
            mPlayState = STATE_PLAY;
            LogUtils.getInstance().infoLog(TAG, "onPrepared", "578", String.valueOf(mIndex));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // Counted before the count check. Example, count 3: completions 1 and 2 replay the
            // file directly, so mPlayCount is not reset, and the third completion moves on.
            mPlayCount++;
            LogUtils.getInstance().infoLog(TAG, "onCompletion", "513", "complete");
            mPlayState = VideoManager.STATE_STOP;
            MainActivity.mHandler.sendEmptyMessage(SHOW_BLACK);
            // A device not in main mode only records the stop and waits for instructions.
            if (!DseeAppliction.mDevicesState.isMainMode()) return;
            if (mIndex >= usePlayList.size() || mIndex < 0) {
                play(0);
                return;
            }
            Video curr = usePlayList.get(mIndex);
            //count = -1 跳过播放，0 为无限循环播放，其他为设置次数
            switch (curr.getCount()) {
                case -1:
                    next();
                    break;
                case 0:
                    // A count of 0 loops through play(int), which resets mPlayCount and is subject
                    // to the 500 ms gap, so a completion less than 500 ms after the start is
                    // ignored.
                    play(mIndex);
                    break;
                default:
                    if (mPlayCount >= curr.getCount()) {
                        next();
                    } else {
                        if (mPlayState != STATE_STOP) {
                            stop();
                        } else {
                            if (mMediaPlayer.isPlaying()) {
                                stop();
                            }
                        }
                        // The direct replay skips play(int), so the 500 ms check, the serial index
                        // message and the mPlayCount reset do not happen.
                        mp.reset();
                        mMediaPlayer.setDataSource(curr.getPath());
                        mMediaPlayer.prepareAsync();
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtils.getInstance().errorLog(TAG, "onCompletion", "528", e.getMessage());
            // Any failure while handling a completion skips to the next video.
            next();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.getInstance().errorLog(TAG, "onError", "1406", "video playing errir:" + what + " - " + extra);
        try {
            //重建播放器
            release();
            createMediaPlayer();
            next();
        } catch (Exception e) {
            Log.e(TAG, "re create mediaplayer error");
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag must be set before startPlay, because play(int) refuses to start without it.
        isPrepare = true;
        Log.d(TAG, "surfaceCreated");
        startPlay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Clearing the flag makes play(int) refuse further starts until a new surface is created.
        isPrepare = false;
        stop();
    }
}
