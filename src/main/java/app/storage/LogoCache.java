/*
 * Keeps a queue of logo uris waiting to be downloaded. queueLogo adds one, getPendingLogos (or its
 * alias getPendingBillLogos) reads them back, and removeLogos drops those that are handled. The
 * one shared instance works on the app-wide DatabaseHelper.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The logos of other companies' bills still to download, by logo uri, in the "bill_logo" table.
 */
public class LogoCache {
    private static LogoCache instance;
    private final DatabaseHelper database;

    private LogoCache(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized so two threads can't each build an instance; the application context is kept,
     * never the caller's own context.
     */
    public static synchronized LogoCache getInstance(Context context) {
        if (instance == null) {
            instance = new LogoCache(context.getApplicationContext());
        }
        return instance;
    }

    /** Queues the logo; false when it is queued already. */
    public boolean queueLogo(String token) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        return database.getWritableDatabase().insertWithOnConflict("bill_logo", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public ArrayList<String> getPendingLogos() {
        // Sorted by rowid so the queue reads back in the same order on every call.
        Cursor cursor = database.getReadableDatabase().query("bill_logo", new String[]{"token"}, null, null, null, null,
                "rowid");
        ArrayList<String> logos = new ArrayList<>();
        while (cursor.moveToNext()) {
            logos.add(cursor.getString(0));
        }
        cursor.close();
        return logos;
    }

    public ArrayList<String> getPendingBillLogos() {
        return getPendingLogos();
    }

    public void removeLogos(List<String> tokens) {
        // Each token is deleted in its own statement, outside a transaction. A token that isn't
        // queued deletes nothing, and an empty list does nothing.
        for (String token : tokens) {
            database.getWritableDatabase().delete("bill_logo", "token = ?", new String[]{token});
        }
    }
}
