/*
 * Pairs a play list's name with its own copy of the videos; getList returns that internal list
 * itself, so changes made through it alter the play list directly.
 */
package com.belnetia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个播放列表：列表名（如 playlist.txt）与其中的素材。
 */
public class PlayList {
    private String name;
    private List<Video> list;

    public PlayList(String name, List<Video> list) {
        this.name = name;
        // 拷贝一份：VideoManager 用本地素材列表建默认列表时，两者不能是同一个对象
        // （否则 addVideo、deleteByVideoList 会对同一列表操作两次），重启后从 SP 读出的也是各自的列表
        this.list = new ArrayList<>(list);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Video> getList() {
        return list;
    }
}
