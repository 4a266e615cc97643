/*
 * Asks the server to link an order to an invoice by posting both tokens, plus the auth token, to
 * the link-to-invoice endpoint, and returns whether that succeeded. Nothing is sent while the
 * upgrade-needed flag is set or when no auth token exists.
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

public class LinkToInvoiceRequest {

    /**
     * Resolved once, at class initialization, from the server config.
     */
    private static final String linkUrl = ServerConfig.getInstance().getApiUrl() + "/linktoinvoice";

    private Context context;
    private SettingsStore prefs;

    public LinkToInvoiceRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * The invoice token goes out under the parameter name billtoken. The method runs on the
     * caller's thread and returns true only when last_error is 0. It runs the app's auth-failure
     * handling on 1001 and returns false for any other status, a null reply or malformed JSON.
     */
    public boolean linkToInvoice(String orderToken, String invoiceToken) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("OrderLinkToInvoice", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("ordertoken", orderToken);
                params.put("billtoken", invoiceToken);

                JSONArray jsonArr = httpClient.post(linkUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        if (AppUtils.DEBUG) Log.d("OrderLinkToInvoice",
                                "invoice is linked to order");
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("OrderLinkToInvoice", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("OrderLinkToInvoice", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("OrderLinkToInvoice", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("OrderLinkToInvoice", errorMsg);
        }

        return false;
    }
}
