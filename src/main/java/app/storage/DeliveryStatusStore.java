package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Whether the server is still to send a bill by SMS or e-mail, per bill token and kind (1 new bill,
 * 2 updated bill), in the "delivery_status" table. A mark is cleared once the server took the bill.
 */
public class DeliveryStatusStore {
    private static DeliveryStatusStore instance;
    private final DatabaseHelper database;

    private DeliveryStatusStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized DeliveryStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeliveryStatusStore(context.getApplicationContext());
        }
        return instance;
    }

    private boolean isMarked(String column, String token, int kind) {
        Cursor cursor = database.getReadableDatabase().query("delivery_status", new String[]{column},
                "token = ? AND kind = ?", new String[]{token, String.valueOf(kind)}, null, null, null);
        boolean marked = cursor.moveToNext() && cursor.getInt(0) == 1;
        cursor.close();
        return marked;
    }

    private void clear(String column, String token, int kind) {
        ContentValues values = new ContentValues();
        values.put(column, 0);
        database.getWritableDatabase().update("delivery_status", values, "token = ? AND kind = ?",
                new String[]{token, String.valueOf(kind)});
    }

    public boolean isSmsSent(String token, int kind) {
        return isMarked("sms", token, kind);
    }

    public boolean isEmailSent(String token, int kind) {
        return isMarked("email", token, kind);
    }

    public void markSmsSent(String token, int kind) {
        clear("sms", token, kind);
    }

    public void markEmailSent(String token, int kind) {
        clear("email", token, kind);
    }

    public boolean isSmsPending(String token, int kind) {
        return isSmsSent(token, kind);
    }

    public boolean isEmailPending(String token, int kind) {
        return isEmailSent(token, kind);
    }

    public void clearSmsPending(String token, int kind) {
        markSmsSent(token, kind);
    }

    public void clearEmailPending(String token, int kind) {
        markEmailSent(token, kind);
    }

    /** Marks the bill's SMS and e-mail (each when asked) as to be sent with its upload of this kind. */
    public void setPending(String token, int kind, boolean sms, boolean email) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("kind", kind);
        values.put("sms", sms ? 1 : 0);
        values.put("email", email ? 1 : 0);
        database.getWritableDatabase().insertWithOnConflict("delivery_status", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
