package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorverex.billsapp.R;

import app.invoice.Profile;
import app.storage.ProfileStore;
import app.storage.SettingsStore;

/**
 * Brings the company's own business profiles from the server (getprofiles) into the profile store;
 * the first one becomes the current profile (setting current_profile) when none is current.
 */
public class SelfProfilesFetcher {
    private final Context context;

    public SelfProfilesFetcher(Context context) {
        this.context = context;
    }

    public boolean fetchSelfProfiles() {
        JSONArray rows = ServerCall.post(context, "getprofiles", new HashMap<>());
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.isNull("profiletoken")) {
                continue;
            }
            JSONArray customItems = null;
            try {
                customItems = row.isNull("customitems") ? null : new JSONArray(row.getString("customitems"));
            } catch (JSONException e) {
                // unreadable custom items are left out
            }
            ProfileStore.getInstance(context).saveProfile(new Profile(row.optString("profiletoken"),
                    row.optInt("profiletype"), opt(row, "profilename"), opt(row, "firmname"), opt(row, "address1"),
                    opt(row, "address2"), opt(row, "city"), opt(row, "state"), opt(row, "country"), opt(row, "pincode"),
                    opt(row, "tin"), opt(row, "email"), opt(row, "phone2"), opt(row, "header"), opt(row, "footer"),
                    opt(row, "state_code"), opt(row, "searchprofile"), customItems, 1));
            // with none current yet (a new account), the company's first profile becomes the current one
            SettingsStore settings = SettingsStore.getInstance(context);
            if (settings.getString(context.getString(R.string.current_profile), "").isEmpty()) {
                settings.putString(context.getString(R.string.current_profile), row.optString("profiletoken"));
            }
        }
        return true;
    }

    private static String opt(JSONObject row, String name) {
        return CustomersFetcher.opt(row, name);
    }
}
