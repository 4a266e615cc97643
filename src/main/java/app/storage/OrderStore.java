/*
 * Stores catalogue orders by token and tells registered listeners what changed, with codes 1 new,
 * 2 changed, 3 deleted and 5 batch stored. addOrders writes a whole list in one transaction and
 * sends its events only after the commit. Listeners are kept with an optional Handler and are
 * called either through it or directly on the writing thread. An order's link to the bill made
 * from it carries a sync status: setBillToken and updateBillToken set it to 0 so the link is sent
 * again, and updateStatus(token, int) records the result.
 */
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
        // Kept for cancelNotification, which needs a context for NotificationManagerCompat.
        this.context = context;
    }

    public static synchronized OrderStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrderStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds the orders; one already stored under its token is replaced. Listeners hear of each (1 new,
     * 2 changed), then of the whole list (5).
     */
    public void addOrders(List<Order> orders) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Keyed by token, so an order listed twice gets one event. Example: token A is new and
        // appears twice; the first pass puts 1 and inserts A, the second finds A and overwrites
        // the code with 2.
        HashMap<String, Integer> events = new HashMap<>();
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the orders already written in this call.
        db.beginTransaction();
        try {
            for (Order order : orders) {
                ContentValues values = new ContentValues();
                values.put("token", order.getToken());
                values.put("order_number", order.getOrderNumber());
                // Stored as JSON text; query parses it back with new JSONObject and drops the row
                // if it doesn't parse.
                values.put("customer_details", order.getCustomerDetail().toString());
                values.put("order_detail", order.getOrderDetail().toString());
                values.put("order_state", order.getState());
                values.put("placed_date", order.getPlacedDate());
                values.put("accepted_date", order.getAcceptedDate());
                values.put("rejected_date", order.getRejectedDate());
                values.put("ready_date", order.getReadyDate());
                values.put("shipped_date", order.getShippedDate());
                values.put("completed_date", order.getCompletedDate());
                values.put("cancelled_date", order.getCancelledDate());
                values.put("update_date", order.getUpdateDate());
                values.put("invoice_token", order.getBillToken());
                values.put("sync_status", order.getSyncStatus());
                // Must run before the insert below, or every order would already be found and
                // reported as changed (2).
                events.put(order.getToken(), getOrder(order.getToken()) == null ? 1 : 2);
                // REPLACE overwrites the whole row stored under the token rather than merging it
                // with the new values.
                db.insertWithOnConflict("order_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Events go out only after endTransaction, so listeners that read the store see the
        // committed rows. The HashMap doesn't keep the list's order.
        for (String token : events.keySet()) {
            sendEvent(events.get(token), token);
        }
        // Event 5 is sent once per non-empty call, after all the per-order events.
        if (!orders.isEmpty()) {
            sendEvent(5, null);
        }
    }

    public void delete(String token) {
        database.getWritableDatabase().delete("order_info", "token = ?", new String[]{token});
        // Event 3 is sent even when no row had this token.
        sendEvent(3, token);
    }

    public void updateStatus(String token, String orderState) {
        ContentValues values = new ContentValues();
        values.put("order_state", orderState);
        database.getWritableDatabase().update("order_info", values, "token = ?", new String[]{token});
        // Event 2 is sent whether or not a row matched.
        sendEvent(2, token);
    }

    /** Hears of orders: 1 arrived, 2 changed, 3 deleted, with {"token"}; 5 a batch stored (no token). */
    public interface NotificationListener {
        void onEvent(int event, HashMap keyValues);
    }

    private final Context context;
    /**
     * Each entry is {listener, handler}; the handler may be null.
     */
    private final ArrayList<Object[]> listeners = new ArrayList<>();

    /** Adds the listener once; with a handler it is called on the handler's thread, else on the caller's. */
    public synchronized void addListener(NotificationListener listener, Handler handler) {
        // Compared by identity. Adding the same listener again with another handler is ignored,
        // and the first handler is kept.
        for (Object[] entry : listeners) {
            if (entry[0] == listener) {
                return;
            }
        }
        listeners.add(new Object[]{listener, handler});
    }

    /**
     * Synchronized, so addListener and removeListener wait while events go out. Listeners without
     * a handler run here, on the writing thread, while the lock is held.
     */
    private synchronized void sendEvent(final int event, String token) {
        final HashMap<String, String> keyValues = new HashMap<>();
        // The token is null for event 5. One map is shared by every listener of this event.
        keyValues.put("token", token);
        // Iterates over a copy, so a listener called directly can remove itself (the lock is
        // reentrant) without breaking the loop.
        for (Object[] entry : new ArrayList<>(listeners)) {
            final NotificationListener listener = (NotificationListener) entry[0];
            if (entry[1] == null) {
                listener.onEvent(event, keyValues);
            } else {
                ((Handler) entry[1]).post(() -> listener.onEvent(event, keyValues));
            }
        }
    }

    /** The order's notification (tagged with its token) is taken away. */
    public void cancelNotification(String token) {
        // Removes only a notification posted with this token as its tag and id 0.
        NotificationManagerCompat.from(context).cancel(token, 0);
    }

    /** Orders made into the bill oldToken follow it to its server token and are to be linked again (0); listeners hear of each (2). */
    public void updateBillToken(String oldToken, String newToken) {
        // Read before the update, because afterwards these orders no longer match oldToken.
        ArrayList<Order> linked = query("invoice_token = ?", oldToken);
        ContentValues values = new ContentValues();
        values.put("invoice_token", newToken);
        values.put("sync_status", 0);
        database.getWritableDatabase().update("order_info", values, "invoice_token = ?", new String[]{oldToken});
        for (Order order : linked) {
            sendEvent(2, order.getToken());
        }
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

    public Order getOrder(String token) {
        ArrayList<Order> orders = query("token = ?", token);
        // If several rows match, the one with the lowest rowid is returned.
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

    public synchronized void removeListener(NotificationListener listener) {
        // Walks backwards so removals don't shift the entries still to be checked. Every entry
        // holding this listener is removed.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[0] == listener) {
                listeners.remove(i);
            }
        }
    }

    /** The orders in this state, a LIKE pattern ("%": all of them). */
    public ArrayList<Order> getOrders(String state) {
        // The state is used as a LIKE pattern, so "_" and "%" act as wildcards. SQLite's LIKE
        // ignores the case of ASCII letters.
        return query("order_state LIKE ?", state);
    }

    /** The bill (its token) made from the order; the link is to go to the server (sync status 0). */
    public void setBillToken(String token, String billToken) {
        ContentValues values = new ContentValues();
        values.put("invoice_token", billToken);
        values.put("sync_status", 0);
        // Event 2 is sent even when no order had this token.
        database.getWritableDatabase().update("order_info", values, "token = ?", new String[]{token});
        sendEvent(2, token);
    }
}
