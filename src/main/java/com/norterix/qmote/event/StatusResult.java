package com.norterix.qmote.event;

public class StatusResult {
    private boolean success = false;
    private String deviceAddress = "";

    /**
     * The empty-string default is overwritten, so deviceAddress is null if null is passed.
     */
    public StatusResult(boolean success, String deviceAddress) {
        this.success = success;
        this.deviceAddress = deviceAddress;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
