package com.belnetia.model;

/**
 * 云端下发的一条广告（广告任务 list 中的一项，Gson 解析）。
 * 按 priority 排序时权重高的在前；priority 为 -1 表示无权重。
 */
public class Advertising implements Comparable<Advertising> {
    private int id;
    //广告时长（秒）
    private int adtime;
    //播放时段，"HH:mm-HH:mm[,...]"，"NULL" 为全时段
    private String playPeriod;
    //权重，未下发时为 -1（无权重）
    private int priority = -1;
    private String url;

    public int getId() {
        return id;
    }

    public int getAdtime() {
        return adtime;
    }

    public String getPlayPeriod() {
        return playPeriod;
    }

    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(Advertising o) {
        //权重高的排在前面
        return Integer.compare(o.priority, priority);
    }
}
