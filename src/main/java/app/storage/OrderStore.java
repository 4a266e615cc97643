package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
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
        this.context = context;
    }

    public static synchronized OrderStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrderStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the orders; one already stored under its token is replaced. Listeners hear of new ones. */
    public void addOrders(List<Order> orders) {
        SQLiteDatabase db = database.getWritableDatabase();
        ArrayList<String> added = new ArrayList<>();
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
                if (getOrder(order.getToken()) == null) {
                    added.add(order.getToken());
                }
                db.insertWithOnConflict("order_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (String token : added) {
            HashMap<String, String> event = new HashMap<>();
            event.put("token", token);
            sendEvent("new_message", event);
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

    /** Hears of orders arriving: "new_message" with {"token"}. */
    public interface NotificationListener {
        void onNewMessage(String eventName, HashMap keyValues);
    }

    private final Context context;
    private final ArrayList<Object[]> listeners = new ArrayList<>();

    /** Adds the listener once; with a handler it is called on the handler's thread, else on the caller's. */
    public synchronized void addListener(NotificationListener listener, Handler handler) {
        for (Object[] entry : listeners) {
            if (entry[0] == listener) {
                return;
            }
        }
        listeners.add(new Object[]{listener, handler});
    }

    private synchronized void sendEvent(final String eventName, final HashMap keyValues) {
        for (Object[] entry : listeners) {
            final NotificationListener listener = (NotificationListener) entry[0];
            if (entry[1] == null) {
                listener.onNewMessage(eventName, keyValues);
            } else {
                ((Handler) entry[1]).post(() -> listener.onNewMessage(eventName, keyValues));
            }
        }
    }

    /** The order's notification (tagged with its token) is taken away. */
    public void cancelNotification(String token) {
        NotificationManagerCompat.from(context).cancel(token, 0);
    }

    /** Orders made into the bill oldToken follow it to its server token and are to be linked again (0). */
    public void updateBillToken(String oldToken, String newToken) {
        ContentValues values = new ContentValues();
        values.put("invoice_token", newToken);
        values.put("sync_status", 0);
        database.getWritableDatabase().update("order_info", values, "invoice_token = ?", new String[]{oldToken});
    }

    /** Sync status: 0 the link to the invoice is not on the server yet, 1 synced. */
    public void updateStatus(String token, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put("sync_status", syncStatus);
        database.getWritableDatabase().update("order_info", values, "token = ?", new String[]{token});
    }

    public ArrayList<Order> getOrders(int syncStatus) {
        return query("sync_status = ?", String.valueOf(syncStatus));
    }

    private Order getOrder(String token) {
        ArrayList<Order> orders = query("token = ?", token);
        return orders.isEmpty() ? null : orders.get(0);
    }

    private ArrayList<Order> query(String selection, String arg) {
        Cursor c = database.getReadableDatabase().query("order_info", null, selection, new String[]{arg}, null, null,
                "rowid");
        ArrayList<Order> orders = new ArrayList<>();
        while (c.moveToNext()) {
            try {
                orders.add(new Order(c.getString(c.getColumnIndex("token")), c.getString(c.getColumnIndex("order_number")),
                        new JSONObject(c.getString(c.getColumnIndex("customer_details"))),
                        new JSONObject(c.getString(c.getColumnIndex("order_detail"))),
                        c.getString(c.getColumnIndex("order_state")), c.getLong(c.getColumnIndex("placed_date")),
                        c.getLong(c.getColumnIndex("accepted_date")), c.getLong(c.getColumnIndex("rejected_date")),
                        c.getLong(c.getColumnIndex("ready_date")), c.getLong(c.getColumnIndex("shipped_date")),
                        c.getLong(c.getColumnIndex("completed_date")), c.getLong(c.getColumnIndex("cancelled_date")),
                        c.getLong(c.getColumnIndex("update_date")), c.getString(c.getColumnIndex("invoice_token")),
                        c.getInt(c.getColumnIndex("sync_status"))));
            } catch (JSONException e) {
                // a row whose details don't read is left out
            }
        }
        c.close();
        return orders;
    }
}
