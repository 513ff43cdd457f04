/*
 * Listens for Bluetooth adapter, link and bond broadcasts, screen-off and find-phone dismissal,
 * and turns them into service actions and EventBus ParamHolder events. Adapter on schedules a
 * reconnect of all devices. Adapter off posts a Bluetooth-off event, restores the find-phone ring
 * volume, then disconnects each managed qmote and posts a disconnect event for it. Link events for
 * addresses the qmote manager knows become connected or disconnected events. A completed pairing
 * either connects the device or sends it a disconnect command, depending on the auto-connect
 * preference.
 */
package com.norterix.qmote;

import de.greenrobot.event.EventBus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.model.KeyguardLocker;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

class QServiceReceiver extends BroadcastReceiver {
    /**
     * BluetoothOnTask also reaches service.binder through this field.
     */
    final QService service;

    QServiceReceiver(QService qService) {
        this.service = qService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches neither branch, so the
            // broadcast is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (BluetoothAdapter.STATE_ON == state) {
                // The reconnect is deferred 500 ms on a new Timer; every STATE_ON broadcast
                // creates its own Timer.
                Logger.warn("QService", "Bluetooth on");
                (new Timer()).schedule(new BluetoothOnTask(this), 500);
            } else if (BluetoothAdapter.STATE_OFF == state) {
                Logger.warn("QService", "Bluetooth off");
                // Subscribers get the adapter-off event before any of the per-device disconnect
                // events below.
                Map<String, String> params = new HashMap<>();
                params.put("key_event", "com.norterix.bluetooth.off");
                EventBus.getDefault().post(new ParamHolder(params));
                // The id is cleared even when phoneActions is null. An exception from restoring
                // the volume is logged and does not stop the device loop.
                try {
                    if (this.service.phoneActions != null && this.service.findPhoneNotificationId != null) {
                        this.service.phoneActions.setRingVolume(this.service.findPhoneNotificationId);
                    }
                    this.service.findPhoneNotificationId = null;
                } catch (Exception e) {
                    Logger.error("QService", e.getMessage());
                }
                // Walks the manager by index up to count(). Devices are touched only while the
                // binder is non-null, so with no binder no disconnect events are posted.
                for (int i = 0; i < this.service.qmoteApp.qmoteManager.count(); i++) {
                    QmoteDevice qmote = this.service.qmoteApp.qmoteManager.getQmote(i);
                    if (qmote != null && this.service.binder != null) {
                        Logger.debug("QService", "disconnect and set state: " + qmote.getAddress());
                        try {
                            // A failing GATT disconnect, including getGatt returning null, is only
                            // logged; the status reset and event still follow.
                            qmote.getGatt().disconnect();
                        } catch (Exception ex) {
                            Logger.debug("QService", ex.toString());
                        }
                        // The status is set to 0 whether or not the disconnect succeeded.
                        qmote.setStatus(0);
                        Map<String, String> disconnected = new HashMap<>();
                        // Same event string and keys as the ACL-disconnected branch, so
                        // subscribers receive the same shape of event from both paths.
                        disconnected.put("key_event", "com.norterix.qmote.disconneted");
                        disconnected.put("key_address", qmote.getAddress());
                        EventBus.getDefault().post(new ParamHolder(disconnected));
                    }
                }
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            try {
                BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only addresses found in the qmote manager produce an event; other Bluetooth
                // devices are ignored. A null device extra throws inside the try and is only
                // logged.
                QmoteDevice qmote = this.service.qmoteApp.qmoteManager.findQmote(btDevice.getAddress());
                if (qmote != null) {
                    Logger.info("QService", "qmote connected: " + btDevice.getAddress());
                    Logger.logToFile(this.service.qmoteApp, "| " + btDevice.getName() + "| Service\nBroadcastReceive: connected");
                    Map<String, String> params = new HashMap<>();
                    params.put("key_event", "com.norterix.qmote.conneted");
                    params.put("key_address", qmote.getAddress());
                    EventBus.getDefault().post(new ParamHolder(params));
                }
            } catch (Exception e) {
                Logger.error("QService", e.toString());
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            try {
                BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Same filtering as the connected branch: unknown addresses post nothing.
                QmoteDevice qmote = this.service.qmoteApp.qmoteManager.findQmote(btDevice.getAddress());
                if (qmote != null) {
                    Logger.info("QService", "qmote disconnected: " + btDevice.getAddress());
                    Logger.logToFile(this.service.qmoteApp, "| " + btDevice.getName() + "| Service\nBroadcastReceive: disconnected");
                    Map<String, String> params = new HashMap<>();
                    params.put("key_event", "com.norterix.qmote.disconneted");
                    params.put("key_address", qmote.getAddress());
                    EventBus.getDefault().post(new ParamHolder(params));
                }
            } catch (Exception e) {
                Logger.error("QService", e.toString());
                // This recovery path only writes a diagnostic line to the log file; no event is
                // posted when the lookup above fails.
                try {
                    BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice == null || btDevice.getAddress() == null) {
                        Logger.logToFile(this.service.qmoteApp, "| Null bt device| Service\nException-BroadcastReceive: disconnected");
                    } else {
                        Logger.logToFile(this.service.qmoteApp, "| " + btDevice.getAddress() + "| Service\nException-BroadcastReceive: disconnected");
                        Logger.logToFile(this.service.qmoteApp, "| " + btDevice.getName() + "| Service\nException-BroadcastReceive: disconnected");
                    }
                } catch (Exception ex) {
                    Logger.error("QService", ex.toString());
                    Logger.logToFile(this.service.qmoteApp, "| Null bt device Name| Service\nException-BroadcastReceive: disconnected");
                }
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // Missing extras default to BluetoothDevice.ERROR, so such broadcasts fail the
            // transition check below.
            int cur = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only the BONDING to BONDED transition counts; a device that was already bonded or is
            // being unbonded is ignored.
            if (cur == BluetoothDevice.BOND_BONDED && prev == BluetoothDevice.BOND_BONDING && btDevice != null) {
                Logger.info("QService", "Paired: " + btDevice.getAddress());
                QmoteDevice qmote = this.service.qmoteApp.qmoteManager.findQmote(btDevice.getAddress());
                if (qmote != null) {
                    // With auto-connect enabled the binder connects by address. Otherwise the
                    // device is flagged with reset value 1 and sent the disconnect command.
                    if (Logger.isEnabled(Commands.PREF_AUTO_CONNECT)) {
                        this.service.binder.connectDevice(btDevice.getAddress());
                    } else {
                        this.service.qmoteApp.qmoteManager.setResetFlag(qmote.getAddress(), 1);
                        Logger.info("QService", "send disconnect cmd");
                        this.service.writeCharacteristic(qmote, Commands.CMD_DISCONNECT);
                    }
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Runs on every screen-off broadcast, whatever the state of the devices.
            KeyguardLocker.getInstance().reenableKeyguard();
        } else if (intent.getAction().equals("FindPhoneNotificationDismiss")) {
            Logger.info("QService", "notification dismiss");
            // Same restore-and-clear as DismissNotificationTask, triggered when the find-phone
            // notification is dismissed.
            if (this.service.findPhoneNotificationId != null) {
                this.service.phoneActions.setRingVolume(this.service.findPhoneNotificationId);
                this.service.findPhoneNotificationId = null;
            }
        }
    }
}
