/*
 * Holds the BLE UUIDs, the two-byte command frames and the preference key used to talk to the
 * button, plus storage folder paths computed once when the class loads.
 */
package com.norterix.qmote.util;

import android.os.Environment;

import java.util.UUID;

/**
 * The button's GATT layout and command frames, and the app's folders. A command goes to the
 * command characteristic and the device answers on the callback characteristic, acks as
 * 07 followed by the command's own bytes. The read requests are two bytes below 0x20, so the
 * header of a text reply drops out when QService trims it.
 */
public class Commands {
    public static final UUID controlServiceId = UUID.fromString("5a6d0001-7e5c-4a39-8f3b-2c1d9e4b6a10");
    public static final UUID callbackCharacteristicId = UUID.fromString("5a6d0002-7e5c-4a39-8f3b-2c1d9e4b6a10");
    public static final UUID buttonCharacteristicId = UUID.fromString("5a6d0003-7e5c-4a39-8f3b-2c1d9e4b6a10");
    public static final UUID commandCharacteristicId = UUID.fromString("5a6d0004-7e5c-4a39-8f3b-2c1d9e4b6a10");
    /** Battery Service and its Battery Level characteristic. */
    public static final UUID readServiceId = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharacteristicId = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** Client Characteristic Configuration descriptor. */
    public static final UUID descriptorId = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte[] configRetrieveHeader = {0x0F, 0x01};
    /**
     * This is the same array object as configRetrieveHeader, so writing into either one changes
     * both.
     */
    public static final byte[] REQUEST_CONFIGURATION = configRetrieveHeader;
    public static final byte[] CONFIG_RESET = {0x2F, 0x01};
    /**
     * The manufacturer through bonded requests share their first byte, and their second byte
     * counts up from 0x01 to 0x09.
     */
    public static final byte[] REQUEST_MANUFACTURER = {0x0E, 0x01};
    public static final byte[] REQUEST_MODEL = {0x0E, 0x02};
    public static final byte[] REQUEST_SERIAL_NUMBER = {0x0E, 0x03};
    public static final byte[] REQUEST_FIRMWARE = {0x0E, 0x04};
    public static final byte[] REQUEST_HARDWARE = {0x0E, 0x05};
    public static final byte[] REQUEST_FCC_ID = {0x0E, 0x06};
    public static final byte[] REQUEST_IC_ID = {0x0E, 0x07};
    public static final byte[] REQUEST_NCC_ID = {0x0E, 0x08};
    public static final byte[] REQUEST_BONDED = {0x0E, 0x09};
    /**
     * FEATURE_ON and FEATURE_OFF share their first byte and differ only in the second.
     */
    public static final byte[] FEATURE_ON = {0x2D, 0x01};
    public static final byte[] FEATURE_OFF = {0x2D, 0x00};
    public static final byte[] CMD_DISCONNECT = {0x2A, 0x01};
    public static final byte[] BONDING_COMMAND = {0x29, 0x01};
    public static final byte[] PAIR_MODE = {0x28, 0x01};

    public static final String PREF_AUTO_CONNECT = "auto_connect";

    /**
     * External storage is read once at class initialisation, so a later change of storage location
     * is not picked up.
     */
    public static final String QMOTE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qmote";
    public static final String AUDIO_DIR = QMOTE_DIR + "/Audio";
    public static final String PHOTO_DIR = QMOTE_DIR + "/Photo";
    /**
     * PHOTO_FOLDER and SCREENSHOT_FOLDER are the same path as PHOTO_DIR, so photos and screenshots
     * end up in one folder.
     */
    public static final String PHOTO_FOLDER = PHOTO_DIR;
    public static final String SCREENSHOT_FOLDER = PHOTO_DIR;
}
