package com.norterix.qmote;

import android.content.Context;

import com.norterix.qmote.manager.QApplication;

import java.util.Map;

/**
 * GATT callback whose event maps are handed to the owning session through AddressConsumer.
 */
class AddressSubscriber extends QmoteGattCallback {
    final QService.TokenSession owner;

    AddressSubscriber(QService.TokenSession session, QApplication qApplication, Context context, String str) {
        super(qApplication, context, str);
        this.owner = session;
    }

    @Override
    public void subscribeEvents(c.h.a_2<Map<String, Object>> callbackSubject) {
        callbackSubject.a(c.a.b.a_2.amt()).a(new AddressConsumer(this));
    }
}
