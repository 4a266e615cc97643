package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.SettingsStore;
import app.util.AppUtils;

/**
 * Asks the server for the account's subscription (getsubscriptionstatus) and keeps its status code
 * (2001-2011) and plan code (9001/9002, 0 for none) in the settings AppUtils reads them from, and
 * whether a plan is paid ("subscribed").
 */
public class SubscriptionSyncTask {
    private static final String statusUrl = ServerConfig.getInstance().getApiUrl() + File.separator
            + "getsubscriptionstatus";

    private final Context context;
    private final SettingsStore prefs;

    public SubscriptionSyncTask(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /** userRequested: the user asked for it (kept for the callers; the status is asked for either way). */
    public boolean sync(boolean userRequested) {
        if (prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false)) {
            Log.e("SubscriptionSync", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getToken(context);
        if (token == null) {
            Log.e("SubscriptionSync", "Invalid token");
            return false;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        JSONArray response = JsonHttpClient.getInstance(context).post(statusUrl, params);
        try {
            int lastError = response != null ? response.getJSONObject(0).getInt("last_error") : -1;
            if (lastError == 0) {
                JSONObject status = response.getJSONObject(1).getJSONArray("getsubscriptionstatus").getJSONObject(0);
                prefs.putInt(context.getString(R.string.pref_subscription_code), status.getInt("status"));
                prefs.putInt(context.getString(R.string.pref_plan_code), status.optInt("plancode", 0));
                // a paid plan (a plan code) is what the company and catalogue screens read as subscribed
                prefs.putBoolean(context.getString(R.string.subscribed), status.optInt("plancode", 0) != 0);
                return true;
            } else if (lastError == 1001) {
                Log.e("SubscriptionSync", "Authentication failure");
                AppUtils.handleAuthFailure(context);
            } else {
                Log.e("SubscriptionSync", response == null ? "Null response from server" : "Server error: " + lastError);
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
