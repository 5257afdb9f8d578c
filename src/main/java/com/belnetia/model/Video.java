/*
 * Holds one media item's file details and play settings in plain mutable fields. The
 * seven-argument constructor fills all but id and period, which stay -1 and null until their
 * setters run; the empty constructor leaves everything except id at its default.
 */
package com.belnetia.model;

/**
 * 一个素材（视频）。播放列表、本地素材列表与广告列表都由它组成，经 Gson 存入 SharedPreferences。
 * count：-1 跳过播放，0 无限循环，其他为播放次数；duration 为时长（秒）；size 为可读的大小文本。
 */
public class Video {
    private String path;
    private String name;
    private String resolution;
    private String size;
    private long time;
    private long duration;
    /**
     * The setter accepts any int, so nothing here limits count to the values the class comment
     * defines.
     */
    private int count;
    //云端素材id，没有id时为-1（同 TaskManager.downloadVideo）
    private int id = -1;
    //播放时段，如 "08:00-12:00,14:00-18:00"
    private String period;

    public Video() {
    }

    public Video(String path, String name, String resolution, String size, long time, long duration, int count) {
        this.path = path;
        this.name = name;
        this.resolution = resolution;
        this.size = size;
        this.time = time;
        this.duration = duration;
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
