package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import app.invoice.CustomerChangeEvent;

/**
 * The bill formats (CustomerChangeEvent rows) in the "format_info" table, one per format token,
 * each with its sync status and whether its logo is still to be downloaded.
 */
public class EventRepository {
    private static EventRepository instance;
    private final DatabaseHelper database;

    private EventRepository(Context context) {
        database = DatabaseHelper.getInstance(context);
        logoDir = new java.io.File(context.getFilesDir(), "logoDir");
    }

    public static synchronized EventRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EventRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the format, or updates the one with its token. */
    public void save(CustomerChangeEvent format) {
        ContentValues values = new ContentValues();
        values.put("format_type", format.getFormatType());
        values.put("logo_uri", format.getLogoUri());
        values.put("bg_image", format.getBackgroundImage());
        values.put("custom_items",
                format.getCustomItems() != null ? format.getCustomItems().toString() : null);
        values.put("sync_status", format.getSyncStatus());
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.update("format_info", values, "token = ?", new String[]{format.getFormatToken()}) <= 0) {
            values.put("token", format.getFormatToken());
            db.insert("format_info", null, values);
        }
    }

    /** The format known under oldToken goes on under newToken. */
    public void replaceFormatToken(String oldToken, String newToken) {
        ContentValues values = new ContentValues();
        values.put("token", newToken);
        database.getWritableDatabase().update("format_info", values, "token = ?", new String[]{oldToken});
    }

    public void removeFormat(String token) {
        database.getWritableDatabase().delete("format_info", "token = ?", new String[]{token});
    }

    /** The format's logo is no longer waiting for download. */
    public void removeLogo(String token) {
        ContentValues values = new ContentValues();
        values.put("logo_pending", 0);
        database.getWritableDatabase().update("format_info", values, "token = ?", new String[]{token});
    }

    public void remove(String token) {
        removeLogo(token);
    }

    /** The formats of this sync status (0 not yet on the server, 1 synced, 2 to delete there). */
    public ArrayList<CustomerChangeEvent> getEvents(int status) {
        return query("sync_status = ?", String.valueOf(status));
    }

    /** The formats whose logo is still to be downloaded. */
    public ArrayList<CustomerChangeEvent> getPendingLogos() {
        return query("logo_pending = ?", "1");
    }

    /** The format's logo is to be downloaded. */
    public void markLogoPending(String token) {
        ContentValues values = new ContentValues();
        values.put("logo_pending", 1);
        database.getWritableDatabase().update("format_info", values, "token = ?", new String[]{token});
    }

    public void updateSyncStatus(String token, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        database.getWritableDatabase().update("format_info", values, "token = ?", new String[]{token});
    }

    private ArrayList<CustomerChangeEvent> query(String selection, String... args) {
        Cursor cursor = database.getReadableDatabase().query("format_info", null, selection, args,
                null, null, "rowid");
        ArrayList<CustomerChangeEvent> formats = new ArrayList<>();
        while (cursor.moveToNext()) {
            String items = cursor.getString(cursor.getColumnIndex("custom_items"));
            JSONArray customItems = null;
            try {
                customItems = items != null ? new JSONArray(items) : null;
            } catch (JSONException e) {
                // unreadable custom items are left out
            }
            formats.add(new CustomerChangeEvent(cursor.getString(cursor.getColumnIndex("token")),
                    cursor.getString(cursor.getColumnIndex("format_type")),
                    cursor.getString(cursor.getColumnIndex("logo_uri")),
                    cursor.getString(cursor.getColumnIndex("bg_image")), customItems,
                    cursor.getInt(cursor.getColumnIndex("sync_status"))));
        }
        cursor.close();
        return formats;
    }

    /** The format with this token, or null. */
    public CustomerChangeEvent getEvent(String token) {
        ArrayList<CustomerChangeEvent> found = query("token = ?", token);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Where the formats' logos are kept (files/logoDir, by logo name). */
    private final java.io.File logoDir;

    /** Every format. */
    public ArrayList<CustomerChangeEvent> getAll() {
        return query(null);
    }

    /** Logo URIs kept as a whole file path go on as the logo's file name in logoDir; false when one fails. */
    public boolean updateLogoUris() {
        boolean updated = true;
        for (CustomerChangeEvent format : getAll()) {
            String uri = format.getLogoUri();
            if (uri != null && uri.contains("/")) {
                ContentValues values = new ContentValues();
                values.put("logo_uri", uri.substring(uri.lastIndexOf('/') + 1));
                updated &= database.getWritableDatabase().update("format_info", values, "token = ?",
                        new String[]{format.getFormatToken()}) > 0;
            }
        }
        return updated;
    }

    /** Deletes the logo files no format uses. */
    public void deleteUnusedLogos() {
        java.util.HashSet<String> used = new java.util.HashSet<>();
        for (CustomerChangeEvent format : getAll()) {
            used.add(format.getLogoUri());
        }
        java.io.File[] files = logoDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!used.contains(files[i].getName())) {
                files[i].delete();
            }
        }
    }
}
