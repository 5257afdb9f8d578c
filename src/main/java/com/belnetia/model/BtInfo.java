/*
 * Holds a Bluetooth device's name and address, either given together or filled through setters
 * after the empty constructor; neither value is checked.
 */
package com.belnetia.model;

/**
 * 一个蓝牙设备：名称与地址。
 */
public class BtInfo {
    private String name;
    private String address;

    public BtInfo() {
    }

    public BtInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
