/*
 * Reports one store purchase to the server on the calling thread and returns whether the server
 * accepted it, which it does only when last_error is 0.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.invoice.PurchaseInfo;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class PurchaseSyncer {
    private Context context;
    private SettingsStore prefs;
    private static final String purchaseUrl = ServerConfig.getInstance().getApiUrl() + "/addsmsgooglepurchase";

    public PurchaseSyncer(Context context) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
    }

    /**
     * Returns false when the upgrade flag is set or no token is stored, and also on a null
     * response, any nonzero code, or a JSONException.
     */
    public boolean syncPurchase(PurchaseInfo info) {
        if (prefs.getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("AddPurchase", "App needs to be upgraded");
            return false;
        }
        String toke = AppUtils.getToken(context);
        if (toke != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> paras = new HashMap<>();
                paras.put("token", toke);
                paras.put("productId", info.getProductId());
                paras.put("purchasetoken", info.getPurchaseToken());
                paras.put("purchaseTime", info.getPurchaseTime());
                // The state is numeric and is converted with String.valueOf; the other fields are
                // passed as the strings PurchaseInfo returns.
                paras.put("purchaseState", String.valueOf(info.getPurchaseState()));

                JSONArray responses = jsonClient.post(purchaseUrl, paras);
                if (responses != null) {
                    int server_error = responses.getJSONObject(0).getInt("last_error");
                    if (server_error == 0) {
                        if (AppUtils.DEBUG)
                            Log.d("AddPurchase", "purchase is synced");
                        return true;
                    } else if (server_error == 1001) {
                        Log.e("AddPurchase", "Authentication failure");
                        // Code 1001 goes to the shared authentication handler and still ends in
                        // false.
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("AddPurchase", "Server error:" + server_error);
                    }
                } else {
                    Log.e("AddPurchase", "null response from server");
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            Log.e("AddPurchase", "Invalid token");
        }
        return false;
    }
}
