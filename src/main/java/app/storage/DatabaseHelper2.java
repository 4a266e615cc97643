package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

/**
 * The stock entries of products, in the "inventory_info" table, each with the generator id of what
 * made it and the token the server gave it.
 */
public class DatabaseHelper2 {
    private static DatabaseHelper2 instance;
    private final DatabaseHelper database;

    private DatabaseHelper2(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized DatabaseHelper2 getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper2(context.getApplicationContext());
        }
        return instance;
    }

    /** Keeps the server's token on the entries of this generator id. */
    public void saveInventoryToken(String generatorId, String inventoryToken) {
        ContentValues values = new ContentValues();
        values.put("inventory_token", inventoryToken);
        int count = database.getWritableDatabase().update("inventory_info", values, "generator_id = ?",
                new String[]{generatorId});
        if (count <= 0) {
            Log.e("DatabaseHelper2", "No stock entry of generator " + generatorId);
        }
    }
}
