/*
 * Receives each event map from the GATT callback's subject, logs its key_address entry and hands
 * the whole map to the owning token session's handleEvent.
 */
package com.norterix.qmote;

import com.norterix.qmote.util.Logger;

import java.util.Map;

class AddressConsumer implements rx.functions.Action1<Object> {
    final AddressSubscriber parent;

    AddressConsumer(AddressSubscriber addressSubscriber) {
        this.parent = addressSubscriber;
    }

    @Override
    public void call(Object event) {
        // The unchecked cast means any event that is not a Map throws ClassCastException here.
        onAddressReceived((Map<String, Object>) event);
    }

    public void onAddressReceived(Map<String, Object> map) {
        Logger.verbose("QService", "address=" + map.get("key_address"));
        this.parent.owner.handleEvent(map);
    }
}
