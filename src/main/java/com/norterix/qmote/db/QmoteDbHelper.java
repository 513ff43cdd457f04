/*
 * Opens and migrates the local Qmote.db, currently at schema version 5. There is a device table
 * keyed by address, and an action table whose rows point to a device address. onCreate makes both
 * tables with IF NOT EXISTS. onUpgrade adds the columns and tables each older version lacks, then
 * calls onCreate so any table still missing is created.
 */
package com.norterix.qmote.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norterix.qmote.util.Logger;

public class QmoteDbHelper extends SQLiteOpenHelper {
    /**
     * Device table: one row per address, holding name, verification, reset, token, find_phone,
     * info, token_refresh, feedback and firmware.
     */
    private final String createDeviceTableSql;
    /**
     * Action table: rows keyed by device address and click, with function, enable flag, parameter
     * type, title, detail and three text parameters.
     */
    private final String createActionTableSql;

    public QmoteDbHelper(Context context, DatabaseErrorHandler errorHandler) {
        // The caller's error handler is passed on to SQLiteOpenHelper. A null cursor factory means
        // the default cursors are used.
        super(context, "Qmote.db", null, 5, errorHandler);

        this.createDeviceTableSql = "CREATE TABLE IF NOT EXISTS table_device(address TEXT PRIMARY KEY,name TEXT,flag_verification TEXT,flag_reset INTEGER,token TEXT,find_phone INTEGER,info TEXT,token_refresh TEXT,feedback INTEGER,firmware TEXT)";

        this.createActionTableSql = "CREATE TABLE IF NOT EXISTS table_action_s(device_address TEXT NOT NULL,click INTEGER NOT NULL,function INTEGER,enable INTEGER,param_type INTEGER,param_title TEXT,param_detail TEXT,param_1 TEXT,param_2 TEXT,param_3 TEXT, FOREIGN KEY (device_address) REFERENCES table_device(address))";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.logDebug("QDBHelper", "onCreate");
        try {
            database.execSQL(this.createDeviceTableSql);
            database.execSQL(this.createActionTableSql);
        } catch (SQLException exception) {
            Logger.logError("QDBHelper", exception.getMessage());
            // Thrown on, so the open fails and no version is recorded without the tables.
            throw exception;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.logDebug("QDBHelper", "onUpgrade");

        // Each block applies when the stored version is at or below the version that lacked its
        // change, so steps run in order. For example, upgrading from 2 runs the info,
        // token_refresh/feedback/action-table and firmware steps, and upgrading from 4 runs only
        // firmware.
        if (oldVersion == 1) {
            database.execSQL("ALTER TABLE table_device ADD COLUMN find_phone INTEGER DEFAULT 50");
        }

        if (oldVersion <= 2) {
            database.execSQL("ALTER TABLE table_device ADD COLUMN info TEXT DEFAULT ''");
        }

        if (oldVersion <= 3) {
            database.execSQL("ALTER TABLE table_device ADD COLUMN token_refresh TEXT DEFAULT ''");
            database.execSQL("ALTER TABLE table_device ADD COLUMN feedback INTEGER DEFAULT 4");
            database.execSQL(this.createActionTableSql);
            // Move the rows of the old action table into the new one
            database.execSQL("INSERT INTO table_action_s (device_address, click, function, enable, param_type, param_title, param_detail, param_1, param_2) SELECT device_address, action, function, enable, param_type, param_title, param_detail, param_longitude, param_latitude FROM table_action");
            // The old table is dropped only after its rows are copied, so the copy must succeed
            // first.
            database.execSQL("DROP TABLE table_action");
        }

        if (oldVersion <= 4) {
            database.execSQL("ALTER TABLE table_device ADD COLUMN firmware TEXT DEFAULT ''");
        }

        // Because both statements use IF NOT EXISTS, this does nothing for tables that already
        // exist and only creates the ones that are missing.
        this.onCreate(database);
    }
}
