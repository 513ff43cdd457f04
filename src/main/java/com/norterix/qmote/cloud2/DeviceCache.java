/*
 * Process-wide list of DeviceEntry objects that parseNestDevices fills, created on the first
 * getInstance call. getDevices returns the live list itself. reset replaces the shared instance
 * with an empty one, while references to the old instance keep their entries.
 */
package com.norterix.qmote.cloud2;

import com.norterix.qmote.model.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceCache {
    private static DeviceCache instance;
    private final String TAG = DeviceCache.class.getSimpleName();

    private List<DeviceEntry> devices;

    private DeviceCache() {
        devices = new ArrayList<DeviceEntry>();
    }

    public static DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    public void add(DeviceEntry device) {
        devices.add(device);
    }

    public List<DeviceEntry> getDevices() {
        return devices;
    }

    public void reset() {
        instance = null;
        instance = new DeviceCache();
    }
}
