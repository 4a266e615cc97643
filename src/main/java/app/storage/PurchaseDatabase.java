/*
 * Reads and writes rows of the purchase_info table through the shared DatabaseHelper, with one
 * instance for the whole process. getPurchases loads the rows that have a given status.
 * updatePurchaseStatus moves rows to another status by purchase token, and addPurchase inserts a
 * new row.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.invoice.PurchaseInfo;

/**
 * The Play purchases made on the device, in the "purchase_info" table, with their sync status (1
 * subscription to report, 3 SMS pack to report, 2 reported).
 */
public class PurchaseDatabase {
    private static PurchaseDatabase instance;
    private final DatabaseHelper database;

    private PurchaseDatabase(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized PurchaseDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton keeps no
            // activity alive.
            instance = new PurchaseDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<PurchaseInfo> getPurchases(int status) {
        // Rows come back in rowid order. The column order here fixes the cursor indexes 0 to 5
        // read below.
        Cursor cursor = database.getReadableDatabase().query("purchase_info", new String[]{"product_id", "purchase_token",
                "purchase_time", "purchase_state", "auto_renewing", "status"}, "status = ?",
                new String[]{String.valueOf(status)}, null, null, "rowid");
        ArrayList<PurchaseInfo> purchases = new ArrayList<>();
        while (cursor.moveToNext()) {
            purchases.add(new PurchaseInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4) == 1, cursor.getInt(5)));
        }
        cursor.close();
        return purchases;
    }

    public void updatePurchaseStatus(String purchaseToken, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Every row with this token gets the new status; a token with no row changes nothing.
        database.getWritableDatabase().update("purchase_info", values, "purchase_token = ?", new String[]{purchaseToken});
    }

    /** Keeps a purchase made on the device, with its sync status; a purchase token kept already is left as it is. */
    public void addPurchase(PurchaseInfo purchase) {
        ContentValues values = new ContentValues();
        values.put("purchase_token", purchase.getPurchaseToken());
        values.put("product_id", purchase.getProductId());
        values.put("purchase_time", purchase.getPurchaseTime());
        values.put("purchase_state", purchase.getPurchaseState());
        // Kept as 1 or 0, the form getPurchases turns back into a boolean.
        values.put("auto_renewing", purchase.isAutoRenewing() ? 1 : 0);
        values.put("status", purchase.getStatus());
        database.getWritableDatabase().insert("purchase_info", null, values);
    }
}
