/*
 * Publishes a product list to the server in the background and reports back on the main thread.
 * The constructor keeps the list. doInBackground posts it with the auth token to the
 * publish-products endpoint and reads last_error from the reply's first element. onPostExecute
 * then passes the boolean outcome, together with the same list object, to the listener.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishProductsTask extends AsyncTask<Void, Void, Boolean> {

    public interface PublishProductsListener {
        void onPublishResult(boolean success, JSONObject productList);
    }

    private static final String publishUrl = ServerConfig.getInstance().getApiUrl() + "/publishproducts";

    private Context context;
    private PublishProductsListener listener;
    private SettingsStore prefs;
    private JSONObject productList;

    public PublishProductsTask(Context context, PublishProductsListener listener, JSONObject productList) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        this.productList = productList;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("PublishProduct", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> productParams = new HashMap<>();
                productParams.put("token", token);
                productParams.put("productlist", productList.toString());
                JSONArray jsonArr = httpClient.post(publishUrl, productParams);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);
                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        return true;
                    } else if(error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("PublishProduct", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = error == 1006 ? "Invalid Args" : "unknown error code is returned";
                        Log.e("PublishProduct", errorMsg);
                    }
                } else {
                    errorMsg = "null response from server";
                    Log.e("PublishProduct", errorMsg);
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("PublishProduct", errorMsg);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(listener != null) {
            // The listener gets back the list it was given, whether or not the publish succeeded.
            listener.onPublishResult(result, productList);
        }
    }
}
