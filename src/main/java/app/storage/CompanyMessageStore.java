/*
 * Stores company messages in one SQLite table keyed by token and rebuilds them as CompanyMessage
 * objects. save writes every field as one row, replacing any row with the same token. The read
 * methods sort rows newest first by rowid. findMessage and findByToken match the bill_token
 * column, and findByToken prefers an exact token match first. markMessagesSeen moves status "2" to
 * "1". Every call goes through the shared DatabaseHelper instance, so this store uses the same
 * file as the other stores.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.invoice.CompanyMessage;

/**
 * The company's messages (ads, sync warnings about a bill, ...), in the "company_message" table, one
 * row per message token. Not the account's company list, which is app.account.CompanyStore.
 */
public class CompanyMessageStore {
    private static CompanyMessageStore instance;
    private final DatabaseHelper database;

    private CompanyMessageStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one store. The application context is
     * taken so the store does not keep the calling activity alive.
     */
    public static synchronized CompanyMessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new CompanyMessageStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Stores the message, replacing the one with the same token. */
    public void save(CompanyMessage message) {
        ContentValues values = new ContentValues();
        values.put("token", message.getToken());
        values.put("title", message.getTitle());
        values.put("content", message.getContent());
        values.put("created_at", message.getCreatedAt());
        values.put("expiry", message.getExpiry());
        values.put("actions", message.getActions());
        values.put("type", message.getType());
        values.put("status", message.getStatus());
        values.put("bill_token", message.getBillToken());
        values.put("extra", message.getExtra());
        // CONFLICT_REPLACE deletes the row holding the same token and inserts a new one, which
        // gets a fresh rowid. A resaved message therefore counts as newest in every rowid DESC
        // order below.
        database.getWritableDatabase().insertWithOnConflict("company_message", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addMessage(CompanyMessage message) {
        save(message);
    }

    /** The latest message about the bill with this token, or null. */
    public CompanyMessage findMessage(String billToken) {
        // LIMIT "1" with rowid DESC reads only the row written last for the bill; for example,
        // rows with rowid 4 and 9 for bill "b" give the rowid 9 message.
        Cursor cursor = database.getReadableDatabase().query("company_message", null, "bill_token = ?",
                new String[]{billToken}, null, null, "rowid DESC", "1");
        CompanyMessage message = null;
        if (cursor.moveToNext()) {
            message = new CompanyMessage(cursor.getString(cursor.getColumnIndex("token")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("content")),
                    cursor.getString(cursor.getColumnIndex("created_at")),
                    cursor.getString(cursor.getColumnIndex("expiry")),
                    cursor.getString(cursor.getColumnIndex("actions")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getString(cursor.getColumnIndex("status")),
                    cursor.getString(cursor.getColumnIndex("bill_token")),
                    cursor.getString(cursor.getColumnIndex("extra")));
        }
        cursor.close();
        return message;
    }

    public CompanyMessage getMessageForBill(String billToken) {
        return findMessage(billToken);
    }

    /** Every message, newest first. */
    public java.util.ArrayList<CompanyMessage> getMessages() {
        Cursor cursor = database.getReadableDatabase().query("company_message", null, null, null, null, null,
                "rowid DESC");
        java.util.ArrayList<CompanyMessage> messages = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            messages.add(new CompanyMessage(cursor.getString(cursor.getColumnIndex("token")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("content")),
                    cursor.getString(cursor.getColumnIndex("created_at")),
                    cursor.getString(cursor.getColumnIndex("expiry")),
                    cursor.getString(cursor.getColumnIndex("actions")),
                    cursor.getString(cursor.getColumnIndex("type")),
                    cursor.getString(cursor.getColumnIndex("status")),
                    cursor.getString(cursor.getColumnIndex("bill_token")),
                    cursor.getString(cursor.getColumnIndex("extra"))));
        }
        cursor.close();
        return messages;
    }

    /** The new messages (status "2") count as seen (status "1"). */
    public void markMessagesSeen() {
        ContentValues values = new ContentValues();
        values.put("status", "1");
        // Only rows whose status is exactly the text "2" change, compared as strings against the
        // TEXT column; rows with any other status keep it.
        database.getWritableDatabase().update("company_message", values, "status = ?", new String[]{"2"});
    }

    /** The message with this token, else the latest about the bill with this token; null when none. */
    public CompanyMessage findByToken(String token) {
        // The token is bound three times: twice to match either column, then in ORDER BY, where
        // "token = ?" is 1 for an exact match and 0 otherwise. DESC therefore puts the message's
        // own row before rows that only name it as bill, and rowid DESC then picks the newest; for
        // example, token "x" at rowid 3 wins over bill_token "x" at rowid 8.
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT token, title, content, created_at, expiry, actions,"
                + " type, status, bill_token, extra FROM company_message WHERE token = ? OR bill_token = ?"
                + " ORDER BY token = ? DESC, rowid DESC LIMIT 1", new String[]{token, token, token});
        // The select list fixes the column order, so positions 0 to 9 feed the constructor in the
        // same order as findMessage's lookups by name.
        CompanyMessage message = cursor.moveToNext() ? new CompanyMessage(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                cursor.getString(8), cursor.getString(9)) : null;
        cursor.close();
        return message;
    }
}
