package app.storage;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The telephone numbers the account is registered under (those of its companies), so a screen can
 * tell the user's own number from a customer's.
 */
public class SyncStatusStore {
    private static SyncStatusStore instance;
    private final DatabaseHelper database;

    private SyncStatusStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized SyncStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new SyncStatusStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The account's numbers, each once. */
    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT DISTINCT telephone FROM master WHERE telephone IS NOT NULL AND telephone != ''", null);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(0));
        }
        cursor.close();
        return numbers;
    }
}
