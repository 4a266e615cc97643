/*
 * Sends the Razorpay payment result (order id, payment id and signature) to the server for
 * verification in the background and reports the verdict on the main thread. doInBackground stores
 * the server's last_error and its optional message in fields. It returns whether the
 * handlerazorpayresponse status equals "Success". onPostExecute passes all three values to the
 * listener. No auth token is sent, and nothing is sent while the upgrade-needed flag is set.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.razorpay.PaymentData;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RazorPayResponseTask extends AsyncTask<PaymentData, Void, Boolean> {

    public interface RazorPayResponseListener {
        void onVerifyResult(int errorCode, boolean success, String message);
    }

    private static final String responseUrl = ServerConfig.getInstance().getApiUrl() +
            File.separator + "handlerazorpayresponse";

    private Context context;
    private RazorPayResponseListener listener;
    private SettingsStore prefs;
    /**
     * Both fields are set on the worker thread and read in onPostExecute. errorCode stays 0 and
     * message stays null when no reply was parsed.
     */
    private int errorCode;
    private String message;

    public RazorPayResponseTask(Context context, RazorPayResponseListener listener) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(PaymentData... paymentData) {
        // Starts false, so every failure path, including a caught exception, returns false.
        Boolean success = false;
        // Only the first PaymentData passed to execute is used.
        PaymentData paymentResponse = paymentData[0];
        String errorMsg;

        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("RazorPayResponse", errorMsg);
            return false;
        }

        JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
        try {
            Map<String, String> responseParams = new HashMap<>();
            responseParams.put("razorpay_order_id", paymentResponse.getOrderId());
            responseParams.put("razorpay_payment_id", paymentResponse.getPaymentId());
            responseParams.put("razorpay_signature", paymentResponse.getSignature());
            JSONArray jsonArr = httpClient.post(responseUrl, responseParams);
            if (jsonArr != null) {
                JSONObject result = jsonArr.getJSONObject(0);

                errorCode = result.getInt("last_error");
                if (errorCode == 0) {
                    // success
                    if (AppUtils.DEBUG) Log.d("RazorPayResponse", "razorpay order generated successfully");

                    JSONObject data = jsonArr.getJSONObject(1);
                    JSONObject response = data.getJSONObject("handlerazorpayresponse");
                    String responseMsg = response.getString("status");
                    // A JSON null message becomes Java null.
                    message = response.isNull("message") ? null : response.getString("message");

                    // The comparison is exact and case-sensitive: a status of "success" or
                    // "Failed" both give false, while errorCode is still 0 and the message is
                    // still passed on.
                    success = responseMsg.equals("Success");
                } else if (errorCode == 1001) {
                    errorMsg = "Authentication failure";
                    Log.e("RazorPayResponse", errorMsg);
                    AppUtils.onAuthFailure(context);
                } else {
                    errorMsg = "Error from server: " + errorCode;
                    Log.e("RazorPayResponse", errorMsg);
                }

            } else {
                errorMsg = "Null response from server";
                Log.e("RazorPayResponse", errorMsg);
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (listener != null) {
            listener.onVerifyResult(errorCode, success, message);
        }
    }
}
