package app.storage;

import android.content.ContentValues;
import android.content.Context;

import app.util.AppUtils;

/**
 * A log of the push messages that asked for a sync: action, token and when, in the "sync_tracker"
 * table.
 */
public class SyncTracker {
    private static SyncTracker instance;
    private final DatabaseHelper database;

    private SyncTracker(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized SyncTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SyncTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void record(String action, String token) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("token", token);
        values.put("date", AppUtils.getCurrentTimestamp());
        database.getWritableDatabase().insert("sync_tracker", null, values);
    }
}
