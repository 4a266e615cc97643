package remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.util.Map;

import org.json.JSONArray;

import app.remote.JsonHttpClient;
import app.remote.ServerConfig;
import app.storage.SettingsStore;
import app.util.AppUtils;

/**
 * One call of the sync classes: the endpoint's rows from the reply ([{"last_error"}, {endpoint:
 * rows}]), with the selected company's token added unless the fields hold one.
 */
final class ServerCall {
    private ServerCall() {
    }

    /**
     * The rows (empty when the reply holds none), or null when the call failed: no token, an upgrade
     * pending, no answer or an error code (1001 signs the company out).
     */
    static JSONArray post(Context context, String endpoint, Map<String, String> fields) {
        return post(context, endpoint, fields, true);
    }

    /** The same; without checkUpgrade the call is made while an upgrade is pending too. */
    static JSONArray post(Context context, String endpoint, Map<String, String> fields, boolean checkUpgrade) {
        if (checkUpgrade && SettingsStore.getInstance(context).getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e(endpoint, "App needs to be upgraded");
            return null;
        }
        if (!fields.containsKey("token")) {
            fields.put("token", AppUtils.getToken(context));
        }
        if (fields.get("token") == null) {
            Log.e(endpoint, "Invalid token");
            return null;
        }
        JSONArray reply = JsonHttpClient.getInstance(context).post(ServerConfig.getInstance().getApiUrl() + "/" + endpoint,
                fields);
        if (reply == null) {
            Log.e(endpoint, "Null response from server");
            return null;
        }
        try {
            int lastError = reply.getJSONObject(0).getInt("last_error");
            if (lastError == 1001) {
                Log.e(endpoint, "Authentication failure");
                AppUtils.handleAuthFailure(context);
                return null;
            } else if (lastError != 0) {
                Log.e(endpoint, "Server error: " + lastError);
                return null;
            }
            JSONArray rows = reply.length() > 1 ? reply.getJSONObject(1).optJSONArray(endpoint) : null;
            return rows != null ? rows : new JSONArray();
        } catch (Exception e) {
            Log.e(endpoint, "Unreadable response: " + e);
            return null;
        }
    }
}
