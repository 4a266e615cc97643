package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import app.invoice.Profile;

/**
 * The business profiles, in the "profile_info" table, one row per profile token.
 */
public class ProfileStore {
    private static ProfileStore instance;
    private final DatabaseHelper database;

    private ProfileStore(Context context) {
        database = DatabaseHelper.getInstance(context);
    }

    public static synchronized ProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The profile known under oldToken goes on under newToken. */
    public void updateProfileToken(String oldToken, String newToken) {
        ContentValues values = new ContentValues();
        values.put("token", newToken);
        database.getWritableDatabase().update("profile_info", values, "token = ?", new String[]{oldToken});
    }

    /** Updates the profile with its token (answers 0) or adds it (1); -1 when it cannot be stored. */
    public int saveProfile(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("type", profile.getProfileType());
        values.put("name", profile.getProfileName());
        values.put("firm_name", profile.getFirmName());
        values.put("address1", profile.getAddress1());
        values.put("address2", profile.getAddress2());
        values.put("city", profile.getCity());
        values.put("state", profile.getState());
        values.put("country", profile.getCountry());
        values.put("pincode", profile.getPincode());
        values.put("tin", profile.getTin());
        values.put("email", profile.getEmail());
        values.put("phone2", profile.getPhone2());
        values.put("header", profile.getHeader());
        values.put("footer", profile.getFooter());
        values.put("state_code", profile.getStateCode());
        values.put("search_profile", profile.getSearchProfile());
        values.put("custom_items",
                profile.getCustomItems() != null ? profile.getCustomItems().toString() : null);
        values.put("status", profile.getStatus());
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.update("profile_info", values, "token = ?", new String[]{profile.getProfileToken()}) > 0) {
            return 0;
        }
        values.put("token", profile.getProfileToken());
        return db.insert("profile_info", null, values) >= 0 ? 1 : -1;
    }

    /** The profiles of this status (0 not yet on the server, 1 synced, 2 to delete there). */
    public ArrayList<Profile> getProfiles(int status) {
        Cursor cursor = database.getReadableDatabase().query("profile_info", null, "status = ?",
                new String[]{String.valueOf(status)}, null, null, "rowid");
        ArrayList<Profile> profiles = new ArrayList<>();
        while (cursor.moveToNext()) {
            String items = cursor.getString(cursor.getColumnIndex("custom_items"));
            JSONArray customItems = null;
            try {
                customItems = items != null ? new JSONArray(items) : null;
            } catch (JSONException e) {
                // unreadable custom items are left out
            }
            profiles.add(new Profile(cursor.getString(cursor.getColumnIndex("token")),
                    cursor.getInt(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("firm_name")),
                    cursor.getString(cursor.getColumnIndex("address1")),
                    cursor.getString(cursor.getColumnIndex("address2")), cursor.getString(cursor.getColumnIndex("city")),
                    cursor.getString(cursor.getColumnIndex("state")), cursor.getString(cursor.getColumnIndex("country")),
                    cursor.getString(cursor.getColumnIndex("pincode")), cursor.getString(cursor.getColumnIndex("tin")),
                    cursor.getString(cursor.getColumnIndex("email")), cursor.getString(cursor.getColumnIndex("phone2")),
                    cursor.getString(cursor.getColumnIndex("header")), cursor.getString(cursor.getColumnIndex("footer")),
                    cursor.getString(cursor.getColumnIndex("state_code")),
                    cursor.getString(cursor.getColumnIndex("search_profile")), customItems,
                    cursor.getInt(cursor.getColumnIndex("status"))));
        }
        cursor.close();
        return profiles;
    }

    public void deleteProfile(String token) {
        database.getWritableDatabase().delete("profile_info", "token = ?", new String[]{token});
    }
}
