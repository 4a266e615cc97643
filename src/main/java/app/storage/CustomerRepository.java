package app.storage;

import android.content.Context;
import android.database.Cursor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import app.invoice.CustomerInfo;

/**
 * The customers, in the "customer_info" table, with their names kept in memory by customer token.
 */
public class CustomerRepository {
    private static CustomerRepository instance;
    private final HashMap<String, String> names = new HashMap<>();

    private final Context context;

    private CustomerRepository(Context context) {
        this.context = context;
    }

    private DatabaseHelper helper() {
        return DatabaseHelper.getInstance(context);
    }

    public static synchronized CustomerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerRepository(context.getApplicationContext());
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

    /** The customer with this token, or null. */
    public CustomerInfo findByToken(String token) {
        ArrayList<CustomerInfo> found = query("token = ?", token);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds the customer, or replaces the one with its token. */
    public synchronized void addCustomer(CustomerInfo customer) {
        ContentValues values = new ContentValues();
        values.put("token", customer.getCustomerToken());
        values.put("name", customer.getName());
        values.put("phone", customer.getPhone());
        values.put("sync_status", customer.getSyncStatus());
        SQLiteDatabase db = helper().getWritableDatabase();
        if (db.update("customer_info", values, "token = ?", new String[]{customer.getCustomerToken()}) == 0) {
            db.insertWithOnConflict("customer_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        names.put(customer.getCustomerToken(), customer.getName());
    }

    /** Every customer but those to delete on the server. */
    public ArrayList<CustomerInfo> getAll() {
        return query("sync_status != ?", "2");
    }

    /** Customers still to add on the server (status 0). */
    public ArrayList<CustomerInfo> getPendingAdds() {
        return query("sync_status = ?", "0");
    }

    /** Customers still to delete on the server (status 2). */
    public ArrayList<CustomerInfo> getPendingDeletes() {
        return query("sync_status = ?", "2");
    }

    public void updateSyncStatus(String token, int status) {
        ContentValues values = new ContentValues();
        values.put("sync_status", status);
        helper().getWritableDatabase().update("customer_info", values, "token = ?", new String[]{token});
    }

    public synchronized void deleteCustomer(String token) {
        helper().getWritableDatabase().delete("customer_info", "token = ?", new String[]{token});
        names.remove(token);
    }

    private ArrayList<CustomerInfo> query(String selection, String arg) {
        Cursor cursor = helper().getReadableDatabase().query("customer_info", new String[]{"token", "phone", "name",
                "sync_status", "details"}, selection, new String[]{arg}, null, null, "rowid");
        ArrayList<CustomerInfo> customers = new ArrayList<>();
        while (cursor.moveToNext()) {
            CustomerInfo customer = new CustomerInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), null,
                    cursor.getInt(3));
            customer.setDetails(cursor.getString(4));
            customers.add(customer);
        }
        cursor.close();
        return customers;
    }

    /** The name of the customer whose phone number is this token (a token that is a number), or null. */
    public String lookupName(String token) {
        Cursor cursor = helper().getReadableDatabase().query("customer_info", new String[]{"name"}, "phone = ?",
                new String[]{token}, null, null, "rowid");
        String name = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    /** The customer with this phone number, or null. */
    public CustomerInfo getByPhone(String phone) {
        ArrayList<CustomerInfo> found = phone != null ? query("phone = ?", phone) : new ArrayList<CustomerInfo>();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The customer with this local id (its token), or null. */
    public CustomerInfo findById(String id) {
        return findByToken(id);
    }

    /** The first customer of this name, or null. */
    public CustomerInfo findByName(String name) {
        ArrayList<CustomerInfo> found = query("name = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Keeps a customer made or changed on the device, with its details, to be sent to the server
     * (status 0): one with an id replaces that customer, one without gets a new token.
     */
    public synchronized void save(CustomerInfo customer) {
        if (customer.getId() == null) {
            customer.setId(app.util.AppUtils.generateId());
        }
        ContentValues values = new ContentValues();
        values.put("token", customer.getId());
        values.put("name", customer.getName());
        values.put("phone", customer.getPhone());
        values.put("details", customer.getDetails());
        values.put("sync_status", 0);
        helper().getWritableDatabase().insertWithOnConflict("customer_info", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        names.put(customer.getId(), customer.getName());
    }

    /** The phone number of the customer with this token, or null. */
    public String getPhoneNumber(String token) {
        CustomerInfo customer = findByToken(token);
        return customer != null ? customer.getPhone() : null;
    }

    /** The name of the customer with this token, or null. */
    public String getPartyName(String token) {
        CustomerInfo customer = findByToken(token);
        return customer != null ? customer.getName() : names.get(token);
    }
}
