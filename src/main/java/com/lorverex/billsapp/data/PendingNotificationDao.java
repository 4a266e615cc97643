/*
 * Keeps queued notifications about bills as rows of one SQLite table, through the shared
 * DatabaseHelper. add() inserts a token/type row, findByToken() returns that token's rows, and
 * deleteById() removes one row by the id those results carry. One instance is shared per process.
 */
package com.lorverex.billsapp.data;

import android.content.Context;
import android.database.Cursor;

import com.lorverex.billsapp.model.PendingNotification;

import java.util.ArrayList;
import java.util.List;

import app.storage.DatabaseHelper;

/**
 * The notifications waiting to be shown, in the "pending_notification" table (_id, token of the
 * bill, type), oldest first.
 */
public class PendingNotificationDao {
    private static PendingNotificationDao instance;
    private final DatabaseHelper database;

    private PendingNotificationDao(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized PendingNotificationDao getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new PendingNotificationDao(context.getApplicationContext());
        }
        return instance;
    }

    public List<PendingNotification> findByToken(String token) {
        // Sorted by _id ascending. Column 0 is _id and column 1 is type, matching the order of
        // PendingNotification's constructor arguments.
        Cursor cursor = database.getReadableDatabase().query("pending_notification", new String[]{"_id", "type"},
                "token = ?", new String[]{token}, null, null, "_id");
        List<PendingNotification> pending = new ArrayList<>();
        while (cursor.moveToNext()) {
            pending.add(new PendingNotification(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        // Returns an empty list when no row has this token.
        return pending;
    }

    /** Keeps a notification of this kind about the bill, to be shown by NotificationManagerService. */
    public void add(String token, String type) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("token", token);
        values.put("type", type);
        database.getWritableDatabase().insert("pending_notification", null, values);
    }

    public void deleteById(String id) {
        // Deletes nothing when no row has this id.
        database.getWritableDatabase().delete("pending_notification", "_id = ?", new String[]{id});
    }
}
