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
            instance = new PurchaseDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<PurchaseInfo> getPurchases(int status) {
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
        database.getWritableDatabase().update("purchase_info", values, "purchase_token = ?", new String[]{purchaseToken});
    }
}
