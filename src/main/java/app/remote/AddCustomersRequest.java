/*
 * Sends a customer-details JSON object to the server's add-customers endpoint in one call and
 * reports whether the server accepted it. Nothing is sent while the stored upgrade-needed flag is
 * set or when no auth token is available. Otherwise the token and the serialized object go out as
 * form parameters, and the status comes from last_error in the first element of the reply array.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCustomersRequest {

    /**
     * Built once when the class is initialized, so a later change to the server config's API URL
     * is not seen by this field.
     */
    private static final String addCustomersUrl = ServerConfig.getInstance().getApiUrl() +
            "/addcustomers";

    private Context context;
    private SettingsStore prefs;

    public AddCustomersRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * Waits on the caller's thread for the HTTP client's reply and returns true only when
     * last_error is 0. Status 1001 also runs the app's auth-failure handling. Any other status, a
     * null reply, an empty reply array or a missing last_error (a JSONException) returns false.
     */
    public boolean addCustomers(JSONObject customers) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("AddCustomers", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("customerdetails", customers.toString());

                JSONArray jsonArr = httpClient.post(addCustomersUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        if (AppUtils.DEBUG) Log.d("AddCustomers",
                                "customer details are synced");
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("AddCustomers", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("AddCustomers", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("AddCustomers", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("AddCustomers", errorMsg);
        }

        return false;
    }
}
