package com.norterix.qmote.model;

/**
 * Mutable record. Flags start false, and address and name start null.
 */
public class SettingsState {
    public boolean hasControlService = false;
    public boolean isTracMo = false;
    public String address = null;
    public String name = null;
    public boolean isNamedQmote = false;
}
