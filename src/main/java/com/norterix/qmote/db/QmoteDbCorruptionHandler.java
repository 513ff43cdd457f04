/*
 * Database error handler that closes the corrupted database and throws an SQLException, so the
 * failure reaches the code that tried to open it.
 */
package com.norterix.qmote.db;

import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

class QmoteDbCorruptionHandler implements DatabaseErrorHandler {
    final QmoteDatabaseManager manager;

    QmoteDbCorruptionHandler(QmoteDatabaseManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCorruption(SQLiteDatabase db) {
        db.close();
        throw new SQLException("new QmoteDBHelper Corruption!");
    }
}
