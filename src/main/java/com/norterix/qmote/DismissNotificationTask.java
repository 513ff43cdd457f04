/*
 * Timer job that, if a find-phone notification id is set, restores the ring volume with that id
 * and clears it, so later runs do nothing.
 */
package com.norterix.qmote;

import java.util.TimerTask;

class DismissNotificationTask extends TimerTask {
    final QService service;

    DismissNotificationTask(QService qService) {
        this.service = qService;
    }

    @Override
    public void run() {
        if (this.service.findPhoneNotificationId != null) {
            this.service.phoneActions.setRingVolume(this.service.findPhoneNotificationId);
            this.service.findPhoneNotificationId = null;
        }
    }
}
