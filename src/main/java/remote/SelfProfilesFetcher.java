package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.Profile;
import app.storage.ProfileStore;

/**
 * Brings the company's own business profiles from the server (getprofiles) into the profile store.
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
        }
        return true;
    }

    private static String opt(JSONObject row, String name) {
        return CustomersFetcher.opt(row, name);
    }
}
