/*
 * Posts a product list, as one serialized JSON object, to the add-products endpoint along with the
 * auth token, and reports whether the server accepted it. The call is refused while the
 * upgrade-needed flag is set or when no token is available. The status is read from last_error in
 * the first element of the reply array.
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

public class AddProductsRequest {

    private static final String addProductsUrl = ServerConfig.getInstance().getApiUrl() +
            "/addproducts";

    private Context context;
    private SettingsStore prefs;

    public AddProductsRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * Waits on the caller's thread for the reply and returns true only for last_error 0. Status
     * 1001 also runs the app's auth-failure handling. Any other status, a null reply, an empty
     * reply array or a missing last_error gives false.
     */
    public boolean addProducts(JSONObject products) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("AddProducts", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // The whole object travels as a single string parameter, so its structure is
                // whatever the caller built; nothing in this method inspects it.
                params.put("productlist", products.toString());

                JSONArray jsonArr = httpClient.post(addProductsUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        if (AppUtils.DEBUG) Log.d("AddProducts",
                                "product are synced");
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("AddProducts", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("AddProducts", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("AddProducts", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("AddProducts", errorMsg);
        }

        return false;
    }
}
