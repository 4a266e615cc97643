package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import app.invoice.Batch;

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

    /** The batches of the product with the stock each holds (the sum of its entries), oldest expiry first. */
    public ArrayList<Batch> getBatches(String productToken) {
        ArrayList<Batch> batches = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT batch_number, expiry, SUM(quantity)"
                + " FROM inventory_info WHERE product_token = ? GROUP BY batch_number, expiry ORDER BY expiry",
                new String[]{productToken});
        while (cursor.moveToNext()) {
            batches.add(new Batch(cursor.getString(0), cursor.getString(1), cursor.getDouble(2)));
        }
        cursor.close();
        return batches;
    }
}
