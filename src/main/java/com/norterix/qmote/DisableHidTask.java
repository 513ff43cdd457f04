/*
 * Timer job that posts a disable-HID event for one device address on the default EventBus, as a
 * ParamHolder map with key_address and key_event entries.
 */
package com.norterix.qmote;

import de.greenrobot.event.EventBus;

import com.norterix.qmote.event.ParamHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

class DisableHidTask extends TimerTask {
    final QService.TokenSession owner;
    final String deviceAddress;

    DisableHidTask(QService.TokenSession session, String deviceAddress) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>();
        params.put("key_address", this.deviceAddress);
        params.put("key_event", "com.norterix.qmote.callback.disable.hid.command");
        // The post comes from the timer's thread, not from the thread that scheduled the task.
        EventBus.getDefault().post(new ParamHolder(params));
    }
}
