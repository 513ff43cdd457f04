// Stand-in for the Bluetooth LE button, on Robolectric's Bluetooth shadows: it advertises to the
// app's LE scans, offers the GATT services the app looks up (control service with callback, button
// and command characteristics, Battery Service), answers the app's command frames as the device
// does, sends click notifications, drops and restores its link, and plays the system's bond
// broadcasts when the app calls createBond (shadow BleButton.Bonding, set in robolectric.properties).
package com.norterix.qmote.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norterix.qmote.util.Commands;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class BleButton {
    private static final Map<String, BleButton> BUTTONS = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public final String address;
    public final BluetoothDevice device;

    /** Frame sent on the callback characteristic once both notifications are on (06 01 02: connected and bonded). */
    public byte[] connectStatus = {0x06, 0x01, 0x02};
    /** Battery level (%) read from the Battery Level characteristic. */
    public int battery = 87;
    /** Configuration: byte 11 of the 0F 01 reply (HID on = 1) and byte 14 (response time, set by 2E xx). */
    public byte hid = 1;
    public byte responseTime = 0;
    /** Answers to the 0E 0n reads. */
    public String manufacturer = "Stand-in Devices", model = "BT-1", firmware = "1.0.5", hardware = "HW-2";
    public String fccId = "FCC-0001", icId = "IC-0001", nccId = "NCC-0001";
    public byte[] serial = {0x00, 0x1A, 0x2B, 0x3C};
    public int bondedCount = 1, bondedMax = 8;

    /** What the button recorded. */
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    public volatile int keepAlives, resets, connects;
    public volatile boolean longClick, featureOn = true, callbackNotifying, buttonNotifying;

    private boolean inRange = true;
    private volatile BluetoothGatt live;
    private volatile BluetoothGattCallback app;

    public BleButton(String address, String name) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getState() == 0) {
            shadowOf(adapter).setState(BluetoothAdapter.STATE_ON); // the phone's Bluetooth starts on
        }
        this.device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onNewGatt);
        BUTTONS.put(address, this);
    }

    // ---- advertising ----

    /** The advertisement: flags, the control service UUID (128-bit list) and the complete local name. */
    public byte[] scanRecord() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 18 + 2 + name.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = 17; record[4] = 0x07;
        UUID id = Commands.controlServiceId;
        for (int k = 0; k < 8; k++) {
            record[5 + k] = (byte) (id.getLeastSignificantBits() >>> (8 * k));
            record[13 + k] = (byte) (id.getMostSignificantBits() >>> (8 * k));
        }
        record[21] = (byte) (name.length + 1); record[22] = 0x09;
        System.arraycopy(name, 0, record, 23, name.length);
        return record;
    }

    /** Delivers the advertisement to every LE scan the app runs now; returns how many scans saw it. */
    public int advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int seen = 0;
        // Every legacy LE scan gets the advertisement with a fixed RSSI of -50, even one started
        // with a list of service UUIDs; on a device the system filters such scans by UUID and
        // reports the measured signal strength.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, scanRecord());
            seen++;
        }
        if (adapter.getBluetoothLeScanner() != null) {
            // The timestamp is System.nanoTime() where Android uses elapsedRealtimeNanos, and the
            // result goes to every scanner callback as CALLBACK_TYPE_ALL_MATCHES with no
            // ScanFilter or ScanSettings applied, as the system's scanner would apply them.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, System.nanoTime());
            for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                seen++;
            }
        }
        return seen;
    }

    // ---- link ----

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        BluetoothGattService control = new BluetoothGattService(Commands.controlServiceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic callback = notifying(Commands.callbackCharacteristicId);
        BluetoothGattCharacteristic button = notifying(Commands.buttonCharacteristicId);
        control.addCharacteristic(callback);
        control.addCharacteristic(button);
        control.addCharacteristic(new BluetoothGattCharacteristic(Commands.commandCharacteristicId,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService batteryService = new BluetoothGattService(Commands.readServiceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(Commands.readCharacteristicId,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The Battery Level value is fixed when the GATT client is created, so changing battery
        // later shows only on a new client; a Battery Service on a device reports the current
        // level.
        level.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(control);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(callback);
        shadow.allowCharacteristicNotification(button);
        main.post(this::connectPending);
    }

    private static BluetoothGattCharacteristic notifying(UUID id) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(Commands.descriptorId,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Connects the newest open GATT client of this device when the button is in range and Bluetooth is on. */
    private void connectPending() {
        if (!inRange || !BluetoothAdapter.getDefaultAdapter().isEnabled() || isConnected()) {
            return;
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        for (int i = gatts.size() - 1; i >= 0; i--) {
            ShadowBluetoothGatt shadow = shadowOf(gatts.get(i));
            if (!shadow.isClosed() && shadow.getGattCallback() instanceof Link) {
                live = gatts.get(i);
                app = ((Link) shadow.getGattCallback()).app;
                callbackNotifying = buttonNotifying = false;
                connects++;
                shadow.notifyConnection(address);
                return;
            }
        }
    }

    public boolean isConnected() {
        BluetoothGatt gatt = live;
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The button goes out of range: the link drops (the app sees a disconnection). */
    public void drop() {
        inRange = false;
        BluetoothGatt gatt = live;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** The button is back in range: the app's newest open GATT client connects. */
    public void restore() {
        inRange = true;
        connectPending();
    }

    /**
     * The phone's Bluetooth goes off or on: the adapter state changes and ACTION_STATE_CHANGED is
     * broadcast. Off ends every GATT client of every button without a callback, as the system does.
     */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int previous = adapter.getState();
        if (!on) {
            for (BleButton b : BUTTONS.values()) {
                if (b.device != adapter.getRemoteDevice(b.address)) {
                    continue; // a button of an earlier test
                }
                for (BluetoothGatt gatt : shadowOf(b.device).getBluetoothGatts()) {
                    gatt.close();
                }
            }
        }
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState());
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // ---- notifications ----

    /** A click: the code (1-9 patterns, 0xFF find phone, 0 stop) on the button characteristic. */
    public boolean press(int code) {
        return notify(Commands.buttonCharacteristicId, new byte[]{(byte) code});
    }

    /** Any frame on the callback characteristic (e.g. 03 02 bonding keys full). */
    public boolean reply(byte... frame) {
        return notify(Commands.callbackCharacteristicId, frame);
    }

    /** Sends a frame on a characteristic whose notifications the app turned on; false if it cannot. */
    public boolean notify(UUID characteristic, byte[] frame) {
        BluetoothGatt gatt = live;
        boolean on = characteristic.equals(Commands.buttonCharacteristicId) ? buttonNotifying : callbackNotifying;
        if (!isConnected() || !on) {
            return false;
        }
        BluetoothGattCharacteristic c = gatt.getService(Commands.controlServiceId).getCharacteristic(characteristic);
        c.setValue(frame.clone());
        app.onCharacteristicChanged(gatt, c, frame.clone());
        return true;
    }

    private void later(byte... frame) {
        main.post(() -> reply(frame));
    }

    // ---- the device's answers ----

    private void onCommand(BluetoothGatt gatt, byte[] f) {
        writes.add(f);
        if (f.length < 2) {
            return;
        }
        int op = f[0] & 0xFF;
        if (op == 0x0F && f[1] == 0x01) {
            byte[] config = new byte[16];
            config[0] = 0x0F; config[1] = 0x01; config[11] = hid; config[14] = responseTime;
            later(config);
        } else if (op == 0x2F && f[1] == 0x01) {
            resets++;
            later(new byte[]{0x07, 0x2F, 0x01, 0x00});
        } else if (op == 0x0E) {
            later(read(f[1]));
        } else if (op == 0x20 && f[1] == 0x02 && f.length == 18) {
            String sr2 = CloudServer.deviceAnswer(address, hex(Arrays.copyOfRange(f, 2, 18)));
            byte[] out = new byte[18];
            out[0] = 0x10; out[1] = 0x02;
            for (int i = 0; i < 16; i++) {
                out[2 + i] = (byte) Integer.parseInt(sr2.substring(2 * i, 2 * i + 2), 16);
            }
            later(out);
        } else if (op == 0x20) {
            // si1: its answer needs the device key, which this stand-in does not hold
        } else if (op == 0x2C) {
            keepAlives++;
        } else if (op == 0x2A) {
            main.post(() -> {
                if (isConnected()) {
                    shadowOf(gatt).notifyDisconnection(address);
                }
            });
        } else {
            if (op == 0x2E) {
                responseTime = f[1];
            } else if (op == 0x2D && f[1] != 0x02) {
                featureOn = f[1] == 0x01;
            } else if (op == 0x10 && f.length == 3 && f[1] == 0x05) {
                longClick = f[2] == 0x01;
            } else if (op == 0x10 && f.length == 3 && f[1] == 0x06) {
                hid = f[2];
            } else if (op == 0x29) {
                bondedCount = 1;
            }
            byte[] ack = new byte[f.length + 1];
            ack[0] = 0x07;
            System.arraycopy(f, 0, ack, 1, f.length);
            later(ack);
        }
    }

    private byte[] read(byte which) {
        byte[] body;
        switch (which) {
            case 0x01: body = manufacturer.getBytes(StandardCharsets.UTF_8); break;
            case 0x02: body = model.getBytes(StandardCharsets.UTF_8); break;
            case 0x03: body = serial; break;
            case 0x04: body = firmware.getBytes(StandardCharsets.UTF_8); break;
            case 0x05: body = hardware.getBytes(StandardCharsets.UTF_8); break;
            case 0x06: body = fccId.getBytes(StandardCharsets.UTF_8); break;
            case 0x07: body = icId.getBytes(StandardCharsets.UTF_8); break;
            case 0x08: body = nccId.getBytes(StandardCharsets.UTF_8); break;
            case 0x09: body = new byte[]{(byte) bondedCount, (byte) bondedMax}; break;
            default: body = new byte[0];
        }
        byte[] out = new byte[2 + body.length];
        out[0] = 0x0E; out[1] = which;
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    /** The GATT client's callback as the shadow sees it: hands everything on to the app's callback and lets the button answer. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
            if (gatt == live) { // the system's broadcast of the link's state
                // Only the live client's state changes send ACTION_ACL_CONNECTED or
                // ACTION_ACL_DISCONNECTED; on a device these broadcasts follow the ACL link
                // itself, whichever client opened it.
                Intent acl = new Intent(newState == BluetoothGatt.STATE_CONNECTED
                        ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED);
                RuntimeEnvironment.getApplication().sendBroadcast(acl.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(gatt, c, status);
            if (gatt == live && c.getUuid().equals(Commands.commandCharacteristicId)) {
                onCommand(gatt, frame);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (gatt == live && d.getUuid().equals(Commands.descriptorId)) {
                boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                UUID c = d.getCharacteristic().getUuid();
                if (c.equals(Commands.callbackCharacteristicId)) {
                    callbackNotifying = on;
                } else if (c.equals(Commands.buttonCharacteristicId)) {
                    buttonNotifying = on;
                }
                if (callbackNotifying && buttonNotifying && on) {
                    later(connectStatus);
                }
            }
            app.onDescriptorWrite(gatt, d, status);
        }
    }

    /** The system's side of createBond for a stand-in button: BONDING, then BONDED, each broadcast. */
    void bond() {
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setCreatedBond(true);
        // Bonding here always succeeds, with BONDED following on the next main-looper turn, while
        // a real createBond can end back at BOND_NONE when pairing fails or is refused.
        bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        main.post(() -> bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
    }

    private void bondState(int state, int previous) {
        shadowOf(device).setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Shadow of BluetoothDevice whose createBond, for a stand-in button, plays the bond broadcasts. */
    @Implements(BluetoothDevice.class)
    public static class Bonding extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice real;

        @Implementation
        @Override
        protected boolean createBond() {
            BleButton button = BUTTONS.get(real.getAddress());
            if (button == null || button.device != real) {
                return super.createBond();
            }
            // Returns true with no check of the adapter's state, unlike the system's createBond,
            // which returns false when Bluetooth is off.
            button.bond();
            return true;
        }
    }
}
