/*
 * Sends a purchase's product id, purchase token, time, state and auto-renew flag to the
 * add-purchase endpoint under the current auth token, and reports whether the server accepted it.
 * Nothing is sent while the upgrade-needed flag is set or when no token exists. The outcome comes
 * from last_error in the first element of the reply array.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import app.invoice.PurchaseInfo;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPurchaseRequest {

    private static final String addPurchaseUrl = ServerConfig.getInstance().getApiUrl() +
            "/addpurchase";

    private Context context;
    private SettingsStore prefs;

    public AddPurchaseRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * Waits on the caller's thread for the HTTP reply and returns true only for last_error 0.
     * Status 1001 also runs the app's auth-failure handling. Any other status, a null reply or a
     * JSON error returns false without retrying.
     */
    public boolean addPurchase(PurchaseInfo purchase) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("AddPurchase", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("productId", purchase.getProductId());
                params.put("purchasetoken", purchase.getPurchaseToken());
                params.put("purchaseTime", purchase.getPurchaseTime());
                // Non-string fields are flattened to strings for the form: a state of 1 is sent as
                // "1", and auto-renewing is sent as "1" or "0" rather than "true" or "false".
                params.put("purchaseState", String.valueOf(purchase.getPurchaseState()));
                params.put("autoRenewing", purchase.isAutoRenewing() ? "1" : "0");

                JSONArray jsonArr = httpClient.post(addPurchaseUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        if (AppUtils.DEBUG) Log.d("AddPurchase",
                                "purchase is synced");
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("AddPurchase", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("AddPurchase", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("AddPurchase", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("AddPurchase", errorMsg);
        }

        return false;
    }
}
