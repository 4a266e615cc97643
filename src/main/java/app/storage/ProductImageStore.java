package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.invoice.ProductImage;

/**
 * The products' images, in the "product_image" table: product token, image index, the server's
 * update date of the image, and status (0 in step with the server, 1 to upload, 2 to download, 3 to
 * delete on the server).
 */
public class ProductImageStore {
    private static ProductImageStore instance;
    private final DatabaseHelper database;

    private ProductImageStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized ProductImageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProductImageStore(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<ProductImage> getImagesByStatus(int status) {
        Cursor cursor = database.getReadableDatabase().query("product_image", new String[]{"product_token", "image_index"},
                "status = ?", new String[]{String.valueOf(status)}, null, null, "rowid");
        ArrayList<ProductImage> images = new ArrayList<>();
        while (cursor.moveToNext()) {
            images.add(new ProductImage(cursor.getString(0), cursor.getInt(1)));
        }
        cursor.close();
        return images;
    }

    public void updateStatus(String token, int index, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        database.getWritableDatabase().update("product_image", values, "product_token = ? AND image_index = ?",
                new String[]{token, String.valueOf(index)});
    }

    public void removeImage(String token, int index) {
        remove(token, String.valueOf(index));
    }

    public void remove(String token, String index) {
        database.getWritableDatabase().delete("product_image", "product_token = ? AND image_index = ?",
                new String[]{token, index});
    }

    /** Whether the server's image (updated at updateDate) is newer than the one kept, or not kept at all. */
    public boolean isStale(String token, String index, String updateDate) {
        Cursor cursor = database.getReadableDatabase().query("product_image", new String[]{"update_date"},
                "product_token = ? AND image_index = ?", new String[]{token, index}, null, null, null);
        boolean stale = !cursor.moveToNext() || cursor.isNull(0) || cursor.getString(0).compareTo(updateDate) < 0;
        cursor.close();
        return stale;
    }

    /** Records the server's image (updated at updateDate) with a status. */
    public void saveImage(String token, int index, String updateDate, int status) {
        ContentValues values = new ContentValues();
        values.put("product_token", token);
        values.put("image_index", index);
        values.put("update_date", updateDate);
        values.put("status", status);
        database.getWritableDatabase().insertWithOnConflict("product_image", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
