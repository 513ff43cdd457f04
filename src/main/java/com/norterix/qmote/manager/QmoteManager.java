/*
 * Owns the app's devices, each with its own ActionManager built here. loadAll empties memory and
 * starts a LoadTask thread, which refills it through addFromDatabase. addQmote and removeQmote
 * write to the database before they change memory. The per-field setters write one column and then
 * update the in-memory device, and the volume and feedback setters also push the stored config to
 * the cloud.
 */
package com.norterix.qmote.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.norterix.qmote.R;
import com.norterix.qmote.db.QmoteDatabaseManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Devices are held in a list for position and in a map by address. Every add and remove must
 * update both. The loader thread adds while the main thread reads, so the methods that touch the
 * list or walk it hold this manager's lock.
 */
public class QmoteManager {

    public interface OnLoadListener {
        void onLoaded(int count);
    }

    public QmoteDatabaseManager database = null;

    private HashMap<String, QmoteDevice> qmoteMap = null;
    private ArrayList<QmoteDevice> qmotes = null;

    private QApplication app;

    /**
     * Bound to the Looper of the constructing thread; LoadTask posts its completion here, so the
     * listener runs on that thread.
     */
    Handler handler = null;

    public QmoteManager(Context context) {
        this.database = new QmoteDatabaseManager(context);
        this.qmoteMap = new HashMap<String, QmoteDevice>();
        this.qmotes = new ArrayList<QmoteDevice>();

        this.handler = new Handler();
        // Read from the singleton, which QApplication.onCreate sets before building this manager.
        this.app = QApplication.getInstance();
    }

    /**
     * Memory is cleared even when there is no database. The method returns true as soon as the
     * thread starts; completion is reported through the listener.
     */
    public synchronized boolean loadAll(OnLoadListener listener) {
        Logger.debug("QManager", "initFromDB");

        qmotes.clear();
        qmoteMap.clear();
        if (database == null)
            return false;

        Thread t = new Thread(new LoadTask(this, listener));
        t.start();

        return true;
    }

    /**
     * Same-address detection uses equals on the existing entries' addresses.
     */
    public synchronized boolean addQmote(QmoteDevice qmote) {
        boolean ret = false;

        if (qmote == null || this.database == null)
            return false;

        // find if there is qmote in in-memory list with same address
        ArrayList<QmoteDevice> ones = new ArrayList<QmoteDevice>();

        for (int i = 0; i < qmotes.size(); i++) {
            if (qmotes.get(i).getAddress().equals(qmote.getAddress())) {
                ones.add(qmotes.get(i));
            }
        }

        // One match keeps the existing entry and returns false before anything is written.
        // Several matches are all dropped and this one replaces them.
        if (ones.size() == 1) {
            Logger.debug("QManager", "request-add qmote is already existed, not add duplicate" + qmote.getAddress());
            return false;
        } else if (ones.size() > 1) {
            Logger.debug("QManager", "there are duplicate qmote in db, delete all" + qmote.getAddress());
            // remove all
            qmotes.removeAll(ones);
        }

        // Add to database
        if (this.database.insertQmote(qmote) != 0)
            return false;

        // The device gets an empty, unloaded ActionManager.
        qmote.setManager(new ActionManager(this.database, qmote.getAddress()));

        if (this.qmotes.add(qmote)) {
            this.qmoteMap.put(qmote.getAddress(), qmote);

            ret = true;
        }

        return ret;
    }

    /**
     * Returns true whenever the database delete succeeds, even for an address not held in memory.
     * The GATT connection is disconnected before it is closed.
     */
    public synchronized boolean removeQmote(String address) {
        // remove from database
        if (this.database.deleteQmote(address) == 0) {
            // remove from memory list
            QmoteDevice qmote = this.qmoteMap.remove(address);
            if (qmote != null) {
                this.qmotes.remove(qmote);

                // disconnect from ble
                if (qmote.getGatt() != null) {
                    qmote.getGatt().disconnect();
                    qmote.getGatt().close();
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Unlike addQmote, every same-address entry is replaced and nothing is written to the
     * database; LoadTask calls this once per stored device.
     */
    final synchronized boolean addFromDatabase(QmoteDevice qmote) {
        boolean ret = false;
        Logger.debug("QManager", "addFromDB");
        if (qmote == null)
            return false;

        // find if there is qmote in in-memory list with same address
        ArrayList<QmoteDevice> ones = new ArrayList<QmoteDevice>();

        for (int i = 0; i < qmotes.size(); i++) {
            if (qmotes.get(i).getAddress().equals(qmote.getAddress())) {
                ones.add(qmotes.get(i));
            }
        }

        if (ones.size() > 0) {
            // delete all, and add
            qmotes.removeAll(ones);
        }

        qmote.setManager(new ActionManager(database, qmote.getAddress()));

        if (this.qmotes.add(qmote)) {
            this.qmoteMap.put(qmote.getAddress(), qmote);
            ret = true;
        }

        return ret;
    }

    public synchronized boolean isEmpty() {
        return qmotes.isEmpty();
    }

    /**
     * Looks up the map and then the list position; returns -1 for an unknown address.
     */
    public synchronized int indexOf(String qmoteAddress){
        QmoteDevice qmote = qmoteMap.get(qmoteAddress);
        return (qmote == null)?-1:qmotes.indexOf(qmote);
    }

    public synchronized int count() {
        return qmotes.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..count()-1.
     */
    public synchronized QmoteDevice getQmote(int index) {
        return qmotes.get(index);
    }

    public synchronized QmoteDevice findQmote(String address) {
        return this.qmoteMap.get(address);
    }

    /**
     * Note: only update the name
     */
    public void rename(String address, String name){
        // A null or empty name is ignored; the whole device row is written through insertQmote.
        if (!TextUtils.isEmpty(name)) {
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                qmote.setDeviceName(name);
                database.insertQmote(qmote);
                syncToCloud(address);
            }
        }
    }

    /**
     * reset the config of qmote to default
     * @param virtual if set, use the virtual qmote name as default name
     */
    public void resetQmote(String address, boolean virtual){
        // Clears the actions and restores the defaults, find-phone volume 50 and feedback 4. No
        // cloud sync here.
        Logger.debug("QManager", "reset");
        QmoteDevice qmote = this.qmoteMap.get(address);
        if (qmote != null) {
            qmote.getManager().clear();
            if (virtual) {
                // A virtual device takes the name from the string resource, and any other device
                // takes Logger.defaultName(address).
                qmote.setDeviceName(app.getString(R.string.virtual_qmote_name));
            } else {
                qmote.setDeviceName(Logger.defaultName(address));
            }
            qmote.setFindPhoneVolume(50);
            qmote.setFeedback(4);
            database.insertQmote(qmote);
        }
    }

    public void setToken(String address, String token, String password) {
        // This setter and the ones below write the database first and touch the in-memory device
        // only when that returns 0. Fields map as follows: verify flag to setCloudId, reset flag
        // to setMode, find phone volume to setFindPhoneVolume, color to setColor, action feedback
        // to setFeedback, firmware to setFirmware.
        if (this.database.updateToken(address, token, password) == 0) {
            Logger.debug("QManager", "set token to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set token to app data");
                qmote.setToken(token, password);
            } else {
                Logger.debug("QManager", "not set token to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set token to DB");
        }
    }

    public void setVerifyFlag(String address, String status) {
        if (this.database.updateVerifyFlag(address, status) == 0) {
            Logger.debug("QManager", "set verify flag to DB: " + status);
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set verify flag to app data");
                qmote.setCloudId(status);
            } else {
                Logger.debug("QManager", "not set verify flag to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set verify flag to DB");
        }
    }

    public void setResetFlag(String address, int flag) {
        if (this.database.updateResetFlag(address, flag) == 0) {
            Logger.debug("QManager", "set reset flag to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set reset flag to app data");
                qmote.setMode(flag);
            } else {
                Logger.error("QManager", "not set reset flag to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set reset flag to DB");
        }
    }

    public void setFindPhoneVolume(String address, int value) {
        if (this.database.updateFindPhoneVolume(address, value) == 0) {
            Logger.debug("QManager", "set find phone volume to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set find phone volume to app data");
                qmote.setFindPhoneVolume(value);
                // Of the field setters, only this one and setActionFeedback push the config to the
                // cloud.
                syncToCloud(address);
            } else {
                Logger.error("QManager", "not set find phone volume to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set find phone volume to DB");
        }
    }

    public void setColor(String address, String color){
        if (this.database.updateInfo(address, color) == 0) {
            Logger.debug("QManager", "set qmote color to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set qmote color to app data");
                qmote.setColor(color);
            } else {
                Logger.error("QManager", "not set qmote color to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set qmote color to DB");
        }
    }

    public void setActionFeedback(String address, int flag) {
        if (this.database.updateFeedback(address, flag) == 0) {
            Logger.debug("QManager", "set action feedback to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set action feedback to app data");
                qmote.setFeedback(flag);
                syncToCloud(address);
            } else {
                Logger.error("QManager", "not set action feedback to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set action feedback to DB");
        }
    }

    public void setFirmware(String address, String value) {
        if (this.database.updateFirmware(address, value) == 0) {
            Logger.debug("QManager", "set qmote firmware to DB");
            QmoteDevice qmote = this.qmoteMap.get(address);
            if (qmote != null) {
                Logger.debug("QManager", "set qmote firmware to app data");
                qmote.setFirmware(value);
            } else {
                Logger.error("QManager", "not set qmote firmware to app data");
            }
        } else {
            Logger.error("QManager", "Failed to set qmote firmware to DB");
        }
    }

    /**
     * clear actions and update name, findPhone Volume, action feedback all in one
     */
    public void updateConfig(String address, String name, int findPhoneVolume, int actionFeedback){
        // Clears the actions before it writes the new name, volume and feedback, then stores the
        // device row. There is no cloud sync, and an unknown address is ignored.
        Logger.debug("QManager", "update config");
        QmoteDevice qmote = this.qmoteMap.get(address);
        if (qmote != null) {
            qmote.getManager().clear();
            qmote.setDeviceName(name);
            qmote.setFindPhoneVolume(findPhoneVolume);
            qmote.setFeedback(actionFeedback);

            database.insertQmote(qmote);
        }
    }

    /**
     * Every device is disconnected and unpaired before memory is cleared; clearTables then wipes
     * the stored data.
     */
    public synchronized void deleteAll(){
        Logger.debug("QManager", "Delete all Qmote");
        for (QmoteDevice qmote : qmotes) {
            if (qmote.getGatt() != null) {
                qmote.getGatt().disconnect();
                qmote.getGatt().close();
            }
            qmote.unpair();
        }

        this.qmoteMap.clear();
        qmotes.clear();

        database.clearTables();
    }


    /**
     * Blanks every device's token after the cloud ids were revoked; a new session starts on the
     * next connect or click.
     */
    public synchronized void clearCloudIds() {
        // Writes empty token and password through setToken for every listed device.
        for (QmoteDevice qmote : qmotes) {
            setToken(qmote.getAddress(), "", "");
        }
    }

    public void deleteCloudActions(String address) {
        // Blanks the token before it removes the cloud-based actions, whose removals each sync to
        // the cloud, and then starts a new session. The address must be known, because the map
        // result is used without a check.
        Logger.debug("QManager", "Delete all cloud-based Action and remove token");
        QmoteDevice qmote = this.qmoteMap.get(address);
        setToken(qmote.getAddress(), "", "");
        qmote.getManager().removeCloudActions();

        qmote.startSession(app);

    }

    public synchronized void deleteAllActions(int action) {
        // The label lookup only feeds the log; every device removes the actions whose function
        // equals the given value.
        Logger.debug("QManager", "Delete all action: " + Action.ACTION_LABELS.get(action));
        for (QmoteDevice qmote : qmotes) {
            qmote.getManager().removeAction(action);
        }
    }


    private void syncToCloud(String address) {
        // Sends the stored config string for the address to the cloud service; nothing is sent
        // when the database returns null.
        String config = this.database.getConfig(address);
        if (config != null) {
            Logger.info("QManager", config);
            QApplication.getInstance().cloudService.saveAppConfig(config);
        }
    }


}
