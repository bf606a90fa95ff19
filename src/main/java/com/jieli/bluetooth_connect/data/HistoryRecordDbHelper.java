/*
 * Stores history records in one SQLite table behind a lazily built singleton, keyed by address
 * with the mapped address as a second text column. The helper takes its Context from BluetoothCore
 * when it is first built, so init must come first, and a later init does not reach an instance
 * already built. Rows are deleted by address alone; the mapped address plays no part in which row
 * goes.
 */
package com.jieli.bluetooth_connect.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.impl.BluetoothCore;

/**
 * 历史记录数据库
 * <p>
 * One table of history records keyed by the device's address.
 */
public class HistoryRecordDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "history_record.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_HISTORY_RECORD = "history_record";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_MAPPED_ADDRESS = "mapped_address";

    private static volatile HistoryRecordDbHelper instance;

    private HistoryRecordDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static HistoryRecordDbHelper getInstance() {
        if (null == instance) {
            synchronized (HistoryRecordDbHelper.class) {
                if (null == instance) {
                    instance = new HistoryRecordDbHelper(BluetoothCore.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per address, so inserting an address that already has a
        // row adds nothing.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY_RECORD + " (" + COLUMN_ADDRESS + " TEXT PRIMARY KEY, "
                + COLUMN_MAPPED_ADDRESS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteHistoryRecord(HistoryRecord record) {
        getWritableDatabase().delete(TABLE_HISTORY_RECORD, COLUMN_ADDRESS + " = ?", new String[]{record.getAddress()});
    }
}
