/*
 * Keeps the account rows of the "master" table in the shared SQLite database and tells registered
 * listeners about some changes. Each row is keyed by its pubtoken and holds a login token, an
 * encryption key, user contact data, a type, a selected flag and a parent_pubtoken that groups
 * rows into a team. Reads rebuild Company objects from the first matching row or from all of them.
 * Writes are plain updates or query-then-insert upserts. The selected row anchors the team reads:
 * getAdminCompany and getChildCompanies both start from getSelectedCompany and follow its
 * parent_pubtoken. Only the company-name updates call notifyListeners, which delivers event 1 on
 * each listener's Handler or on the calling thread.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.storage.DatabaseHelper;

import app.invoice.Company;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.util.AppUtils;

public class CompanyStore {
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static CompanyStore instance;
    private DatabaseHelper database;

    /**
     * Registered listeners in registration order, guarded by the store's monitor because
     * addListener, removeListener and notifyListeners are all synchronized; addListener's identity
     * check keeps each listener object in the list at most once.
     */
    private ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    /**
     * Pairs a listener with the Handler it asked to be called on; a null handler means it is
     * called directly on the thread that made the change.
     */
    private class ListenerEntry {
        Listener listener;
        Handler handler;

        ListenerEntry(Listener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    public interface Listener {
        void onCompaniesChanged(int action, HashMap<String, Object> config);
    }

    private CompanyStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    /**
     * Posted to a listener's Handler so onCompaniesChanged runs on that Handler's thread; it
     * captures the event and payload when it is posted, and all listeners of one event share the
     * same payload map.
     */
    class NotifyTask implements Runnable {
        final int eventType;
        final HashMap payload;
        final CompanyStore.Listener listener;

        NotifyTask(CompanyStore.Listener listener, int eventType, HashMap payload) {
            this.eventType = eventType;
            this.payload = payload;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onCompaniesChanged(eventType, payload);
        }
    }

    /**
     * Synchronized so two threads cannot each create an instance; the application context of the
     * first caller fixes the database helper from then on.
     */
    public static synchronized CompanyStore getInstance(Context c) {
        if (instance == null) {
            instance = new CompanyStore(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * runs under the store's lock over a copy of the list, so listeners added or removed mid-loop
     * do not disturb it; every listener gets the same payload map instance
     */
    private synchronized void notifyListeners(int eventType, HashMap payload) {
        for (ListenerEntry entry : new ArrayList<ListenerEntry>(listeners)) {
            if (AppUtils.debug) {
                Log.i("MasterInfo", "Notifying client " + entry.listener.toString() + " for " + eventType);
            }
            // With a handler, delivery is asynchronous and runs after this method returns and the
            // lock is released; handler-less listeners run inline while the store's lock is still
            // held.
            if (entry.handler != null) {
                entry.handler.post(new NotifyTask(entry.listener, eventType, payload));
            } else {
                entry.listener.onCompaniesChanged(eventType, payload);
            }
        }
    }

    /**
     * Registering the same listener object again is ignored and its first handler stays in effect,
     * so to move a listener to another handler, remove it first and then add it again.
     */
    public synchronized void addListener(CompanyStore.Listener listener, Handler handler) {
        boolean entryUpdated = false;
        for (ListenerEntry entry : listeners) {
            if (entry.listener == listener) {
                entryUpdated = true;
            }
        }
        if (!entryUpdated) {
            listeners.add(new ListenerEntry(listener, handler));
        }
    }

    /**
     * Matches by identity, not equals. Removing through the iterator avoids
     * ConcurrentModificationException. A listener that was never added is simply not found.
     */
    public synchronized void removeListener(CompanyStore.Listener listener) {
        for (Iterator<ListenerEntry> iterator = listeners.iterator(); iterator.hasNext();) {
            ListenerEntry entry = iterator.next();
            if (entry.listener == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Maps every column of the first row whose pubtoken matches into a Company, or returns null
     * when no row matches; rows with a null token are still returned, and hasCompany then checks
     * the token itself.
     */
    private Company findByPubtoken(String pubtoken) {
        SQLiteDatabase db = database.getReadableDatabase();

        String selection = "pubtoken = ?";
        String[] selectionArgs = {pubtoken};
        Cursor cursor = db.query(
            "master",
            null,
            selection,
            selectionArgs,
            null,
            null,
            null,
            null
        );

        Company result = null;
        // If several rows share the pubtoken, only the first one the query returns is mapped.
        if (cursor.moveToNext()) {
            String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
            String pub_token = cursor.getString(cursor.getColumnIndex("pubtoken"));
            String dbName = cursor.getString(cursor.getColumnIndex("dbname"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int selected = cursor.getInt(cursor.getColumnIndex("selected"));
            String token = cursor.getString(cursor.getColumnIndex("token"));
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String userTelephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String loginType = cursor.getString(cursor.getColumnIndex("logintype"));
            String encKey = cursor.getString(cursor.getColumnIndex("enckey"));
            String parentPubToken = cursor.getString(cursor.getColumnIndex("parent_pubtoken"));
            String companyCountryCode = cursor.getString(cursor.getColumnIndex("countrycode"));
            long companyUniqueCode = cursor.getLong(cursor.getColumnIndex("uniquecode"));
            Company company = new Company(companyName, pub_token, token, type, userName, email, userTelephone, loginType, encKey,
                                          dbName, selected, parentPubToken, companyCountryCode, companyUniqueCode);
            result = company;
        }
        cursor.close();

        return result;
    }

    /**
     * True only when the row exists and still has a token; after resetCompanyToken clears a row's
     * token this returns false for it even though the row remains.
     */
    public boolean hasCompany(String pubtoken) {
        Company result = findByPubtoken(pubtoken);
        return result != null && result.getToken() != null;
    }

    /* returns the admin company (type 1) of the selected company's team */
    public Company getAdminCompany() {
        // With no selected row there is no team to look up, so the result is null and no second
        // query runs.
        Company selectedCompany = getSelectedCompany();
        Company adminCompany = null;
        if (selectedCompany != null) {
            SQLiteDatabase db = database.getReadableDatabase();

            // The admin row is the one whose own pubtoken equals the selected row's
            // parent_pubtoken and whose type is 1; e.g. a selected row {pubtoken B, parent A}
            // finds row {pubtoken A, type 1}, and finds nothing if row A has another type.
            String selection = "type = 1 AND pubtoken = ?";
            String[] selectionArgs = {selectedCompany.getParentPubtoken()};
            Cursor cursor = db.query(
                "master",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
            );

            if (cursor.moveToNext()) {
                String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
                String pubtoken = cursor.getString(cursor.getColumnIndex("pubtoken"));
                String dbName = cursor.getString(cursor.getColumnIndex("dbname"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int selected = cursor.getInt(cursor.getColumnIndex("selected"));
                String token = cursor.getString(cursor.getColumnIndex("token"));
                String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String userTelephone = cursor.getString(cursor.getColumnIndex("telephone"));
                String loginType = cursor.getString(cursor.getColumnIndex("logintype"));
                String encKey = cursor.getString(cursor.getColumnIndex("enckey"));
                String parentPubToken = cursor.getString(cursor.getColumnIndex("parent_pubtoken"));
                String companyCountryCode = cursor.getString(cursor.getColumnIndex("countrycode"));
                long companyUniqueCode = cursor.getLong(cursor.getColumnIndex("uniquecode"));
                Company company = new Company(companyName, pubtoken, token, type, userName, email,
                                userTelephone, loginType, encKey, dbName, selected, parentPubToken,
                                companyCountryCode, companyUniqueCode);
                adminCompany = company;
            }
            cursor.close();
        }
        return adminCompany;
    }

    /**
     * Returns the first row flagged selected = 1, or null when none is. selectCompany leaves only
     * the target flagged, but saveCompany and saveCompanyName can set the flag without clearing
     * other rows, and in that case the query's first row wins.
     */
    public Company getSelectedCompany() {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = "selected = 1";
        Cursor cursor = db.query(
                "master",
                null,
                selection,
                null,
                null,
                null,
                null,
                null
        );
        Company company = null;
        if (cursor.moveToNext()) {
            String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
            String pubtoken = cursor.getString(cursor.getColumnIndex("pubtoken"));
            String dbName = cursor.getString(cursor.getColumnIndex("dbname"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int selected = cursor.getInt(cursor.getColumnIndex("selected"));
            String token = cursor.getString(cursor.getColumnIndex("token"));
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String userTelephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String loginType = cursor.getString(cursor.getColumnIndex("logintype"));
            String encKey = cursor.getString(cursor.getColumnIndex("enckey"));
            String parentPubToken = cursor.getString(cursor.getColumnIndex("parent_pubtoken"));
            String companyCountryCode = cursor.getString(cursor.getColumnIndex("countrycode"));
            long companyUniqueCode = cursor.getLong(cursor.getColumnIndex("uniquecode"));
            Company newCompany = new Company(companyName, pubtoken, token, type, userName, email, userTelephone,
                    loginType, encKey, dbName, selected, parentPubToken, companyCountryCode, companyUniqueCode);
            company = newCompany;
        }
        cursor.close();
        return company;
    }

    /**
     * Counts every row in the table, whatever its team or token state.
     */
    public int getCompanyCount() {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "master",
                null,
                null,
                null,
                null,
                null,
                null
        );
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Goes through getAdminCompany, so it is true only when a row is selected, its team's type-1
     * admin row exists and that admin row has a token; if the admin row is missing or has no
     * token, it returns false.
     */
    public boolean hasSelectedCompany() {
        Company adminCompany = getAdminCompany();
        return adminCompany != null && adminCompany.getToken() != null;
    }

    /**
     * Sets the target's flag first and clears the others second, so an unknown pubtoken returns
     * false before any other row is touched and the current selection survives. Example: with rows
     * A (selected) and B, selectCompany(B) leaves B = 1 and A = 0, while selectCompany(X) leaves A
     * selected and returns false.
     */
    public boolean selectCompany(String pubtoken) {
        ContentValues values = new ContentValues();
        values.put("selected", 1);

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "pubtoken = ?",
                new String[] { pubtoken }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to update the company name");
            return false;
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "selected the company");
            }
            // The same ContentValues is reused with selected overwritten to 0 for the second
            // update.
            values.put("selected", 0);
            int countRest = db.update(
                "master",
                values,
                "pubtoken != ?",
                new String[] { pubtoken }
            );
            // this update matches zero rows when the target is the only company, and that case
            // still counts as success
            if (countRest < 0) {
                return false;
            } else {
                if (AppUtils.debug) {
                    Log.d("MasterInfo", "unselected rest companies");
                }
                return true;
            }
        }
    }

    /**
     * Renames every row that carries this token. Only on success are listeners sent event 1 with a
     * payload holding the token under "token". When no row matches, listeners hear nothing.
     */
    public void updateCompanyNameByToken(String token, String comapnyName) {
        ContentValues values = new ContentValues();
        values.put("company_name", comapnyName);

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "token = ?",
                new String[] { token }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to update the company name");
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "updated the company name");
            }
            HashMap config = new HashMap();
            config.put("token", token);
            notifyListeners(1, config);
        }
    }

    /**
     * Rewrites the login data on the row found by pubtoken; pubtoken is written back with the
     * value it was matched by, so the key does not change. No listener is told, and an unknown
     * pubtoken only logs an error.
     */
    public void updateCompanyTokens(String token, String pubtoken, String encKey, String companyName, String countryCode, long companyUniqueCode) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("pubtoken", pubtoken);
        values.put("enckey", encKey);
        values.put("company_name", companyName);
        values.put("countrycode", countryCode);
        values.put("uniquecode", companyUniqueCode);

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "pubtoken = ?",
                new String[] { pubtoken }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to update the company tokens");
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "updated tokens");
            }
        }
    }

    /**
     * Writes the phone number to the team's admin row from getAdminCompany, not to the selected
     * row itself, and does nothing when there is no admin row.
     */
    public void updateUserTelephone(String userTelephone) {
         Company selectedCompany = getAdminCompany();
         if (selectedCompany != null) {
             String pubtoken = selectedCompany.getPubtoken();

             ContentValues values = new ContentValues();
             values.put("telephone", userTelephone);

             SQLiteDatabase db = database.getWritableDatabase();
             int count = db.update(
                     "master",
                     values,
                     "pubtoken = ?",
                     new String[] { pubtoken }
             );

             if (count <= 0) {
                 Log.e("MasterInfo", "Unable to update the user telephone");
             } else {
                 if (AppUtils.debug) {
                     Log.d("MasterInfo", "updated user telephone");
                 }
             }
         }
    }

    /**
     * Upsert keyed by pubtoken. An existing row gets only its name changed, and listeners get
     * event 1 with an empty payload. A new row is inserted with name, pubtoken, dbname, type,
     * selected flag and parent_pubtoken, leaving token and the other login columns unset, and no
     * listener is told.
     */
    public void saveCompanyName(Company company) {
        ContentValues values = new ContentValues();
        values.put("company_name", company.getCompanyName());

        SQLiteDatabase db = database.getWritableDatabase();
        String selection = "pubtoken = ?";
        String[] selectionArgs = {company.getPubtoken()};
        Cursor cursor = db.query(
                "master",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        if (cursor.moveToNext()) {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "company is already exist; updating only name");
            }
            int count = db.update(
                    "master",
                    values,
                    "pubtoken = ?",
                    new String[]{company.getPubtoken()}
            );
            if (count > 0) {
                if (AppUtils.debug) {
                    Log.d("MasterInfo", "company is updated");
                }
                notifyListeners(1, new HashMap());
            } else {
                Log.e("MasterInfo", "Unable to update company list");
            }
        } else {
            // These columns are set only on insert, so a later call for the same pubtoken never
            // changes dbname, type, selected or parent_pubtoken.
            values.put("pubtoken", company.getPubtoken());
            values.put("dbname", company.getDbName());
            values.put("type", company.getType());
            values.put("selected", company.isSelected() ? 1 : 0);
            values.put("parent_pubtoken", company.getParentPubtoken());
            long rowId = db.insert(
                    "master",
                    "null",
                    values
            );
            if (rowId >= 0) {
                if (AppUtils.debug) {
                    Log.d("MasterInfo", "Company is added");
                }
            } else {
                Log.e("MasterInfo", "Unable to add new company");
            }
        }
        cursor.close();

        // Debug builds dump the selected row's team after each save; getChildCompanies returns an
        // empty list when no row is selected, so the dump can be empty.
        if (AppUtils.debug) {
            ArrayList<Company> companies = getChildCompanies();
            Log.d("MasterInfo", "==========================================");
            for (Company c : companies) {
                Log.d("MasterInfo", c.toString());
            }
            Log.d("MasterInfo", "==========================================");
        }
    }

    /**
     * Lists every row that shares the selected row's parent_pubtoken, so the selected row itself
     * is included. E.g. selected {B, parent A} plus {C, parent A} gives [B, C], and admin row A
     * appears only if its own parent_pubtoken is also A. The list is empty, never null, when no
     * row is selected.
     */
    public ArrayList<Company> getChildCompanies() {
        ArrayList<Company> companies = new ArrayList<Company>();
        Company selectedCompany = getSelectedCompany();

        if (selectedCompany != null) {
            SQLiteDatabase db = database.getReadableDatabase();
            String selection = "parent_pubtoken = ?";
            String[] selectionArgs = {selectedCompany.getParentPubtoken()};
            Cursor cursor = db.query(
                    "master",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                String companyName = cursor.getString(cursor.getColumnIndex("company_name"));
                String pubtoken = cursor.getString(cursor.getColumnIndex("pubtoken"));
                String dbName = cursor.getString(cursor.getColumnIndex("dbname"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int selected = cursor.getInt(cursor.getColumnIndex("selected"));
                String token = cursor.getString(cursor.getColumnIndex("token"));
                String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String userTelephone = cursor.getString(cursor.getColumnIndex("telephone"));
                String loginType = cursor.getString(cursor.getColumnIndex("logintype"));
                String encKey = cursor.getString(cursor.getColumnIndex("enckey"));
                String parentPubToken = cursor.getString(cursor.getColumnIndex("parent_pubtoken"));
                String companyCountryCode = cursor.getString(cursor.getColumnIndex("countrycode"));
                long companyUniqueCode = cursor.getLong(cursor.getColumnIndex("uniquecode"));
                Company company = new Company(companyName, pubtoken, token, type, userName, email,
                        userTelephone, loginType, encKey, dbName, selected, parentPubToken,
                        companyCountryCode, companyUniqueCode);
                companies.add(company);
            }
            cursor.close();
        }
        return companies;
    }

    /**
     * Upsert keyed by pubtoken that keeps an existing row's dbname, type, logintype and pubtoken
     * and refreshes the rest, such as a new token after a fresh login. The selected flag is
     * written as given and other rows are not cleared. Returns false only when an insert fails; an
     * update matching no rows logs an error yet still returns true. Listeners are not notified.
     */
    public boolean saveCompany(Company company) {
        ContentValues values = new ContentValues();
        values.put("company_name", company.getCompanyName());
        values.put("token", company.getToken());
        values.put("enckey", company.getEncKey());
        values.put("user_name", company.getUserName());
        values.put("email", company.getEmail());
        values.put("telephone", company.getTelephone());
        values.put("selected", company.isSelected() ? 1 : 0);
        values.put("parent_pubtoken", company.getParentPubtoken());
        values.put("countrycode", company.getCountryCode());
        values.put("uniquecode", company.getUniqueCode());

        SQLiteDatabase db = database.getWritableDatabase();
        String selection = "pubtoken = ?";
        String[] selectionArgs = { company.getPubtoken() };
        Cursor cursor = db.query(
                "master",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        boolean result = true;
        if (cursor.moveToNext()) {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "company is already exist; updating token in case re-logging");
            }
            // db.update returns the number of rows changed; zero means nothing was written.
            long rowId = db.update(
                    "master",
                    values,
                    "pubtoken = ?",
                    new String[] { company.getPubtoken() }
            );
            if (rowId <= 0) {
                Log.e("MasterInfo", "Unable to update the company details");
            } else {
                if (AppUtils.debug) {
                    Log.d("MasterInfo", "company details are updated");
                }
            }
        } else {
            // dbname, pubtoken, type and logintype are set only when the row is new.
            values.put("dbname", company.getDbName());
            values.put("pubtoken", company.getPubtoken());
            values.put("type", company.getType());
            values.put("logintype", company.getLoginType());
            long rowId = db.insert(
                "master",
                "null",
                values
            );
            if (rowId < 0) {
                Log.e("MasterInfo", "Unable to add new company");
                result = false;
            } else {
                if (AppUtils.debug) {
                    Log.d("MasterInfo", "Company is added");
                }
            }
        }
        cursor.close();

        if (AppUtils.debug) {
            ArrayList<Company> companies = getChildCompanies();
            Log.d("MasterInfo", "==========================================");
            for (Company c : companies) {
                Log.d("MasterInfo", c.toString());
            }
            Log.d("MasterInfo", "==========================================");
        }
        return result;
    }

    /**
     * Changes countrycode on the row with this pubtoken; pubtoken is rewritten with its own value,
     * so the match key stays the same, and a miss only logs an error.
     */
    public void updateCountryCode(String pubtoken, String countryCode) {
        ContentValues values = new ContentValues();
        values.put("pubtoken", pubtoken);
        values.put("countrycode", countryCode);

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "pubtoken = ?",
                new String[] { pubtoken }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to update the country code");
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "updated country code");
            }
        }
    }

    /**
     * Same pattern as updateCountryCode, for uniquecode: pubtoken is written back unchanged, and a
     * miss only logs an error.
     */
    public void updateUniqueCode(String pubtoken, long uniqueCode) {
        ContentValues values = new ContentValues();
        values.put("pubtoken", pubtoken);
        values.put("uniquecode", uniqueCode);

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "pubtoken = ?",
                new String[] { pubtoken }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to update the unique code");
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "updated unique code");
            }
        }
    }

    /**
     * Sets the token to SQL NULL on every row holding it and leaves the rows in place; afterwards
     * hasCompany is false for them, and hasSelectedCompany is false if the team's admin row was
     * one of them.
     */
    public void resetCompanyToken(String token) {
        ContentValues values = new ContentValues();
        values.putNull("token");

        SQLiteDatabase db = database.getWritableDatabase();
        int count = db.update(
                "master",
                values,
                "token = ?",
                new String[] { token }
        );

        if (count <= 0) {
            Log.e("MasterInfo", "Unable to reset company tokens");
        } else {
            if (AppUtils.debug) {
                Log.d("MasterInfo", "reset company token successfully");
            }
        }
    }
}
