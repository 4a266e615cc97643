/*
 * Asks the server, in an AsyncTask, to claim a named demo package, and passes a JSON object to the
 * callback on the main thread. claimDemoPackage starts from a default object with "result" false
 * and an empty "msg". It overwrites these only when last_error is 0, copying the server's status
 * and message. Every handled failure therefore returns the default, so the callback can read both
 * keys without checking the path taken.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.CompanyStore;
import app.invoice.Company;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class DemoPackageClaimTask extends AsyncTask {
    private Context context;
    private SettingsStore prefs;
    private DemoClaimCallback callback;
    private static final String claimUrl = ServerConfig.getInstance().getApiUrl() + "/claimdemopackage";

    public interface DemoClaimCallback {
        void onDemoClaimResult(JSONObject result);
    }

    public DemoPackageClaimTask(Context context, DemoClaimCallback callback) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
        this.callback = callback;
    }

    /**
     * args[0] is the package name; at least one argument is required.
     */
    protected JSONObject claimDemoPackage(String... args) {
        String packageName = args[0];

        // Defaults returned unchanged by every failure path below.
        JSONObject result = new JSONObject();
        try {
            result.put("result", false);
            result.put("msg", "");
        } catch (JSONException e) {
            if (AppUtils.DEBUG)
                e.printStackTrace();
        }
        if (prefs.getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("ClaimDemoPack", "App needs to be upgraded");
            return result;
        }

        Company defaultCompany = CompanyStore.getInstance(context).getAdminCompany();
        String tokenId = defaultCompany != null ? defaultCompany.getToken() : null;
        if (tokenId != null) {
            JsonHttpClient client = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("token", tokenId);
                nameValuePairs.put("packagename", packageName);

                JSONArray response = client.post(claimUrl, nameValuePairs);
                if (response != null) {
                    int server_error = response.getJSONObject(0).getInt("last_error");
                    // A server status of false still arrives as result false, now with the
                    // server's message instead of the empty default.
                    if (server_error == 0) {
                        JSONObject claimdemoJSON = response.getJSONObject(1).getJSONObject("claimdemopackage");
                        result.put("result", claimdemoJSON.getBoolean("status"));
                        result.put("msg", claimdemoJSON.getString("message"));
                        return result;
                    } else if (server_error == 1001) {
                        Log.e("ClaimDemoPack", "Authentication failure");
                        // Authentication failure is passed to the shared handler and returns the
                        // false, empty default.
                        AppUtils.handleAuthFailure(context);
                        return result;
                    } else {
                        Log.e("ClaimDemoPack", "Server error:" + server_error);
                    }
                } else {
                    Log.e("ClaimDemoPack", "null response from server");
                }
            } catch (JSONException e2) {
                if (AppUtils.DEBUG)
                    e2.printStackTrace();
            }
        } else {
            Log.e("ClaimDemoPack", "Invalid token");
        }
        return result;
    }

    protected void deliverClaimResult(JSONObject result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onDemoClaimResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any parameter is not a
        // String.
        return claimDemoPackage(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverClaimResult((JSONObject) result);
    }
}
