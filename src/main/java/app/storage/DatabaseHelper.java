/*
 * Creates the app's single SQLite file from a fixed list of CREATE TABLE statements and hands out
 * one shared helper for it. getInstance builds the helper once from the application context, and
 * every store asks it for readable or writable connections, so all tables share one file. onCreate
 * runs only when the file has no tables yet. reset closes the open connection but leaves the
 * instance in place.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: the account tables (master, preference_info) and the stores'
 * tables. reset() closes it, so the stores, which keep this one instance, open the file anew on
 * their next use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Changing this name makes SQLiteOpenHelper open a different file, which starts empty and goes
     * through onCreate again.
     */
    private static final String DATABASE_NAME = "billsapp.db";
    /**
     * Stored in the file after onCreate; SQLiteOpenHelper compares it with the file's stored
     * version on every open.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;
    /**
     * Taken from the first caller only, so contexts passed later are ignored. The application
     * context outlives any activity that asked.
     */
    private static Context appContext;

    /**
     * onCreate runs these in array order; no statement refers to another table, so the order
     * carries no meaning. category_info's name key lets CONFLICT_IGNORE skip a duplicate category.
     * company_message's token key lets CONFLICT_REPLACE swap a message. delivery_status's (token,
     * kind) key keeps one row per bill and kind. tax_info replaces a row on a repeated tax_id
     * through its own ON CONFLICT clause.
     */
    private static final String[] TABLES = {
            "CREATE TABLE master (company_name TEXT, pubtoken TEXT UNIQUE, dbname TEXT, type INTEGER, selected INTEGER DEFAULT 0,"
                    + " token TEXT, user_name TEXT, email TEXT, telephone TEXT, logintype TEXT, enckey TEXT, parent_pubtoken TEXT,"
                    + " countrycode TEXT, uniquecode INTEGER)",
            "CREATE TABLE preference_info (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE tax_info (tax_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tax_name TEXT, tax_percentage TEXT, tax_type INTEGER, is_selected TEXT)",
            "CREATE TABLE sms_purchase_info (order_id TEXT PRIMARY KEY, gateway TEXT, product_id TEXT, purchase_date INTEGER,"
                    + " sms_count INTEGER, used_count INTEGER, expiry_date INTEGER, details TEXT, multiplier INTEGER DEFAULT 1)",
            "CREATE TABLE syncerror_info (api TEXT, args TEXT, token TEXT, error_code TEXT, date TEXT)",
            "CREATE TABLE user_info (_id TEXT PRIMARY KEY, mail TEXT, name TEXT)",
            "CREATE TABLE bill_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT, description TEXT, date TEXT, amount TEXT,"
                    + " due_date TEXT, status TEXT, detail TEXT, paid_date TEXT, bill_number TEXT, tags TEXT, type TEXT, delivery TEXT,"
                    + " customer_token TEXT, message TEXT, payment_status TEXT, generator_id TEXT, update_date TEXT, payments TEXT,"
                    + " owned INTEGER, profile_detail TEXT, format_detail TEXT, other_party_token TEXT, deleted INTEGER DEFAULT 0,"
                    + " sync_status TEXT DEFAULT '0')",
            "CREATE TABLE company_message (token TEXT PRIMARY KEY, title TEXT, content TEXT, created_at TEXT, expiry TEXT,"
                    + " actions TEXT, type TEXT, status TEXT, bill_token TEXT, extra TEXT)",
            "CREATE TABLE delivery_status (token TEXT, kind INTEGER, sms INTEGER DEFAULT 0, email INTEGER DEFAULT 0,"
                    + " PRIMARY KEY (token, kind))",
            "CREATE TABLE inventory_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_token TEXT, generator_id TEXT, type TEXT,"
                    + " quantity REAL, price TEXT, description TEXT, inventory_date TEXT, local_date TEXT, batch_number TEXT,"
                    + " expiry TEXT, inventory_token TEXT, sync_status INTEGER DEFAULT 0)",
            "CREATE TABLE format_info (token TEXT PRIMARY KEY, format_type TEXT, logo_uri TEXT, bg_image TEXT, custom_items TEXT,"
                    + " sync_status INTEGER DEFAULT 0, logo_pending INTEGER DEFAULT 0)",
            "CREATE TABLE order_info (token TEXT PRIMARY KEY, order_number TEXT, customer_details TEXT, order_detail TEXT,"
                    + " order_state TEXT, placed_date INTEGER, accepted_date INTEGER, rejected_date INTEGER, ready_date INTEGER,"
                    + " shipped_date INTEGER, completed_date INTEGER, cancelled_date INTEGER, update_date INTEGER,"
                    + " invoice_token TEXT, sync_status INTEGER DEFAULT 0)",
            "CREATE TABLE profile_info (token TEXT PRIMARY KEY, type INTEGER, name TEXT, firm_name TEXT, address1 TEXT,"
                    + " address2 TEXT, city TEXT, state TEXT, country TEXT, pincode TEXT, tin TEXT, email TEXT, phone2 TEXT,"
                    + " header TEXT, footer TEXT, state_code TEXT, search_profile TEXT, custom_items TEXT, status INTEGER DEFAULT 0,"
                    + " serving_details TEXT)",
            "CREATE TABLE customer_info (token TEXT PRIMARY KEY, name TEXT, phone TEXT, sync_status INTEGER DEFAULT 0,"
                    + " details TEXT)",
            "CREATE TABLE product_info (token TEXT PRIMARY KEY, item TEXT, ordinal INTEGER, published INTEGER,"
                    + " sync_status INTEGER DEFAULT 0)",
            "CREATE TABLE product_image (product_token TEXT, image_index INTEGER, update_date TEXT, status INTEGER,"
                    + " PRIMARY KEY (product_token, image_index))",
            "CREATE TABLE purchase_info (purchase_token TEXT PRIMARY KEY, product_id TEXT, purchase_time TEXT,"
                    + " purchase_state INTEGER, auto_renewing INTEGER, status INTEGER)",
            "CREATE TABLE category_info (name TEXT PRIMARY KEY)",
            "CREATE TABLE bill_logo (token TEXT PRIMARY KEY)",
            "CREATE TABLE sync_tracker (action TEXT, token TEXT, date TEXT)",
            "CREATE TABLE payment_info (bill_id INTEGER, date TEXT, amount REAL, method TEXT, reference TEXT,"
                    + " receipt_no TEXT, is_generate INTEGER, return_id INTEGER)",
            "CREATE TABLE reminder_info (row_id TEXT PRIMARY KEY)",
            "CREATE TABLE pending_notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT, type TEXT)",
            "CREATE TABLE sms_template (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, identifier TEXT, pattern TEXT,"
                    + " company_id TEXT, format_id TEXT, direction TEXT, title TEXT, item_name TEXT, phone TEXT)",
    };

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers for the same
     * file.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /**
     * instance stays set after close, so getInstance keeps returning this same helper; no table or
     * row is touched.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run inside the transaction SQLiteOpenHelper opens around onCreate. A
        // throwing statement rolls back every table made so far and leaves the stored version at
        // 0, so the next open runs onCreate again.
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    /**
     * Called only when DATABASE_VERSION exceeds the file's stored version. Its body changes
     * nothing, so statements added to TABLES reach only files created after such a change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
