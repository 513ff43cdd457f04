package com.norterix.qmote.model;

public class TokenHolder {


    String deviceList;
    public static TokenHolder instance;

    /**
     * Created on first call. The device list stays null until setDeviceList runs.
     */
    public static TokenHolder getInstance() {
        if (instance == null) {
            instance = new TokenHolder();
        }
        return instance;
    }

    public void setDeviceList(String deviceList) {
        this.deviceList=deviceList;
    }
    public String getDeviceList() {
        return deviceList;
    }

}
