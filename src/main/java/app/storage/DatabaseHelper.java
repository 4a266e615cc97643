package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: the account tables (master, preference_info) and the stores'
 * tables. reset() drops the open instance, so the next getInstance opens the file anew.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "billsapp.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;
    private static Context appContext;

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
    };

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
