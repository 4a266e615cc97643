/*
 * Deletes an order through the server's deleteorder endpoint from an AsyncTask background thread,
 * then removes it from the local OrderStore once the server confirms. doInBackground passes the
 * order token to deleteOrder. Its boolean goes to onPostExecute and from there to the
 * OrderDeleteListener on the UI thread. The local order is deleted only when the server answers
 * last_error 0 with a first deleteorder entry whose result is true, so any other outcome leaves it
 * in place.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lorverex.billsapp.R;
import app.storage.OrderStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class OrderDeleter extends AsyncTask<String, Void, Boolean> {

    private static final String deleteOrderPath = ServerConfig.getInstance().getApiUrl() + "/deleteorder";
    private OrderDeleteListener listener;
    private Context context;
    private SettingsStore settingsStore;

    public interface OrderDeleteListener {
        void onOrderDeleted(boolean deleted);
    }


    public OrderDeleter(Context context, OrderDeleteListener orderDeleteListener) {
        this.context = context;
        settingsStore = SettingsStore.getInstance(context);
        this.listener = orderDeleteListener;
    }

    private boolean deleteOrder(String token) {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("DeleteOrder", "App needs to be upgraded");
            return false;
        }
        String accessToken = AppUtils.getToken(context);
        if (accessToken != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", accessToken);
                parameters.put("ordertoken", token);
                JSONArray jsonResponse = jsonClient.request(deleteOrderPath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    int status = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (status == 0) {

                        if (AppUtils.debug)
                            Log.e("DeleteOrder", "Order is deleted");
                        // Success also needs a second response element holding a deleteorder
                        // array. A missing element or key throws, and the catch returns false.
                        JSONArray resultSet = jsonResponse.getJSONObject(1).getJSONArray("deleteorder");
                        if (resultSet != null)
                            if (resultSet.length() > 0) {
                                JSONObject resultObject = resultSet.getJSONObject(0);
                                // A result of true deletes the order locally and returns true. A
                                // result of false returns false. An empty array falls through to
                                // the false return after this block.
                                if (resultObject.getBoolean("result"))
                                    OrderStore.getInstance(context).delete(token);
                                else
                                    return false;
                                return true;
                            }
                        return false;
                    } else if (status == 1001) {
                        Log.e("DeleteOrder", "Authentication failure");
                        AppUtils.logout(context);
                        return false;
                    } else
                        errorMessage = "Failed to mark as delete on server";
                } else
                    errorMessage = "Null response from server";
                Log.e("DeleteOrder", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        }
        return false;
    }

    protected Boolean doInBackground(String... params) {
        String token = params[0];
        // A null token skips the request and reports false to the listener.
        if(token != null)
            return deleteOrder(token);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        deliverResult(aBoolean);
    }

    /**
     * Runs on the UI thread through onPostExecute. When no listener was given, the result is
     * dropped.
     */
    private void deliverResult(Boolean deleted) {
        super.onPostExecute(deleted);
        if (listener != null)
            listener.onOrderDeleted(deleted);
    }

}
