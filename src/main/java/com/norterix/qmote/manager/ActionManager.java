/*
 * Keeps one device's actions in memory as a list sorted by their order value, and writes each
 * change to the database first, touching the list only when that call returns 0. The user-facing
 * edits add, update, toggle and remove then push the device's stored config string to the cloud
 * service through syncToCloud; addConfig, saveAction and clear do not. loadFromDatabase fills the
 * list once per manager, and the group queries scan the list by order value.
 */
package com.norterix.qmote.manager;

import com.norterix.qmote.db.QmoteDatabaseManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;

public class ActionManager {
    private final String TAG = "QActionManager";
    /**
     * With a null database, add, addConfig, update and saveAction return -1 and loadFromDatabase
     * returns false.
     */
    private QmoteDatabaseManager database = null;
    private String deviceAddress = null;
    private ArrayList<Action> actions = null;

    /**
     * Set only after queryActions succeeds, so a failed read can be retried by calling
     * loadFromDatabase again.
     */
    private boolean loaded = false;

    public ActionManager(QmoteDatabaseManager db, String deviceAddress) {
        this.deviceAddress = deviceAddress;
        this.database = db;
        this.actions = new ArrayList<Action>();
    }

    /**
     * Add the action to the bottom of the same group, group is determined by the order property
     */
    public int add(Action action){
        // Stays -1 for a null action, a missing database or a failed insert; the row is inserted
        // under action.getDeviceAddress(), not this manager's address.
        int insertIndex = -1;

        Logger.debug(TAG, "add");
        if (action == null)
            Logger.error(TAG, "action = null");
        else if (this.database == null)
            Logger.error(TAG, "db = null");
        else {
            if (this.database.insertAction(action.getDeviceAddress(), action) != 0) {
                Logger.error(TAG, "insert failed");
            } else {
                // Example: orders [1, 1, 2, 3] and a new action of order 2 give index 3, after the
                // last 2 and before the 3, which keeps the list sorted.
                insertIndex = findInsertIndex(action.getOrder());
                this.actions.add(insertIndex, action);
                syncToCloud();
            }
        }

        return insertIndex;
    }

    /**
     * Unlike add, the caller picks the list position and nothing is synced to the cloud. The index
     * must lie in 0..size(), or ArrayList.add throws IndexOutOfBoundsException after the row was
     * already inserted.
     */
    public int addConfig(Action action, int insertIndex){

        Logger.debug(TAG, "addConfig");
        if (action == null) {
            Logger.error(TAG, "action = null");
            insertIndex = -1;
        }
        else if (this.database == null) {
            Logger.error(TAG, "db = null");
            insertIndex = -1;
        }
        else {
            if (this.database.insertAction(action.getDeviceAddress(), action) != 0) {
                Logger.error(TAG, "insert failed");
                insertIndex = -1;
            } else {
                this.actions.add(insertIndex, action);
            }
        }

        return insertIndex;
    }

    public int update(Action action){
        int updateIndex = -1;
        if (action == null)
            Logger.error(TAG, "action = null");
        else if (this.database == null)
            Logger.error(TAG, "db = null");
        else {
            if (this.database.replaceAction(action) != 0) {
                Logger.error(TAG, "insert failed");
            } else {
                // The in-memory match is by order plus function, not equality, so the first action
                // with the same group and function is swapped in place. The result is -1 when none
                // matches, even though the database row was replaced.
                updateIndex = findActionIndex(action.getOrder(), action.getFunction());
                if (updateIndex != -1) {
                    this.actions.remove(updateIndex);
                    this.actions.add(updateIndex, action);
                    syncToCloud();
                }
            }
        }

        return updateIndex;
    }

    /**
     * The new title goes only to updateActionTitle. The list lookup uses equals, and the same
     * object is taken out and put back at its index, so list order is unchanged.
     */
    public int saveAction(Action action, String title) {
        int updateIndex = -1;
        if (action == null || title == null)
            Logger.error(TAG, "action = null");
        else if (this.database == null)
            Logger.error(TAG, "db = null");
        else {
            if (this.database.updateActionTitle(action, title) != 0) {
                Logger.error(TAG, "insert failed");
            } else {
                updateIndex = this.actions.indexOf(action);
                if (updateIndex != -1) {
                    this.actions.remove(updateIndex);
                    this.actions.add(updateIndex, action);
                }
            }
        }

        return updateIndex;
    }


    public void toggle(Action action) {
        // The database is written before the in-memory flag flips, and the flag flips only when
        // the list holds an equal action.
        if (this.database.setActionEnabled(action) == 0) {
            if (this.actions.contains(action)) {
                action.setEnabled(!action.isEnabled());
                syncToCloud();
            }
        }
    }

    public void remove(Action action) {
        if (action == null) {
            Logger.debug(TAG, "null action");
            return;
        }

        // Deletes under this manager's address; the list removal matches by equals.
        if (this.database.deleteAction(deviceAddress, action) == 0) {
            Logger.debug(TAG, "remove from DB OK");

            this.actions.remove(action);
            syncToCloud();

        } else
            Logger.error(TAG, "remove from DB failed");
    }

    public void removeCloudActions(){
        Logger.debug(TAG, "remove send email");
        // Scanning starts at index 0 and does nothing on an empty list; each match goes through
        // remove, so each one triggers a cloud sync.
        if (actions.size() > 0)
            removeCloudAction(0);
    }

    public void removeAction(int type){
        if (actions.size() > 0)
            removeActionType(0, type);
    }

    /**
     * Returns the position of the first action whose order equals orderId, or -1 when there is
     * none.
     */
    public int indexOf(int orderId) {
        int i = 0;
        for (Action action : this.actions) {
            if (orderId == action.getOrder())
                return i;
            i++;
        }

        return -1;
    }

    // Removes the first function 7 or 6 action whose extra has contact type 1 (email), then continues from that index
    private void removeCloudAction(int startIndex) {
        // The size is taken before the scan so that a successful removal shows up as a smaller
        // list.
        int size = actions.size();
        Logger.debug(TAG, "size =" + actions.size());
        int deleteIndex = startIndex;
        
        for (int i = startIndex; i < actions.size(); i++) {
            Logger.debug(TAG, "Action:" + actions.get(i).getFunction());
            // The cast to ApiError runs only for functions 7 and 6, because && stops at a false
            // left side.
            if (((actions.get(i).getFunction() == 7) || (actions.get(i).getFunction() == 6))
                    && ((ApiError) actions.get(i).getExtra()).getContactType() == 1) {
                remove(actions.get(i));
                deleteIndex = i;
                Logger.debug(TAG, "delete" + i);
                // A failed delete keeps the item, so the scan goes on past it.
                if (actions.size() < size)
                    break;
            }
            deleteIndex = i;
        }
        // After a removal, deleteIndex points at the item that shifted into the freed slot, and
        // the scan restarts there. Example: [A(7, email), B(3)], size 2: A is removed at i 0, the
        // list shrinks to 1, and the restart at 0 checks B. There, size is 1, so 0 < 0 is false
        // and the recursion ends.
        if (deleteIndex < size - 1) {
            removeCloudAction(deleteIndex);
        }
    }

    /**
     * Works like removeCloudAction, but it matches any action whose function equals actionType.
     */
    private void removeActionType(int startIndex, int actionType) {
        int size = actions.size();
        int deleteIndex = startIndex;

        for (int i = startIndex; i < actions.size(); i++) {
            if (actions.get(i).getFunction() == actionType) {
                remove(actions.get(i));
                deleteIndex = i;
                if (actions.size() < size)
                    break;
            }
            deleteIndex = i;
        }
        if (deleteIndex < size - 1) {
            removeActionType(deleteIndex, actionType);
        }
    }

    public void clear() {
        // The list is emptied only when deleteAction, called with a null action, returns 0.
        if (this.database.deleteAction(deviceAddress, null) != 0)
            return;

        this.actions.clear();
    }

    /**
     * An entry equal to the new one is removed, and the new one is appended at the end, so its old
     * position is not kept.
     */
    private boolean addOrReplace(Action action) {
        if (action == null)
            return false;
        int found = this.actions.indexOf(action);
        if (found >= 0) {
            // replace
            actions.remove(found);
        }
        // add
        this.actions.add(action);
        return true;
    }

    /**
     * Counts the leading actions whose order is at most groupId; when no order is larger, the
     * result is size().
     */
    private int findInsertIndex(int groupId) {
        int count = 0;

        for (Action a : actions) {
            if (a.getOrder() > groupId) {
                break;
            }
            count++;
        }

        return count;

    }

    /**
     * Returns the index of the first action matching both group and function, or -1.
     */
    private int findActionIndex(int groupId, int actionId) {
        int index = 0;

        for (Action a : actions) {
            if (a.getOrder() == groupId && a.getFunction() == actionId) {
                return index;
            }
            index++;
        }

        return -1;

    }

    public int size() {
        return this.actions.size();
    }

    public Action getAction(int position) {
        // Returns null for a position at or past the end; a negative position still throws.
        return position >= this.actions.size() ? null : this.actions.get(position);
    }

    public ArrayList<Action> getActionsForId(int orderId) {
        // A new list, so callers can change it without touching the manager's list; its local name
        // shadows the field.
        ArrayList<Action> actions = new ArrayList<Action>();
        for (int i = 0; i < this.actions.size(); i++) {
            if (this.actions.get(i).getOrder() == orderId) {
                actions.add(this.actions.get(i));
            }
        }
        return actions;
    }

    public ArrayList<Integer> getActionTypes(int orderId) {
        ArrayList<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < this.actions.size(); i++) {
            if (this.actions.get(i).getOrder() == orderId) {
                // paired functions are always reported together
                switch (this.actions.get(i).getFunction()) {
                    case 1:
                    case 9:
                        types.add(1);
                        types.add(9);
                        break;
                    case 11:
                    case 21:
                        types.add(11);
                        types.add(21);
                        break;
                    default:
                        types.add(this.actions.get(i).getFunction());
                        break;
                }
            }
        }
        return types;
    }


    /**
     * Counts the places where the order value changes from one action to the next, starting from
     * 0. Orders [1, 1, 2] give 2, and [0, 0, 1] give 1, because a leading 0 is not counted as a
     * change.
     */
    public int countGroups() {
        int countOfGroups = 0;
        int tempOrder = 0;
        if (actions.size() == 0) {
            countOfGroups = 0;
        }
        else {
            tempOrder = 0;
            countOfGroups = 0;
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i).getOrder() != tempOrder) {
                    tempOrder = actions.get(i).getOrder();
                    countOfGroups++;
                }
            }
        }
        return countOfGroups;
    }

    public String getAddress(){
        return deviceAddress;
    }


    /**
     * Returns true at once once loaded; otherwise it queries rows into a temporary list and merges
     * them through addOrReplace only when the query returns 0.
     */
    public boolean loadFromDatabase() {
        if (this.database == null)
            return false;
        if (this.loaded)
            return true;
        ArrayList<Action> loadedActions = new ArrayList<Action>();
        if (this.database.queryActions(deviceAddress, loadedActions) == 0) {
            this.loaded = true;
            for (Action a : loadedActions) {
                addOrReplace(a);
            }
        }

        return this.loaded;
    }

    private void syncToCloud() {
        // Reads the config back from the database after the write, so the cloud receives the
        // stored state; nothing is sent when it is null.
        String config = this.database.getConfig(deviceAddress);
        if (config != null) {
            Logger.info(TAG, config);
            QApplication.getInstance().cloudService.saveAppConfig(config);
        }
    }
}
