/*
 * Adapts the GATT callback for one address so that each map it publishes reaches the owning token
 * session through an AddressConsumer, on Android's main thread.
 */
package com.norterix.qmote;

import android.content.Context;

import com.norterix.qmote.manager.QApplication;

import java.util.Map;

class AddressSubscriber extends QmoteGattCallback {
    final QService.TokenSession owner;

    AddressSubscriber(QService.TokenSession session, QApplication qApplication, Context context, String address) {
        super(qApplication, context, address);
        this.owner = session;
    }

    @Override
    public void attachSubject(rx.subjects.PublishSubject<Map<String, Object>> callbackSubject) {
        // observeOn moves delivery to the main thread, whichever thread emitted the map.
        callbackSubject.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new AddressConsumer(this));
    }
}
