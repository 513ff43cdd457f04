/*
 * Shares the arrays themselves: each alias holds a reference to the same array as its Commands
 * field, so a change to the bytes of one shows in both. The public arrays can be written by any
 * caller.
 */
package com.norterix.qmote.util;

/**
 * The command frames QService sends and matches replies against by their first two bytes. Each
 * read shares its bytes with the request of the same name in Commands.
 */
public class QCommand {
    public static final byte[] CMD_GET_CONFIG_STATUS = Commands.REQUEST_CONFIGURATION;
    public static final byte[] CMD_RESET = Commands.CONFIG_RESET;
    /**
     * These three frames are defined here alone, with no counterpart in Commands. CMD_DISABLE_HID
     * is three bytes long and the other two are two bytes each.
     */
    public static final byte[] CMD_DISABLE_HID = {0x10, 0x06, 0x00};
    public static final byte[] CMD_REQ_FEATURE_STATE = {0x2D, 0x02};
    public static final byte[] CMD_TOGGLE_DISCOVERABILITY = {0x2B, 0x01};
    public static final byte[] CMD_READ_MANUFACTURER_ID = Commands.REQUEST_MANUFACTURER;
    public static final byte[] CMD_READ_MODEL_NAME = Commands.REQUEST_MODEL;
    public static final byte[] CMD_READ_DEVICE_SERIAL_NUMBER = Commands.REQUEST_SERIAL_NUMBER;
    public static final byte[] CMD_READ_FIRMWARE_VERSION = Commands.REQUEST_FIRMWARE;
    public static final byte[] CMD_READ_HARDWARE_VERSION = Commands.REQUEST_HARDWARE;
    public static final byte[] CMD_READ_FCC_ID = Commands.REQUEST_FCC_ID;
    public static final byte[] CMD_READ_IC_ID = Commands.REQUEST_IC_ID;
    public static final byte[] CMD_READ_NCC_ID = Commands.REQUEST_NCC_ID;
    public static final byte[] CMD_READ_BONDED_RATE = Commands.REQUEST_BONDED;
}
