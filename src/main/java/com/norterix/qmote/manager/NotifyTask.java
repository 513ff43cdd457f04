/*
 * Calls the LoadTask's listener with the load's return code; it is posted only when that listener
 * is non-null.
 */
package com.norterix.qmote.manager;

class NotifyTask implements Runnable {
    final LoadTask task;
    final int count;

    NotifyTask(LoadTask task, int count) {
        this.task = task;
        this.count = count;
    }

    @Override
    public void run() {
        task.listener.onLoaded(count);
    }
}
