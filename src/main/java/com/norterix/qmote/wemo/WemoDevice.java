package com.norterix.qmote.wemo;

import android.graphics.Bitmap;

public class WemoDevice {
    public String version = "9";
    public String authorizationData;
    public Bitmap icon;
    public String friendlyName;
    public String setupUrl;
    public String deviceType;
    public String macAddress;
    public String smartPrivateKey;
    public boolean remoteAccess;
    public String deviceId;
}
