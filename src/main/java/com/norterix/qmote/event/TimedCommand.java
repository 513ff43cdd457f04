/*
 * Bundles a device address, a one-byte click code, an argument string and a timestamp into one
 * command object.
 */
package com.norterix.qmote.event;

public class TimedCommand {
    String deviceAddress;
    byte[] clickCode;
    String argument;
    long timestamp;

    public TimedCommand(String deviceAddress, int clickCode, String argument,
					 long timestamp) {
        this.deviceAddress = deviceAddress;
        // The int is narrowed to its low 8 bits, so 300 is stored as 44.
        this.clickCode = new byte[]{(byte) clickCode};
        this.argument = argument;
        this.timestamp = timestamp;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public byte[] getClickCode() {
        return clickCode;
    }

    public String getArgument() {
        return argument;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
}
