package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.invoice.Order;

/**
 * The catalogue's orders, in the "order_info" table, one row per order token.
 */
public class OrderStore {
    private static OrderStore instance;
    private final DatabaseHelper database;

    private OrderStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized OrderStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrderStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the orders; one already stored under its token is replaced. */
    public void addOrders(List<Order> orders) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Order order : orders) {
                ContentValues values = new ContentValues();
                values.put("token", order.getToken());
                values.put("order_number", order.getOrderNumber());
                values.put("customer_details", order.getCustomerDetails().toString());
                values.put("order_detail", order.getOrderDetail().toString());
                values.put("order_state", order.getOrderState());
                values.put("placed_date", order.getPlacedDate());
                values.put("accepted_date", order.getAcceptedDate());
                values.put("rejected_date", order.getRejectedDate());
                values.put("ready_date", order.getReadyDate());
                values.put("shipped_date", order.getShippedDate());
                values.put("completed_date", order.getCompletedDate());
                values.put("cancelled_date", order.getCancelledDate());
                values.put("update_date", order.getUpdateDate());
                values.put("invoice_token", order.getInvoiceToken());
                values.put("sync_status", order.getSyncStatus());
                db.insertWithOnConflict("order_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(String token) {
        database.getWritableDatabase().delete("order_info", "token = ?", new String[]{token});
    }

    public void updateStatus(String token, String orderState) {
        ContentValues values = new ContentValues();
        values.put("order_state", orderState);
        database.getWritableDatabase().update("order_info", values, "token = ?", new String[]{token});
    }
}
