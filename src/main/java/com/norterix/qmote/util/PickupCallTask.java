/*
 * Sends both key events through the service held by its ActionUtil, one after the other, on the
 * thread that runs it.
 */
package com.norterix.qmote.util;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Answers the ringing call below API 21 by sending a headset-hook press (down, then up) as
 * MEDIA_BUTTON broadcasts, which the phone app takes as "answer".
 */
class PickupCallTask implements Runnable {
    final ActionUtil actionUtil;

    PickupCallTask(ActionUtil actionUtil) {
        this.actionUtil = actionUtil;
    }

    @Override
    public void run() {
        // Down and up go in separate intents, each carrying one KeyEvent, and in that order, since
        // a press is a down followed by an up.
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON);
        down.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Ordered and with no required permission, so any receiver registered for the action may
        // take it, one receiver at a time.
        actionUtil.service.sendOrderedBroadcast(down, null);

        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON);
        up.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        actionUtil.service.sendOrderedBroadcast(up, null);
        Logger.debug("ActionUtil", "headset hook sent");
    }
}
