/*
 * Posts a bill's payment fields to the server's updatepayment endpoint and returns whether the
 * server accepted them. updatePayment runs synchronously on the caller's thread. It takes the bill
 * token, paid date, payments, status and due date from the caller as strings and adds the stored
 * access token. It returns true only for last_error 0, and error 1001 logs the user out.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class PaymentUpdater {
    private Context context;
    private SettingsStore settingsStore;
    private static final String updatePaymentPath = ServerConfig.getInstance().getApiUrl() + "/updatepayment";

    public PaymentUpdater(Context context) {
        this.context = context;
        settingsStore = SettingsStore.getInstance(this.context);
    }

    /**
     * Every argument goes into the request exactly as given, with no null or format checks. The
     * parameter named token is the bill token; the access token comes from AppUtils.getToken.
     */
    public boolean updatePayment(String token, String paidDate, String payment, String status, String dueDate) {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("UpdatePayment", "App needs to be upgraded");
            return false;
        }
        String lastToken = AppUtils.getToken(context);
        if (lastToken != null) {
            try {
                JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", lastToken);
                parameters.put("billtoken", token);
                parameters.put("paiddate", paidDate);
                parameters.put("payments", payment);
                parameters.put("status", status);
                parameters.put("duedate", dueDate);
                JSONArray jsonResponse = jsonClient.request(updatePaymentPath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    // Any code other than 0 and 1001 logs one generic message, without the code
                    // itself.
                    int error = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (error == 0) {
                        if (AppUtils.debug)
                            Log.i("UpdatePayment", "Payment is updated in payable database.");
                        return true;
                    } else if (error == 1001) {
                        Log.e("UpdatePayment", "Authentication failure");
                        AppUtils.logout(context);
                        return false;
                    } else
                        errorMessage = "unknown error code is returned";
                } else
                    errorMessage = "null response from server";
                Log.e("UpdatePayment", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        } else
            Log.e("UpdatePayment", "Invalid token");
        return false;
    }

}
