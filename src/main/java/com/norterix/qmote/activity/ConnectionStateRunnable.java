/*
 * Turns a connection action string for one device address into the selected state of that device's
 * row image, and logs each case. A disconnect clears the selection and a connect sets it. A button
 * click clears it and then sets it again 200 ms later through ClickFeedbackRunnable, which makes
 * the row flicker briefly. Any other action leaves the row as it is.
 */
package com.norterix.qmote.activity;

import android.os.Handler;
import android.os.Looper;

import com.norterix.qmote.adapter.QmoteAdapter;
import com.norterix.qmote.util.Logger;

/**
 * The callback which is executed when the connection state is changed.
 */
class ConnectionStateRunnable implements Runnable {
    final MainActivity activity;
    final String action;
    final String address;
    final QmoteAdapter.ViewHolder holder;

    ConnectionStateRunnable(MainActivity activity, String action, String address, QmoteAdapter.ViewHolder holder) {
        this.activity = activity;
        this.action = action;
        this.address = address;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (action) {
            case "com.norterix.qmote.disconneted":
                Logger.debug("MainActivity", "disconnected " + address);
                holder.imageView.setSelected(false);
                break;
            case "com.norterix.qmote.conneted":
                Logger.debug("MainActivity", "connected " + address);
                holder.imageView.setSelected(true);
                break;
            case "com.norterix.qmote.button.clicked":
                Logger.debug("MainActivity", "connected and click " + address);
                holder.imageView.setSelected(false);
                // The handler is bound to the main looper, so the re-selection runs on the UI
                // thread even when this runnable does not.
                new Handler(Looper.getMainLooper()).postDelayed(new ClickFeedbackRunnable(this), 200);
                break;
        }
    }
}
