package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.invoice.Batch;
import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.util.AppUtils;
import invoice.InventorySummary;

/**
 * The stock entries of products, in the "inventory_info" table, each with the generator id of what
 * made it and the token the server gave it.
 */
public class InventoryStore {
    private static InventoryStore instance;
    private final DatabaseHelper database;
    private final Context context;

    private InventoryStore(Context context) {
        database = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    public static synchronized InventoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new InventoryStore(context.getApplicationContext());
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
            Log.e("InventoryStore", "No stock entry of generator " + generatorId);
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

    /** The entries of this sync status (0 to add on the server, 1 synced, 2 to delete there). */
    public ArrayList<InventoryItem> getItems(int status) {
        Cursor cursor = database.getReadableDatabase().query("inventory_info", null, "sync_status = ?",
                new String[]{String.valueOf(status)}, null, null, "_id");
        return read(cursor);
    }

    /** Sets the sync status of the entry with this server token. */
    public void updateSyncStatus(String inventoryToken, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        database.getWritableDatabase().update("inventory_info", values, "inventory_token = ?",
                new String[]{inventoryToken});
    }

    public void deleteItem(String inventoryToken) {
        database.getWritableDatabase().delete("inventory_info", "inventory_token = ?", new String[]{inventoryToken});
        notifyChange(CHANGE_DELETED);
    }

    /** Entries a bill made carry its token as generator id: they follow the bill to its server token. */
    public void updateBillToken(String oldToken, String newToken) {
        ContentValues values = new ContentValues();
        values.put("generator_id", newToken);
        database.getWritableDatabase().update("inventory_info", values, "generator_id = ?", new String[]{oldToken});
    }

    /** Stores an entry the server sent (synced), replacing the one with its server token. */
    public void saveItem(InventoryItem item) {
        ContentValues values = entryValues(item);
        values.put("inventory_token", item.getInventoryToken());
        values.put("sync_status", 1);
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.update("inventory_info", values, "inventory_token = ?", new String[]{item.getInventoryToken()}) <= 0) {
            db.insert("inventory_info", null, values);
        }
        notifyChange(CHANGE_SAVED);
    }

    public static final int CHANGE_SAVED = 1;
    public static final int CHANGE_DELETED = 2;

    /** Hears about the stock entries changing (CHANGE_SAVED, CHANGE_DELETED). */
    public interface Listener {
        void onDataChanged(int changeType, HashMap data);
    }

    private final Map<Listener, Handler> listeners = new HashMap<>();

    /** The listener is called on the handler's thread. */
    public synchronized void register(Listener listener, Handler handler) {
        listeners.put(listener, handler);
    }

    public synchronized void unregister(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized void notifyChange(final int changeType) {
        for (final Map.Entry<Listener, Handler> entry : listeners.entrySet()) {
            entry.getValue().post(() -> entry.getKey().onDataChanged(changeType, new HashMap()));
        }
    }

    /** The columns an entry's fields are kept in. */
    private static ContentValues entryValues(InventoryItem item) {
        ContentValues values = new ContentValues();
        values.put("product_token", item.getProductToken());
        values.put("generator_id", item.getGeneratorId());
        values.put("type", item.getType());
        values.put("quantity", item.getQuantity());
        values.put("price", item.getPrice());
        values.put("description", item.getDescription());
        values.put("inventory_date", item.getInventoryDate());
        values.put("local_date", item.getLocalDate());
        values.put("batch_number", item.getBatchNumber());
        values.put("expiry", item.getExpiry());
        return values;
    }

    /** Keeps a new entry, to be sent to the server (sync status 0). */
    public void addItem(InventoryItem item) {
        ContentValues values = entryValues(item);
        values.put("sync_status", 0);
        database.getWritableDatabase().insert("inventory_info", null, values);
        notifyChange(CHANGE_SAVED);
    }

    /** Sets the sync status of the entry of this row id (2: to delete on the server); it leaves the lists. */
    public void markForDeletion(String id, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        database.getWritableDatabase().update("inventory_info", values, "_id = ?", new String[]{id});
        notifyChange(CHANGE_DELETED);
    }

    /**
     * The entries of the product, newest first, but those waiting to be deleted; from and to bound
     * the entry date ("yyyy-MM-dd HH:mm:ss") when given.
     */
    public ArrayList<InventoryItem> getEntries(String productToken, String from, String to) {
        ArrayList<String> args = new ArrayList<>();
        args.add(productToken);
        String selection = "product_token = ? AND sync_status != 2";
        if (from != null) {
            selection += " AND inventory_date >= ?";
            args.add(from);
        }
        if (to != null) {
            selection += " AND inventory_date <= ?";
            args.add(to);
        }
        Cursor cursor = database.getReadableDatabase().query("inventory_info", null, selection,
                args.toArray(new String[0]), null, null, "inventory_date DESC, _id DESC");
        return read(cursor);
    }

    /** The stock in hand of the product: the sum of its entries' quantities. */
    public double getValue(String productToken) {
        double quantity = 0;
        for (InventoryItem item : getEntries(productToken, null, null)) {
            quantity += item.getQuantity();
        }
        return quantity;
    }

    /**
     * The product's figures from its entries in the range: bought and sold amounts, the stock in
     * hand at the product's selling price and at the average buying price, and what the sales
     * brought in over the average buying price of the sold stock.
     */
    public InventorySummary getSummary(String productToken, String from, String to) {
        ArrayList<InventoryItem> entries = getEntries(productToken, from, to);
        double quantityIn = 0, amountIn = 0, quantityOut = 0, amountOut = 0;
        for (InventoryItem item : entries) {
            double price = AppUtils.parseAmount(item.getPrice());
            if (item.getQuantity() > 0) {
                quantityIn += item.getQuantity();
                amountIn += item.getQuantity() * price;
            } else {
                quantityOut -= item.getQuantity();
                amountOut -= item.getQuantity() * price;
            }
        }
        double averageCost = quantityIn > 0 ? amountIn / quantityIn : 0;
        double inHand = quantityIn - quantityOut;
        LineItem product = ProductRepository.getInstance(context).getItem(productToken);
        double rate = product != null ? product.getRate() : 0;
        return new InventorySummary(amountIn, amountOut, inHand * rate, inHand * averageCost,
                amountOut - quantityOut * averageCost, entries.size());
    }

    /** Drops every stock entry. */
    public void clearAll() {
        database.getWritableDatabase().delete("inventory_info", null, null);
    }

    /** Every entry goes to the server again (sync status 0). */
    public void reset() {
        database.getWritableDatabase().execSQL("UPDATE inventory_info SET sync_status = 0");
    }

    /** Drops the entries that move no stock (quantity 0). */
    public void refreshData() {
        database.getWritableDatabase().delete("inventory_info", "quantity = 0", null);
    }

    /** The entries dated from..to ("yyyy-MM-dd HH:mm:ss"; null leaves that end open), oldest first. */
    public ArrayList<InventoryItem> getItemsBetween(String from, String to) {
        Cursor cursor = database.getReadableDatabase().query("inventory_info", null,
                "inventory_date >= ? AND inventory_date <= ?",
                new String[]{from != null ? from : "", to != null ? to : "9999"}, null, null, "inventory_date, _id");
        return read(cursor);
    }

    /** The entries of the cursor's rows, with their sync status and row id; the cursor is closed. */
    private static ArrayList<InventoryItem> read(Cursor cursor) {
        ArrayList<InventoryItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            InventoryItem item = new InventoryItem(cursor.getString(cursor.getColumnIndex("product_token")),
                    cursor.getString(cursor.getColumnIndex("generator_id")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getDouble(cursor.getColumnIndex("quantity")),
                    cursor.getString(cursor.getColumnIndex("price")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("inventory_date")),
                    cursor.getString(cursor.getColumnIndex("local_date")),
                    cursor.getString(cursor.getColumnIndex("batch_number")),
                    cursor.getString(cursor.getColumnIndex("expiry")),
                    cursor.getString(cursor.getColumnIndex("inventory_token")));
            item.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
            item.setId(cursor.getString(cursor.getColumnIndex("_id")));
            items.add(item);
        }
        cursor.close();
        return items;
    }
}
