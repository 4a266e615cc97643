/*
 * Changes an order's status on the server in a background AsyncTask and mirrors the change in the
 * local OrderStore. The caller passes the order token and the new status to execute. The worker
 * step posts them with SMS and email notification flags. Only when the server returns code 0 and a
 * data entry whose result is true does it update the local status and report true. The boolean
 * outcome reaches the callback on the main thread.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.storage.OrderStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetOrderStatusTask extends AsyncTask<String, Void, Boolean> {

    private static final String orderStatusEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/setorderstatus";

    private Context context;
    private SetOrderStatusCallback callback;
    private SettingsStore prefs;
    /**
     * These are the caller's requests; sendSms is further gated by the plan code and SMS settings
     * before it is sent.
     */
    private boolean sendSms;
    private boolean sendEmail;

    public SetOrderStatusTask(Context context, boolean sendSms, boolean sendEmail, SetOrderStatusCallback callback) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        this.callback = callback;
        this.sendSms = sendSms;
        this.sendEmail = sendEmail;
    }

    /**
     * Returns false without a request when the force-upgrade preference is set or no auth token
     * exists.
     */
    private boolean postOrderStatus(String orderToken, String orderStatus) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("SetOrderStatus", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("ordertoken", orderToken);
                params.put("orderstatus", orderStatus);

                boolean smsEnabled = AppUtils.isSmsEnabled(context);
                // sendsms is "1" only when the plan code equals 9002, SMS is enabled, and the
                // caller asked for SMS. For example, plan 9002 with SMS enabled but sendSms false
                // still sends "0".
                if (AppUtils.getPlanCode(context) == 9002 && smsEnabled && sendSms) {
                    params.put("sendsms", "1");
                } else {
                    params.put("sendsms", "0");
                }

                // sendemail depends on the caller's flag alone.
                if (sendEmail) {
                    params.put("sendemail", "1");
                } else {
                    params.put("sendemail", "0");
                }

                JSONArray response = httpClient.post(orderStatusEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int lastError = objHead.getInt("last_error");
                    if (lastError == 0) {
                        if(AppUtils.DEBUG) Log.d("SetOrderStatus", "order status is set");
                        // Element 1 is read without a length check. A success reply that lacks it
                        // throws JSONException, which is caught and gives false.
                        JSONArray arrayData = response.getJSONObject(1).getJSONArray("setorderstatus");
                        if (arrayData.length() > 0) {
                            JSONObject obj = arrayData.getJSONObject(0);
                            boolean result = obj.getBoolean("result");
                            // A false result, like an empty array, leaves the local order
                            // unchanged and falls through to return false.
                            if (result) {
                                 // update the status on local db also
                                OrderStore orderStore = OrderStore.getInstance(context);
                                orderStore.updateStatus(orderToken, orderStatus);
                                return true;
                            }
                        } else {
                            return false;
                        }
                    } else if (lastError == 1001) {
                        Log.e("SetOrderStatus", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("SetOrderStatus", "Server error:" +lastError);
                    }
                } else {
                    Log.e("SetOrderStatus", "null response from server");
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            Log.e("SetOrderStatus", "Invalid token");
        }
        return false;
    }

    protected Boolean updateOrderStatusInBackground(String... values) { // runs on a worker thread
        // execute needs two values: the order token first and the status second. If either is
        // null, the request is skipped and the callback receives false.
        String orderToken = values[0];
        String orderStatus = values[1];

        boolean statusUpdated = false;
        if (orderStatus != null && orderToken != null) {
            statusUpdated = postOrderStatus(orderToken, orderStatus);
        }
        return statusUpdated;
    }

    // the callback will get this result
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);

        if (callback != null) {
            callback.onOrderStatusSet(result);
        }
    }

    protected Boolean doInBackground(String... values) {
        return updateOrderStatusInBackground(values);
    }

    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    public interface SetOrderStatusCallback {
        public void onOrderStatusSet(boolean result);
    }
}
