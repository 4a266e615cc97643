/*
 * Sends a JSON description of products to the server's deleteproducts endpoint and returns whether
 * the server reported last_error 0. The whole JSONObject is serialised into a single productlist
 * parameter, so its shape is set entirely by the caller.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class ProductDeleter {

    private static final String deleteProductsPath = ServerConfig.getInstance().getApiUrl() + "/deleteproducts";

    private Context context;

    private SettingsStore settingsStore;

    public ProductDeleter(Context context) {
        this.context = context;
        settingsStore = SettingsStore.getInstance(context);
    }

    public boolean deleteProducts(JSONObject list) {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("DeleteProducts", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getToken(context);
        if (token != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> parameters = new HashMap<>();

                parameters.put("token", token);
                // A null list throws NullPointerException here, and the catch below does not take
                // it.
                parameters.put("productlist", list.toString());
                JSONArray jsonResponse = jsonClient.request(deleteProductsPath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    // Failing codes are logged with their value; for example, code 1006 logs
                    // "Server error:1006".
                    int status = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (status == 0) {
                        if (AppUtils.debug)
                            Log.d("DeleteProducts", "product are deleted on server");
                        return true;
                    } else if (status == 1001) {
                        Log.e("DeleteProducts", "Authentication failure");
                        AppUtils.logout(context);
                        return false;
                    } else
                        errorMessage = "Server error:" + status;
                } else
                    errorMessage = "null response from server";
                Log.e("DeleteProducts", errorMessage);
            } catch (JSONException ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        } else
            Log.e("DeleteProducts", "Invalid token");
        return false;
    }

}
