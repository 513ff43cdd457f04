/*
 * Timer job that calls the service's sendKeepAlive for the device captured at construction when it
 * fires; it does not open a connection itself.
 */
package com.norterix.qmote;

import com.norterix.qmote.model.QmoteDevice;

import java.util.TimerTask;

class DelayedConnectTask extends TimerTask {
    final QService.TokenSession owner;
    final QmoteDevice device;

    DelayedConnectTask(QService.TokenSession session, QmoteDevice qmoteDevice) {
        this.owner = session;
        this.device = qmoteDevice;
    }

    @Override
    public void run() {
        this.owner.service.sendKeepAlive(this.device);
    }
}
