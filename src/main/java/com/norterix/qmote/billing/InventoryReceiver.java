/*
 * Broadcast receiver that ignores the intent's contents and calls onInventoryRequested on the
 * listener given at construction. With a null listener, broadcasts are dropped. PurchaseActivity
 * implements the listener to query its inventory.
 */
package com.norterix.qmote.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InventoryReceiver extends BroadcastReceiver {
    private final InventoryListener listener;

    public InventoryReceiver(InventoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onInventoryRequested();
        }
    }

    public interface InventoryListener {
        void onInventoryRequested();
    }
}
