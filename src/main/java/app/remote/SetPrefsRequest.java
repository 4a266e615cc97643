/*
 * Uploads a JSON object of preferences to the server. setPrefs is synchronous, changes nothing
 * locally, and returns true only when the server answers with code 0. The force-upgrade flag or a
 * missing auth token stops it before any request.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPrefsRequest {

    /**
     * Fixed at class initialization from the ServerConfig base URL.
     */
    private static final String setPrefsEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/setprefsv2";

    private Context context;
    private SettingsStore prefs;

    public SetPrefsRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    public boolean setPrefs(JSONObject jsonPrefs) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("SetPrefs", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // The object is sent as its toString text under the prefs key.
                params.put("prefs", jsonPrefs.toString());

                JSONArray response = httpClient.post(setPrefsEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int lastError = objHead.getInt("last_error");
                    if (lastError == 0) {
                        if(AppUtils.DEBUG) Log.d("SetPrefs", "preferences are synced");
                        return true;
                    } else if (lastError == 1001) {
                        Log.e("SetPrefs", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("SetPrefs", "Server error:" +lastError);
                    }
                } else {
                    Log.e("SetPrefs", "null response from server");
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            Log.e("SetPrefs", "Invalid token");
        }
        return false;
    }
}
