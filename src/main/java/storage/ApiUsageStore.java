package storage;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.storage.DatabaseHelper;
import invoice.ApiUsage;

/**
 * How often each server sync was asked for, counted from the sync log (the "sync_tracker" table
 * that app.storage.SyncTracker writes).
 */
public class ApiUsageStore {
    private static ApiUsageStore instance;
    private final DatabaseHelper database;

    private ApiUsageStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized ApiUsageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ApiUsageStore(context.getApplicationContext());
        }
        return instance;
    }

    /** One entry per sync action, most asked for first. */
    public ArrayList<ApiUsage> getUsages() {
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT action, COUNT(*) AS n FROM sync_tracker GROUP BY action ORDER BY n DESC", null);
        ArrayList<ApiUsage> usages = new ArrayList<>();
        while (cursor.moveToNext()) {
            usages.add(new ApiUsage(cursor.getString(0), cursor.getInt(1)));
        }
        cursor.close();
        return usages;
    }
}
