/*
 * Stores bill payments in the payment_info table through the shared DatabaseHelper, one row per
 * payment keyed by bill_id. One instance per process is created on first use from the application
 * context. savePayments writes all of a bill's payments in one transaction, optionally after
 * removing that bill's earlier rows.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.storage.DatabaseHelper;
import invoice.PaymentRecord;

/**
 * The payments of the bills, one row per payment, in the "payment_info" table.
 */
public class PaymentRepository {
    private static PaymentRepository instance;
    private final DatabaseHelper database;

    private PaymentRepository(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance; keeping
     * the application context means the singleton does not hold the caller's context.
     */
    public static synchronized PaymentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes every payment of every bill.
     */
    public void clearAll() {
        database.getWritableDatabase().delete("payment_info", null, null);
    }

    /** Stores the payments of the bill; with replace the bill's earlier payments are dropped first. */
    public void savePayments(long billId, ArrayList<PaymentRecord> payments, boolean replace) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The delete and the inserts commit together. If any step throws, setTransactionSuccessful
        // is never reached, endTransaction rolls everything back and the bill keeps its old
        // payments.
        db.beginTransaction();
        try {
            if (replace) {
                // Without replace, the new rows are added beside the existing ones, so calling
                // twice with the same list stores each payment twice.
                db.delete("payment_info", "bill_id = ?", new String[]{String.valueOf(billId)});
            }
            // With replace and an empty list, the bill's payments are simply cleared.
            for (PaymentRecord payment : payments) {
                ContentValues values = new ContentValues();
                values.put("bill_id", billId);
                values.put("date", payment.getDate());
                values.put("amount", payment.getAmount());
                values.put("method", payment.getMethod());
                values.put("reference", payment.getReference());
                values.put("receipt_no", payment.getReceiptNo());
                values.put("is_generate", payment.getIsGenerate());
                values.put("return_id", payment.getReturnId());
                db.insert("payment_info", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
