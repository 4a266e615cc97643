package app.storage;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

/**
 * The customers, in the "customer_info" table, with their names kept in memory by customer token.
 */
public class CustomerRepository {
    private static CustomerRepository instance;
    private final HashMap<String, String> names = new HashMap<>();

    private CustomerRepository() {
    }

    public static synchronized CustomerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerRepository();
        }
        return instance;
    }

    /** Reloads the names from the database, e.g. after another company was selected. */
    public synchronized void sync(Context context) {
        names.clear();
        Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("customer_info",
                new String[]{"token", "name"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
    }
}
