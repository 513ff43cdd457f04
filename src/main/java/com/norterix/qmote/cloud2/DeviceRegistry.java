/*
 * Process-wide registry, created on first use, that maps display names to device ids and keeps
 * light and group names in registration order. parseLights fills it, and getDeviceId returns null
 * for a name never registered. reset installs a fresh instance, but code holding the old one keeps
 * its contents.
 */
package com.norterix.qmote.cloud2;

import com.norterix.qmote.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceRegistry {

    private static DeviceRegistry instance;
    private final String TAG = DeviceRegistry.class.getSimpleName();

    private HashMap<String, String> devicesByName;
    private List<String> lightNames;
    private List<String> groupNames;

    private DeviceRegistry() {
        devicesByName = new HashMap<String, String>();
        lightNames = new ArrayList<String>();
        groupNames = new ArrayList<String>();
    }

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * A name starting with light or group also goes into that list, and any other name goes only
     * into the map. A repeated name overwrites its id but is appended to its list again.
     */
    public void register(String name, String deviceId) {
        devicesByName.put(name, deviceId);
        if (name.startsWith("light")) {
            lightNames.add(name);
        } else if (name.startsWith("group")) {
            groupNames.add(name);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List getDeviceNames() {
        return Logger.merge(lightNames, groupNames);
    }

    public String getDeviceId(String deviceName) {
        return devicesByName.get(deviceName);
    }

    public void reset() {
        instance = null;
        instance = new DeviceRegistry();
    }
}
