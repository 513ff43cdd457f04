/*
 * Runs on the background thread that QmoteManager.loadAll starts. It reads every stored device and
 * registers each one through addFromDatabase, which attaches a fresh ActionManager, and then loads
 * that device's actions. It finally posts a NotifyTask to the manager's handler, so the listener
 * runs on the handler's thread.
 */
package com.norterix.qmote.manager;

import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;

class LoadTask implements Runnable {
    final QmoteManager manager;
    final QmoteManager.OnLoadListener listener;

    LoadTask(QmoteManager manager, QmoteManager.OnLoadListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        ArrayList<QmoteDevice> qmotes = new ArrayList<QmoteDevice>();
        // The query's return code, not the number of devices, is what the listener later receives.
        int ret = manager.database.queryQmotes(qmotes);
        Logger.debug("QManager", Integer.toString(qmotes.size()));
        for (QmoteDevice qmote : qmotes) {
            manager.addFromDatabase(qmote);
            // getManager must follow addFromDatabase, which is where the manager is set.
            qmote.getManager().loadFromDatabase();
        }

        if (listener != null)
            manager.handler.post(new NotifyTask(this, ret));
    }
}
