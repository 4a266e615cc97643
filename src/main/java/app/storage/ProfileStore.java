package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    private static Profile read(Cursor c) {
        JSONArray customItems = null;
        String items = c.getString(c.getColumnIndexOrThrow("custom_items"));
        if (items != null) {
            try {
                customItems = new JSONArray(items);
            } catch (JSONException e) {
                customItems = null;
            }
        }
        Profile profile = new Profile(c.getString(c.getColumnIndexOrThrow("token")), c.getInt(c.getColumnIndexOrThrow("type")),
                c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("firm_name")),
                c.getString(c.getColumnIndexOrThrow("address1")), c.getString(c.getColumnIndexOrThrow("address2")),
                c.getString(c.getColumnIndexOrThrow("city")), c.getString(c.getColumnIndexOrThrow("state")),
                c.getString(c.getColumnIndexOrThrow("country")), c.getString(c.getColumnIndexOrThrow("pincode")),
                c.getString(c.getColumnIndexOrThrow("tin")), c.getString(c.getColumnIndexOrThrow("email")),
                c.getString(c.getColumnIndexOrThrow("phone2")), c.getString(c.getColumnIndexOrThrow("header")),
                c.getString(c.getColumnIndexOrThrow("footer")), c.getString(c.getColumnIndexOrThrow("state_code")),
                c.getString(c.getColumnIndexOrThrow("search_profile")), customItems,
                c.getInt(c.getColumnIndexOrThrow("status")));
        String serving = c.getString(c.getColumnIndexOrThrow("serving_details"));
        try {
            profile.setServingDetails(serving != null ? new JSONObject(serving) : null);
        } catch (JSONException e) {
            profile.setServingDetails(null);
        }
        return profile;
    }

    private ArrayList<Profile> query(String selection, String[] args) {
        ArrayList<Profile> profiles = new ArrayList<>();
        try (Cursor c = database.getReadableDatabase().query("profile_info", null, selection, args, null, null,
                "rowid")) {
            while (c.moveToNext()) {
                profiles.add(read(c));
            }
        }
        return profiles;
    }

    /** The profiles in use: every one but those deleted and waiting for the sync (status 2). */
    public ArrayList<Profile> getProfiles() {
        return query("status != ?", new String[]{"2"});
    }

    /** The profile with this token, or null. */
    public Profile getProfile(String token) {
        ArrayList<Profile> profiles = query("token = ?", new String[]{token});
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /** Sets the sync status of the profile (0 to send, 1 synced, 2 deleted, to be sent). */
    public void setStatus(String token, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        database.getWritableDatabase().update("profile_info", values, "token = ?", new String[]{token});
    }

    /** The profiles of this status (0 not yet on the server, 1 synced, 2 to delete there). */
    public ArrayList<Profile> getProfiles(int status) {
        return query("status = ?", new String[]{String.valueOf(status)});
    }

    public void deleteProfile(String token) {
        database.getWritableDatabase().delete("profile_info", "token = ?", new String[]{token});
    }

    /** Stores the profile with its serving details. */
    public void updateProfile(Profile profile) {
        saveProfile(profile);
        ContentValues values = new ContentValues();
        values.put("serving_details", profile.getServingDetails() != null ? profile.getServingDetails().toString() : null);
        database.getWritableDatabase().update("profile_info", values, "token = ?", new String[]{profile.getProfileToken()});
    }
}
