package com.norterix.qmote.model;

/**
 * Mutable record. Flags start false, and ssid and passphrase start null.
 */
public class SettingsState {
    public boolean autoStart = false;
    public boolean notifications = false;
    public String ssid = null;
    public String passphrase = null;
    public boolean locked = false;
}
