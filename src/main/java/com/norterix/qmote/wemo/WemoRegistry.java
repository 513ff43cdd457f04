package com.norterix.qmote.wemo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WemoRegistry {
	public static WemoRegistry instance;
    private static List<String> locations = new ArrayList<String>();
    private static List<String> macAddresses = new ArrayList<String>();
    private static List<String> cloudMacAddresses = new ArrayList<String>();
    private static HashMap<String, WemoDevice> devicesByMac = new HashMap<String, WemoDevice>();

    public static WemoRegistry getInstance() {
        if (null == instance) {
            instance = new WemoRegistry();
        }
        return instance;
    }

    public void addLocation(String location) {
        locations.add(location);
    }

    public boolean containsLocation(String location) {
        return locations.contains(location);
    }

    public void removeLocation(String location) {
        locations.remove(location);
    }

    public void registerDevice(String url, WemoDevice device) {
        if (!macAddresses.contains(device.macAddress)) {
            macAddresses.add(device.macAddress);
        }
        device.setupUrl = url;

        // Copy existing authorization key
        if (devicesByMac.containsKey(device.macAddress)) {
            device.authorizationData = devicesByMac.get(device.macAddress).authorizationData;
        }

        devicesByMac.put(device.macAddress, device);
    }

    /**
     * Update device
     *
     * @param device The device to be updated by MAC
     */
    public void updateDevice(WemoDevice device) {
        devicesByMac.put(device.macAddress, device);
    }

    public void addCloudDevice(String macAddress, WemoDevice device) {
        cloudMacAddresses.add(macAddress);
        devicesByMac.put(macAddress, device);
    }

    public List<String> getLocations() {
        return locations;
    }

    public List<String> getMacAddresses() {
        // Ensure cloud devices are added to the list
        for (String mac : cloudMacAddresses) {
            if (!macAddresses.contains(mac)) {
                macAddresses.add(mac);
            }
        }
        return macAddresses;
    }

    public WemoDevice getDevice(String macAddress) {
        return devicesByMac.get(macAddress);
    }

    public void clear() {
        locations.clear();
        macAddresses.clear();
        cloudMacAddresses.clear();
        devicesByMac.clear();
    }
}
