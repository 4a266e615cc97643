package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Brings the server's plan catalogue (getsubscriptions): one row per plan, with the fields the plan
 * screens read (type, productId, title, description, price, price_currency_code,
 * subscriptionPeriod, ismulticompany, discount, DetailedDescription). The callback gets the rows,
 * or null when the call failed. The callback is the screen asking, whose context reaches the server.
 */
public class FetchSubscriptionsTask extends AsyncTask<Void, Void, JSONArray> {

    public interface SubscriptionsCallback {
        void onSubscriptionsLoaded(JSONArray subscriptions);
    }

    private static final String plansUrl = ServerConfig.getInstance().getApiUrl() + File.separator + "getsubscriptions";

    private final SubscriptionsCallback callback;
    private final Context context;

    public FetchSubscriptionsTask(SubscriptionsCallback callback) {
        this.callback = callback;
        context = ((Context) callback).getApplicationContext();
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        JSONArray response = JsonHttpClient.getInstance(context).post(plansUrl, new HashMap<>());
        try {
            int lastError = response != null ? response.getJSONObject(0).getInt("last_error") : -1;
            if (lastError == 0) {
                return response.getJSONObject(1).getJSONArray("getsubscriptions");
            }
            Log.e("FetchSubscriptions", response == null ? "Null response from server" : "Server error: " + lastError);
        } catch (Exception e) {
            Log.e("FetchSubscriptions", "Unreadable response: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray subscriptions) {
        callback.onSubscriptionsLoaded(subscriptions);
    }
}
