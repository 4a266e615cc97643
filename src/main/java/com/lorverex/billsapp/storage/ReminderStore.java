package com.lorverex.billsapp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.DatabaseHelper;

/**
 * The bills (by local row id) whose text is still to be sent to the customer by SMS, in the
 * "reminder_info" table. SendSMSService drops a bill once its text is sent.
 */
public class ReminderStore {
    private static ReminderStore instance;
    private final DatabaseHelper database;

    private ReminderStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized ReminderStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReminderStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Names the bill of this row id for an SMS (once). */
    public void add(String rowId) {
        ContentValues values = new ContentValues();
        values.put("row_id", rowId);
        database.getWritableDatabase().insertWithOnConflict("reminder_info", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean contains(String rowId) {
        Cursor cursor = database.getReadableDatabase().query("reminder_info", new String[]{"row_id"},
                "row_id = ?", new String[]{rowId}, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public void remove(String rowId) {
        database.getWritableDatabase().delete("reminder_info", "row_id = ?", new String[]{rowId});
    }
}
