/*
 * Stores simple key/value settings as rows of the "preference_info" table in the shared database,
 * one row per key. Readers take the first row for a key and fall back to the caller's default only
 * when the key is absent. Writers query for the key and then update the existing row or insert a
 * new one. Every method is synchronized on the single instance, so this store's reads and
 * query-then-write sequences never interleave with each other.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.storage.DatabaseHelper;

public class PreferenceStore {
    /**
     * Created lazily by getInstance from the application context and shared for the life of the
     * process.
     */
    private static PreferenceStore instance;
    private DatabaseHelper database;

    private PreferenceStore(Context c) {
        database = DatabaseHelper.getInstance(c);
    }

    public static synchronized PreferenceStore getInstance(Context c) {
        if (instance == null) {
            instance = new PreferenceStore(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * A row counts as true only when its value reads back as the text "1"; putBoolean stores the
     * Boolean through ContentValues, which SQLite keeps as 1 or 0. A row holding NULL or any other
     * text, such as "true", gives false rather than defValue; only a missing key gives defValue.
     */
    public synchronized boolean getBoolean(String key, boolean defValue) {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info", new String[] {
            "key",
            "value"
        }, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            // Closed here because the early return skips the close after the loop.
            cursor.close();
            return "1".equals(value);
        }
        cursor.close();
        return defValue;
    }

    /**
     * Reads the first matching row's value as an int; the loop breaks after one row, so it acts as
     * an if, and defValue is returned only when the key is absent.
     */
    public synchronized int getInt(String key, int defValue) {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info", new String[] {
            "key",
            "value"
        }, selection, selectionArgs, null, null, null);
        int result = defValue;
        while (cursor.moveToNext()) {
            int value = cursor.getInt(cursor.getColumnIndex("value"));
            result = value;
            break;
        }
        cursor.close();
        return result;
    }

    /**
     * A present key whose value is NULL returns null, not defValue.
     */
    public synchronized String getString(String key, String defValue) {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info",
                new String[]{
                        "key",
                        "value"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        String result = defValue;
        while (cursor.moveToNext()) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            result = value;
            break;
        }
        cursor.close();
        return result;
    }

    /**
     * Upsert: the query only tests whether the key exists, and then the row is updated or
     * inserted. Returns true when a row was changed or added; otherwise it logs an error and
     * returns false.
     */
    public synchronized boolean putBoolean(String key, boolean value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info",
                new String[] {
                        "key",
                        "value"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        boolean result = false;
        if (cursor.moveToNext()) {
            int count = db.update(
                    "preference_info",
                    values,
                    "key = ?",
                    new String[] { key }
            );
            if (count > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to update key");
            }
        } else {
            long rowId = db.insert(
                    "preference_info",
                    "null",
                    values
            );
            // Success is taken as a row id above zero; insert reports failure as -1.
            if (rowId > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to insert key");
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Same query-then-update-or-insert flow as putBoolean; getInt reads the stored integer back.
     */
    public synchronized boolean putInt(String key, int value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info",
                new String[] {
                        "key",
                        "value"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        boolean result = false;
        if (cursor.moveToNext()) {
            int count = db.update(
                    "preference_info",
                    values,
                    "key = ?",
                    new String[] { key }
            );
            if (count > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to update key");
            }
        } else {
            long rowId = db.insert(
                    "preference_info",
                    "null",
                    values
            );
            if (rowId > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to insert key");
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Same flow as putBoolean; a null value is stored as NULL, which getString then returns in
     * place of its default.
     */
    public synchronized boolean putString(String key, String value) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        String selection = "key = ?";
        String[] selectionArgs = { key };
        Cursor cursor = db.query("preference_info",
                new String[] {
                        "key",
                        "value"
                },
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        boolean result = false;
        if (cursor.moveToNext()) {
            int count = db.update(
                    "preference_info",
                    values,
                    "key = ?",
                    new String[] { key }
            );
            if (count > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to update key");
            }
        } else {
            long rowId = db.insert(
                    "preference_info",
                    "null",
                    values
            );
            if (rowId > 0) {
                result = true;
            } else {
                Log.e("PreferenceInfo", "Failed to insert key");
            }
        }
        cursor.close();
        return result;
    }
}
