/*
 * Saves payment methods on the server in a background AsyncTask and reports the result to a
 * callback as 1 or 0. The worker step posts the payment-methods string with the auth token and
 * records the server code in a field. The main-thread step reads that field to show the
 * invalid-VPA message for code 1006, then notifies the callback. Only code 0 counts as success,
 * and nothing is stored locally.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetPaymentMethodsTask extends AsyncTask<String, Void, Boolean> {

    private static final String paymentMethodsEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/setpaymentmethods";

    /**
     * -1 marks that no server code was read, so it can match neither 0 nor 1006. It is written on
     * the worker thread and read in onPostExecute.
     */
    private int resultCode = -1;
    private Context context;
    private SetPaymentMethodsCallback callback;
    private SettingsStore prefs;

    public SetPaymentMethodsTask(Context context, SetPaymentMethodsCallback callback) {
        this.callback = callback;
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    protected Boolean savePaymentMethodsInBackground(String... values) { // runs on a worker thread
        // Only the first execute argument is used, and it is sent unchanged under paymentmethods.
        String paymentMethods = values[0];

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("SetPaymentMethods", "App needs to be upgraded");
            return Boolean.FALSE;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("paymentmethods", paymentMethods);

                JSONArray response = httpClient.post(paymentMethodsEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    resultCode = objHead.getInt("last_error");
                    if (resultCode == 0) {
                        // payment method is updated
                        if (AppUtils.DEBUG) Log.d("SetPaymentMethods", "Payment method is updated on server");
                        return Boolean.TRUE;
                    } else if (resultCode == 1001) {
                        Log.e("SetPaymentMethods", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else if (resultCode == 1006) {
                        if (AppUtils.DEBUG) Log.d("SetPaymentMethods", "VPA doesn't seem to be valid");
                    } else {
                        Log.e("SetPaymentMethods", "Server error: " + resultCode);
                    }

                } else {
                    Log.e("SetPaymentMethods", "Null response from server");
                }

            } catch (Exception e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            Log.e("SetPaymentMethods", "Invalid token");
        }
        return Boolean.FALSE;
    }

    /**
     * Runs on the main thread through onPostExecute. result is never null, because the worker step
     * returns only TRUE or FALSE.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);

        if (resultCode == 1006) {
            Toast.makeText(context, context.getString(R.string.err_invalid_vpa), Toast.LENGTH_SHORT).show();
        }

        // The callback receives 1 for a true result and 0 otherwise, including after a 1006 code.
        if (result) {
            if (callback != null) {
                callback.onPaymentMethodsUpdated(1);
            }
        } else {
            if (callback != null) {
                callback.onPaymentMethodsUpdated(0);
            }
        }

    }

    protected Boolean doInBackground(String... values) {
        return savePaymentMethodsInBackground(values);
    }

    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    public interface SetPaymentMethodsCallback {
        public void onPaymentMethodsUpdated(int result); // 1 on success, 0 on failure
    }

}
