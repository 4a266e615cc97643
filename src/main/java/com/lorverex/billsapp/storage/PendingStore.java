/*
 * Reads every SMS template from the sms_template table through the shared DatabaseHelper. One
 * instance is created lazily and reused after that. getAll builds a new list with one PendingBill
 * per row, ordered by _id.
 */
package com.lorverex.billsapp.storage;

import android.content.Context;
import android.database.Cursor;

import com.lorverex.billsapp.model.PendingBill;

import java.util.ArrayList;

import app.storage.DatabaseHelper;

/**
 * The SMS templates, in the "sms_template" table (sender, identifier, pattern, company_id, format_id,
 * direction, title, item_name, phone), oldest first.
 */
public class PendingStore {
    private static PendingStore instance;
    private final DatabaseHelper database;

    private PendingStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized PendingStore getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps a short-lived Activity out of this long-lived
            // singleton.
            instance = new PendingStore(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<PendingBill> getAll() {
        Cursor cursor = database.getReadableDatabase().query("sms_template", new String[]{"sender", "identifier",
                "pattern", "company_id", "format_id", "direction", "title", "item_name", "phone"}, null, null, null, null, "_id");
        ArrayList<PendingBill> templates = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The column indexes follow the projection order above, so the two must change
            // together. An empty table gives an empty list.
            templates.add(new PendingBill(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8)));
        }
        cursor.close();
        return templates;
    }
}
