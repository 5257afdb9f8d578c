/*
 * Holds one partly received upload, set once by the constructor: name, file path, full size, bytes
 * received and whether it may resume. There are no setters, so a new byte count needs a new
 * instance.
 */
package com.belnetia.model;

/**
 * 一个未传完的上传文件（8002 端口），以文件名为键存入 SP，供断点续传使用。
 * total 为文件总大小，size 为已收到的字节数。
 */
public class LoadInfo {
    private String name;
    private String path;
    private long total;
    private long size;
    //是否可续传
    private boolean isContinue;

    public LoadInfo(String name, String path, long total, long size, boolean isContinue) {
        this.name = name;
        this.path = path;
        this.total = total;
        this.size = size;
        this.isContinue = isContinue;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getTotal() {
        return total;
    }

    public long getSize() {
        return size;
    }
}
