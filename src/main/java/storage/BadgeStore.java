package storage;

import android.content.Context;
import android.database.DatabaseUtils;

import app.storage.DatabaseHelper;

/**
 * The count on the alerts badge: the company messages not yet seen (status "2"; the alerts
 * screen marks them seen).
 */
public class BadgeStore {
    private static BadgeStore instance;
    private final DatabaseHelper database;

    private BadgeStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized BadgeStore getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeStore(context.getApplicationContext());
        }
        return instance;
    }

    public int getCartItemCount() {
        return (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "company_message", "status = ?",
                new String[]{"2"});
    }
}
