/*
 * Sets a store alias on the server in a background AsyncTask and reports the outcome to a callback
 * on the main thread. The worker step needs both the auth token and a catalogue token from
 * preferences, and sends them with the alias. On code 0 it stores the alias locally before
 * returning true. The server code is kept in a field so that the main-thread step can pass it to
 * the callback together with the result.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetAliasTask extends AsyncTask<String, Void, Boolean> {

    private static final String aliasEndpoint =
            ServerConfig.getInstance().getApiUrl() + File.separator + "setalias";

    private SetAliasCallback callback;
    /**
     * Written on the worker thread and read in onPostExecute. It keeps its default of 0 whenever
     * no reply header was read, e.g. after the force-upgrade check, a missing token or a null
     * reply.
     */
    private int lastError;
    private Context context;
    private SettingsStore prefs;

    public SetAliasTask(Context context, SetAliasCallback callback) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        this.callback = callback;
    }

    protected Boolean setAliasInBackground(String... values) { // runs on a worker thread
        // Only the first execute argument is used, so execute must be given at least one value.
        String alias = values[0];

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("SetAlias", "App needs to be upgraded");
            return Boolean.FALSE;
        }

        String token = AppUtils.getAuthToken(context);

        // The catalogue token comes from preferences and, like the auth token, must be present or
        // nothing is sent.
        String cataloguetoken = prefs.getString(context.getString(R.string.prefs_catalogue_token), null);

        if (token == null ||  cataloguetoken == null) {
            Log.e("SetAlias", "Invalid token");
            return Boolean.FALSE;
        }

        JsonHttpClient httpClient = JsonHttpClient.getInstance(context);

        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("cataloguetoken", cataloguetoken);
            params.put("alias", alias);

            JSONArray response = httpClient.post(aliasEndpoint, params);

            if (response != null) {
                JSONObject objHead = response.getJSONObject(0);
                lastError = objHead.getInt("last_error");

                if (lastError == 0) {
                    if(AppUtils.DEBUG) Log.d("SetAlias", "Alias is set successfully");
                    // The alias is saved locally only after the server accepts it.
                    prefs.putString(context.getString(R.string.prefs_store_alias_value), alias);
                    return Boolean.TRUE;
                } else if (lastError == 1001) {
                    Log.e("SetAlias", "Authentication failure");
                    AppUtils.handleAuthFailure(context);
                } else {
                    Log.e("SetAlias", "Error from server: " + lastError);
                }

            } else {
                Log.e("SetAlias", "Null response from server");
            }

        } catch (Exception e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    // the callback will get this result
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onAliasSet(lastError, result);
        }
    }

    protected Boolean doInBackground(String... values) {
        return setAliasInBackground(values);
    }

    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    public interface SetAliasCallback {
        public void onAliasSet(int lastError, boolean tokenStored);
    }
}
