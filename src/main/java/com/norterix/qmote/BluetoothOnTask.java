/*
 * Timer job that asks the service's binder to reconnect all devices, and does nothing if the
 * binder is null when it fires.
 */
package com.norterix.qmote;

import java.util.TimerTask;

class BluetoothOnTask extends TimerTask {
    final QServiceReceiver receiver;

    BluetoothOnTask(QServiceReceiver qServiceReceiver) {
        this.receiver = qServiceReceiver;
    }

    @Override
    public void run() {
        if (this.receiver.service.binder != null) {
            this.receiver.service.binder.reconnectAll();
        }
    }
}
