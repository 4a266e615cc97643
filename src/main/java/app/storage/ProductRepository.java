package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.invoice.LineItem;

/**
 * The products, in the "product_info" table: the item's JSON, its place (ordinal), whether it is
 * published and its sync status (0 to add on the server, 1 synced, 2 to delete there, 3 to add and
 * then delete, 4 to update). An item read back carries its sync status as its ordinal, the value
 * SyncDataService checks before it uploads a product's image.
 */
public class ProductRepository {
    private static ProductRepository instance;
    private final DatabaseHelper database;

    private ProductRepository(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized ProductRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ProductRepository(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<LineItem> getItemsByStatus(int status) {
        return query("sync_status = ?", String.valueOf(status));
    }

    /** The product with this token, or null. */
    public LineItem getItem(String token) {
        ArrayList<LineItem> items = query("token = ?", token);
        return items.isEmpty() ? null : items.get(0);
    }

    public void updateSyncStatus(String token, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        database.getWritableDatabase().update("product_info", values, "token = ?", new String[]{token});
    }

    public void setPublished(String token, boolean published) {
        ContentValues values = new ContentValues();
        values.put("published", published ? 1 : 0);
        database.getWritableDatabase().update("product_info", values, "token = ?", new String[]{token});
    }

    /** Stores the products as the server has them (synced), replacing those with their tokens. */
    public void saveProducts(List<LineItem> items) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (LineItem item : items) {
            ContentValues values = new ContentValues();
            values.put("token", item.getItemToken());
            values.put("item", item.toJson().toString());
            values.put("ordinal", item.getOrdinal());
            values.put("published", item.isPublished() ? 1 : 0);
            values.put("sync_status", 1);
            db.insertWithOnConflict("product_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private ArrayList<LineItem> query(String selection, String arg) {
        Cursor cursor = database.getReadableDatabase().query("product_info", null, selection, new String[]{arg},
                null, null, "rowid");
        ArrayList<LineItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                LineItem item = new LineItem(new JSONObject(cursor.getString(cursor.getColumnIndex("item"))));
                item.setItemToken(cursor.getString(cursor.getColumnIndex("token")));
                item.setOrdinal(cursor.getInt(cursor.getColumnIndex("sync_status")));
                item.setPublished(cursor.getInt(cursor.getColumnIndex("published")) == 1);
                items.add(item);
            } catch (JSONException e) {
                // a row whose item doesn't read is left out
            }
        }
        cursor.close();
        return items;
    }

    /** The products, but those being deleted. */
    public ArrayList<LineItem> getAll() {
        return query("sync_status < ? OR sync_status = 4", "2");
    }

    /** The product whose code or barcode is exactly this one, or null. */
    public LineItem findByCode(String code) {
        for (LineItem item : getAll()) {
            if (code.equals(item.getItemCode()) || code.equals(item.getBarcode())) {
                return item;
            }
        }
        return null;
    }

    public int getProductCount() {
        return getAll().size();
    }

    /** Keeps a new product, to be added on the server (sync status 0). */
    public void addProduct(LineItem item) {
        ContentValues values = new ContentValues();
        values.put("token", item.getItemToken());
        values.put("item", item.toJson().toString());
        values.put("ordinal", item.getOrdinal());
        values.put("published", item.isPublished() ? 1 : 0);
        values.put("sync_status", 0);
        database.getWritableDatabase().insert("product_info", null, values);
    }

    /**
     * Keeps the changes of a kept product, to be updated on the server (status 4); one the server
     * doesn't have yet stays to be added (0).
     */
    public void updateProduct(LineItem item) {
        LineItem old = getItem(item.getItemToken());
        ContentValues values = new ContentValues();
        values.put("item", item.toJson().toString());
        values.put("published", item.isPublished() ? 1 : 0);
        values.put("sync_status", old != null && old.getOrdinal() == 0 ? 0 : 4);
        database.getWritableDatabase().update("product_info", values, "token = ?", new String[]{item.getItemToken()});
    }

    /** Marks the product to delete on the server (2); one the server doesn't have yet to add first (3). */
    public void deleteProduct(String token) {
        LineItem item = getItem(token);
        updateSyncStatus(token, item != null && item.getOrdinal() == 0 ? 3 : 2);
    }
}
