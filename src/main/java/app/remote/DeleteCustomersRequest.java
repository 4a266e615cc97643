/*
 * Sends a JSON description of customers to be deleted to the server. deleteCustomers makes no
 * local change and returns true only when the server answers with code 0. It returns false without
 * a request when the force-upgrade preference is set or no auth token exists. It also returns
 * false on a null reply or any non-zero code.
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

public class DeleteCustomersRequest {

    private static final String deleteCustomersEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/deletecustomers";

    private Context context;
    private SettingsStore prefs;

    public DeleteCustomersRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * jsonCustomers is sent as its toString text under customerdetails, and nothing else is built
     * from it.
     */
    public boolean deleteCustomers(JSONObject jsonCustomers) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("DeleteCustomers", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("customerdetails", jsonCustomers.toString());

                JSONArray response = httpClient.post(deleteCustomersEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int lastError = objHead.getInt("last_error");
                    if (lastError == 0) {
                        if(AppUtils.DEBUG) Log.d("DeleteCustomers", "customer details are deleted from server");
                        return true;
                    } else if (lastError == 1001) {
                        Log.e("DeleteCustomers", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("DeleteCustomers", "Server error:" +lastError);
                    }
                } else {
                    Log.e("DeleteCustomers", "null response from server");
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            Log.e("DeleteCustomers", "Invalid token");
        }
        return false;
    }
}
