package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.invoice.Bill;

/**
 * The bills kept on the device, in the "bill_info" table; a deleted bill stays as a row marked
 * deleted.
 */
public class BillDatabase {
    private static BillDatabase instance;
    private final DatabaseHelper database;

    private BillDatabase(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized BillDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BillDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /** The bill with this token, or null; a bill marked deleted is found only with includeDeleted. */
    public Bill findByToken(String token, boolean includeDeleted) {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = includeDeleted ? "token = ?" : "token = ? AND deleted = 0";
        Cursor cursor = db.query("bill_info", null, selection, new String[]{token}, null, null, null);
        Bill bill = null;
        if (cursor.moveToNext()) {
            bill = new Bill(cursor.getString(cursor.getColumnIndex("token")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("date")),
                    cursor.getString(cursor.getColumnIndex("amount")),
                    cursor.getString(cursor.getColumnIndex("due_date")),
                    cursor.getString(cursor.getColumnIndex("status")),
                    cursor.getString(cursor.getColumnIndex("detail")),
                    cursor.getString(cursor.getColumnIndex("paid_date")),
                    cursor.getString(cursor.getColumnIndex("bill_number")),
                    cursor.getString(cursor.getColumnIndex("tags")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getString(cursor.getColumnIndex("delivery")),
                    cursor.getString(cursor.getColumnIndex("customer_token")),
                    cursor.getString(cursor.getColumnIndex("message")),
                    cursor.getString(cursor.getColumnIndex("payment_status")),
                    cursor.getString(cursor.getColumnIndex("generator_id")),
                    cursor.getString(cursor.getColumnIndex("update_date")),
                    cursor.getString(cursor.getColumnIndex("payments")),
                    cursor.getInt(cursor.getColumnIndex("owned")) == 1,
                    cursor.getString(cursor.getColumnIndex("profile_detail")),
                    cursor.getString(cursor.getColumnIndex("format_detail")),
                    cursor.getString(cursor.getColumnIndex("other_party_token")));
            bill.setId(cursor.getString(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return bill;
    }

    /** Marks the bill of this row id deleted; false when there is no such row. */
    public boolean markDeleted(String id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        int count = database.getWritableDatabase().update("bill_info", values, "_id = ?", new String[]{id});
        if (count <= 0) {
            Log.e("BillDatabase", "No bill with id " + id);
        }
        return count > 0;
    }
}
