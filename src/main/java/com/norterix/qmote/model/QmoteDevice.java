/*
 * Keeps one remote's stored settings (mode, find-phone volume, color, feedback, firmware, cloud id
 * and tokens) together with its live Bluetooth state: connection state, GATT handle and GATT
 * callback. connect looks the device up by address on the default adapter and opens a GATT
 * connection. startSession then starts cloud identification, picking by mode which callback chain
 * handles the answer. The package-private fields address, connectionState, securityInquirySent,
 * gattCallback and gatt are read and written directly by those callbacks in this package. finalize
 * closes any GATT handle still held.
 */
package com.norterix.qmote.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norterix.qmote.QmoteGattCallback;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

/*
 * Qmote device implementation
 */
/**
 * Holds one Qmote's stored settings and credentials, plus the live GATT handle and callback used
 * to talk to it.
 */
public class QmoteDevice {

    private final String TAG = "Qmote";

    @NonNull
    String address = null;
    @Nullable
    private String deviceName = null;
    @NonNull
    private String cloudId = "";
    private int mode = 1;
    @Nullable
    private String token = null;
    @Nullable
    private String refreshToken = null;
    private int findPhoneVolume = 50;
    @NonNull
    private String color = "";
    private int feedback = 4;
    @NonNull
    private String firmware = "";
    /**
     * Holds BluetoothGatt STATE_* values and starts as disconnected. SecurityInquiryCallback reads
     * it directly and only writes to the remote when it is not STATE_DISCONNECTED.
     */
    int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    private byte responseTime = 0;
    @Nullable
    private String sessionToken = null;

    /**
     * Written only by SecurityInquiryCallback: true when the inquiry write was accepted, false on
     * every failure path.
     */
    boolean securityInquirySent = false;
    @Nullable
    private ConfigStrings deviceInfo = null;
    @Nullable
    private ActionManager manager = null;
    @Nullable
    QmoteGattCallback gattCallback = null;
    @Nullable
    BluetoothGatt gatt = null;

    /**
     * Only stored settings come in here; connection state, session token, response time, device
     * info, manager and GATT fields start at their field defaults.
     */
    public QmoteDevice(@NonNull String address, @Nullable String name, @Nullable String cloudId, int mode,
                       @Nullable String token, int findPhoneVolume, @NonNull String color,
                       @Nullable String refreshToken, int feedback, @NonNull String firmware) {
        this.address = address;
        this.deviceName = name;
        // Null cloudId, token and refreshToken become empty strings, so right after construction
        // their getters never return null. deviceName may still be null.
        this.cloudId = cloudId == null ? "" : cloudId;
        this.token = token == null ? "" : token;
        this.mode = mode;
        this.findPhoneVolume = findPhoneVolume;
        this.color = color;
        this.refreshToken = refreshToken == null ? "" : refreshToken;
        this.feedback = feedback;
        this.firmware = firmware;
    }

    public
    @NonNull
    String getAddress() {
        return address;
    }

    public
    @Nullable
    String getDeviceName() {
        return deviceName;
    }

    public int getStatus() {
        return connectionState;
    }

    public
    @Nullable
    BluetoothGatt getGatt() {
        return gatt;
    }

    public
    @Nullable
    QmoteGattCallback getGattCallback() {
        return gattCallback;
    }

    public
    @Nullable
    String getToken() {
        return token;
    }

    public
    @Nullable
    String getRefreshToken() {
        return refreshToken;
    }

    public String getCloudId() {
        return cloudId;
    }

    public byte getResponseTime() {
        return responseTime;
    }

    public
    @Nullable
    ActionManager getManager() {
        return manager;
    }

    public
    @Nullable
    String getSessionToken() {
        return sessionToken;
    }

    public int getMode() {
        return mode;
    }

    public int getFindPhoneVolume() {
        return findPhoneVolume;
    }

    public
    @Nullable
    String getColor() {
        return color;
    }

    public int getFeedback() {
        return feedback;
    }

    public @NonNull
    String getFirmware() {
        return firmware;
    }

    /**
     * When no device info is stored, each call returns a new ConfigStrings that is not kept. Only
     * resetDeviceInfo stores one.
     */
    public @NonNull
    ConfigStrings getDeviceInfo() {
        return deviceInfo == null ? new ConfigStrings() : deviceInfo;
    }

    /**
     * Stores a fresh ConfigStrings, so later getDeviceInfo calls return this same instance until
     * the next reset.
     */
    public void resetDeviceInfo() {
        deviceInfo = null;
        deviceInfo = new ConfigStrings();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCloudId(@NonNull String cloudId) {
        this.cloudId = cloudId;
    }

    public void setDeviceName(@NonNull String deviceName) {
        this.deviceName = deviceName;
    }

    public void setStatus(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setResponseTime(byte responseTime) {
        this.responseTime = responseTime;
    }

    public void setFindPhoneVolume(@NonNull int findPhoneVolume) {
        this.findPhoneVolume = findPhoneVolume;
    }

    public void setColor(@NonNull String color) {
        this.color = color;
    }

    public void setFeedback(@NonNull int feedback) {
        this.feedback = feedback;
    }

    public void setFirmware(@NonNull String firmware) {
        this.firmware = firmware;
    }

    /**
     * Both values are replaced together; unlike the constructor, nothing here turns null into an
     * empty string.
     */
    public void setToken(@NonNull String token, @NonNull String refreshToken) {
        Logger.debug(TAG, "set token" + address);
        this.token = token;
        this.refreshToken = refreshToken;
    }

    public void setManager(ActionManager manager) {
        this.manager = manager;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Runs when the garbage collector reclaims the object; it marks the device disconnected and
     * closes the GATT handle. super.finalize sits in finally so it runs even if close throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Logger.error(TAG, "release");
            if (gatt != null) {
                setStatus(BluetoothGatt.STATE_DISCONNECTED);
                gatt.close();
                gatt = null;
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns false when the lookup throws, for example getDefaultAdapter giving null on a device
     * without Bluetooth, or getRemoteDevice rejecting a malformed address.
     */
    public boolean connect(@NonNull QmoteGattCallback callback, @NonNull Context context) {
        BluetoothDevice btDevice;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btDevice = btAdapter.getRemoteDevice(address);
            if (btDevice == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // A stored callback means connect ran before, so the old handle is closed first and only
        // one GATT handle is kept. Reconnects pass autoConnect true, so Android waits for the
        // remote to come into range; a first connect passes false and connects directly.
        if (this.gattCallback != null) {
            Logger.warning(TAG, "re-connect to gatt " + btDevice.getAddress());

            this.gattCallback = callback;
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            gatt = btDevice.connectGatt(context, true, this.gattCallback);
            Logger.warning(TAG, Boolean.toString(this.gatt == null));
        } else {
            this.gattCallback = callback;
            Logger.warning(TAG, "connect to gatt " + btDevice.getAddress());
            gatt = btDevice.connectGatt(context, false, this.gattCallback);
        }
        // True only means connectGatt returned a handle, not that the link is up; the state change
        // arrives later through the callback.
        return this.gatt != null;
    }

    /**
     * Only mode 2 takes the virtual path; any other value, including the default 1, takes the
     * cloud path.
     */
    public void startSession(@NonNull QApplication application) {
        if (mode == 2) {
            virtualIdentify(application);
        } else {
            cloudIdentify(application);
        }
    }

    /**
     * Both identify methods send the same tokenRequestInitialize for this address and differ only
     * in the callback that handles the answer.
     */
    public void cloudIdentify(@NonNull QApplication application) {
        Logger.info(TAG, "cloudIdentify Sr2");
        application.cloudService.tokenRequestInitialize(address, new SecurityInquiryCallback(this));
    }

    public void virtualIdentify(@NonNull QApplication application) {
        Logger.info(TAG, "virtual Sr2");
        application.cloudService.tokenRequestInitialize(address, new TokenRequestCallback(this, application));
    }

    /**
     * createBond is called through reflection. Exceptions from the lookup and from the call are
     * caught and logged, so the caller gets no result and no exception either way.
     */
    public void pair() {
        BluetoothDevice btDevice = null;
        Logger.info(TAG, "pair device: " + address);
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btDevice = btAdapter.getRemoteDevice(address);
            if (btDevice == null) {
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        try {
            btDevice.getClass().getMethod("createBond").invoke(btDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of pair, calling removeBond through reflection; errors are only logged.
     */
    public void unpair() {
        BluetoothDevice btDevice = null;
        Logger.info(TAG, "unpair device: " + address);
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btDevice = btAdapter.getRemoteDevice(address);
            if (btDevice == null) {
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        try {
            btDevice.getClass().getMethod("removeBond").invoke(btDevice);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }
}
