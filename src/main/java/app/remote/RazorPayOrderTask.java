/*
 * Requests a Razorpay subscription order from the server for an OrderRequest and hands the
 * resulting order details to a listener. doInBackground posts the unique code, product id,
 * currency and promo code. On a zero last_error it builds an OrderResponse from the
 * orderrazorpaysubscription object in the reply's second element. The status code is kept in a
 * field so that onPostExecute can pass it to the listener along with the order on the main thread.
 * Unlike the other requests in this package, no auth token is sent.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.invoice.OrderRequest;
import app.invoice.OrderResponse;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RazorPayOrderTask extends AsyncTask<OrderRequest, Void, OrderResponse> {

    public interface RazorPayOrderListener {
        void onOrderResult(int errorCode, OrderResponse order);
    }

    /**
     * File.separator is "/" on Android, so this joins the API URL and the endpoint name with a
     * slash.
     */
    private static final String orderUrl = ServerConfig.getInstance().getApiUrl() +
            File.separator + "orderrazorpaysubscription";
    private Context context;
    private RazorPayOrderListener listener;
    private SettingsStore prefs;
    /**
     * Written on the worker thread and read in onPostExecute. It keeps its default 0 when no
     * status was read (upgrade needed, null reply or early exception). So 0 with a null order
     * means no order was obtained, either before a status arrived or while parsing data after a 0
     * status.
     */
    private int errorCode;

    public RazorPayOrderTask(Context context, RazorPayOrderListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = SettingsStore.getInstance(context);
    }

    @Override
    protected OrderResponse doInBackground(OrderRequest... params) {
        OrderResponse orderResponse = null;
        // Only the first OrderRequest passed to execute is used.
        OrderRequest orderRequest = params[0];
        String errorMsg;

        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("OrderRazorPay", errorMsg);
            return null;
        }

        JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
        try {
            Map<String, String> orderParams = new HashMap<>();
            orderParams.put("uniquecode", String.valueOf(orderRequest.getUniqueCode()));
            orderParams.put("productid", orderRequest.getProductId());
            orderParams.put("currency", orderRequest.getCurrency());
            orderParams.put("promocode", orderRequest.getPromoCode());
            JSONArray jsonArr = httpClient.post(orderUrl, orderParams);
            if (jsonArr != null) {
                JSONObject result = jsonArr.getJSONObject(0);

                errorCode = result.getInt("last_error");
                if (errorCode == 0) {
                    // success
                    if (AppUtils.DEBUG) Log.d("OrderRazorPay", "razorpay order generated successfully");

                    JSONObject data = jsonArr.getJSONObject(1);
                    JSONObject order = data.getJSONObject("orderrazorpaysubscription");
                    double amount = order.getDouble("amount");
                    String apiKey = order.getString("apikey");
                    String currency = order.getString("currency");
                    // Email and telephone may be JSON null and are then kept as Java null. The
                    // other fields are required; a missing one throws, is caught below, and leaves
                    // the order null.
                    String email = order.isNull("email") ? null : order.getString("email");
                    String name = order.getString("name");
                    String orderId = order.getString("orderid");
                    String telephone = order.isNull("telephone") ? null : order.getString("telephone");
                    String uniqueCode = order.getString("uniquecode");

                    // The product id is taken from the request, not from the reply.
                    orderResponse = new OrderResponse(amount, apiKey, currency, email, name, orderId,
                            telephone, orderRequest.getProductId(), uniqueCode);

                } else if (errorCode == 1001) {
                    errorMsg = "Authentication failure";
                    Log.e("OrderRazorPay", errorMsg);
                    AppUtils.onAuthFailure(context);
                } else {
                    errorMsg = "Error from server: " + errorCode;
                    Log.e("OrderRazorPay", errorMsg);
                }

            } else {
                errorMsg = "Null response from server";
                Log.e("OrderRazorPay", errorMsg);
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }

        return orderResponse;
    }

    @Override
    protected void onPostExecute(OrderResponse orderResponse) {
        super.onPostExecute(orderResponse);
        if (listener != null) {
            listener.onOrderResult(errorCode, orderResponse);
        }
    }
}
