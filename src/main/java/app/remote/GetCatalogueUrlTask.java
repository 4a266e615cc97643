/*
 * Background task that asks the getcatalogueurl endpoint for the catalogue address of the stored
 * profile token, saves the returned alias and token in preferences, and hands the URL to a
 * callback on the main thread. doInBackground delegates to fetchCatalogueUrl, which fills the
 * catalogueUrl field. onPostExecute delegates to deliverResult, which reads that field, so any
 * failure reaches the callback as null.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCatalogueUrlTask extends AsyncTask<Void, Void, Void> {
    private static final String catalogueUrlEndpoint = ServerConfig.getInstance().getApiUrl() + "/getcatalogueurl";
    private SettingsStore prefs;
    private Context context;
    private CatalogueUrlCallback callback;
    /**
     * When true, the request also carries reset=1.
     */
    private boolean reset = false;
    /**
     * Written on the worker thread by fetchCatalogueUrl and read afterwards by deliverResult;
     * stays null on any failure.
     */
    private String catalogueUrl = null;

    public interface CatalogueUrlCallback {
        void onCatalogueUrl(String catalogueUrl);
    }

    public GetCatalogueUrlTask(Context context, CatalogueUrlCallback callback) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
        this.callback = callback;
    }

    /**
     * Returns null in every case; the result travels through catalogueUrl and the two catalogue
     * preferences instead. It needs the upgrade flag unset and an auth token, and the profile
     * token falls back to an empty string when none is stored.
     */
    protected Void fetchCatalogueUrl(Void... params) {
        String errorMessage = "No Error";
        if(prefs.getBoolean(context.getString(R.string.pref_upgrade_app_code), false)) {
            Log.e("GetCatalogueURL", "App needs to be upgraded");
            return null;
        }
        String token = AppUtils.getAuthToken(context);
        if(token != null) {
            String profiletoken = prefs.getString(context.getString(R.string.pref_profiletoken_code), "");
            JsonHttpClient jsonHttpClient = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> postMap = new HashMap<>();
                postMap.put("token", token);
                postMap.put("profiletoken", profiletoken);
                if(reset) {
                    postMap.put("reset", "1");
                }

                JSONArray jsonArray = jsonHttpClient.post(catalogueUrlEndpoint, postMap);
                if(jsonArray != null) {
                    int last_error = jsonArray.getJSONObject(0).getInt("last_error");

                    if(last_error == 0) {
                        jsonArray = jsonArray.getJSONObject(1).getJSONArray("getcatalogueurl");
                        // Only the first entry of the list is read.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String URI = jsonObject.getString("URI");
                        String alias = jsonObject.isNull("alias") ? null : jsonObject.getString("alias");
                        String token1 = jsonObject.isNull("token") ? null : jsonObject.getString("token");
                        if(URI != null) {
                            // Debug builds point the local server address at the public host
                            catalogueUrl = AppUtils.DEBUG ? URI.replace("192.168.1.6", "www.vendor-site.example") : URI;
                        }
                        // Both values are written on every successful response, even when the
                        // server sends null for them.
                        prefs.putString(context.getString(R.string.pref_catalogue_alias), alias);
                        prefs.putString(context.getString(R.string.pref_catalogue_token), token1);
                    } else if(last_error == 1001) {
                        errorMessage = "Authentication failure";
                        Log.e("GetCatalogueURL", errorMessage);
                        AppUtils.handleAuthFailure(context);
                    } else {
                        errorMessage = "Server error: " + last_error;
                        Log.e("GetCatalogueURL", errorMessage);
                    }
                } else {
                    errorMessage = "Null response from server";
                    Log.e("GetCatalogueURL", errorMessage);
                }
            } catch (Exception e) {
                if(AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            errorMessage = "Invalid token";
            Log.e("GetCatalogueURL", errorMessage);
        }
        return null;
    }

    /**
     * Runs on the main thread after the background work and passes catalogueUrl to the callback,
     * null when the request failed or was skipped.
     */
    protected void deliverResult(Void result) {
        super.onPostExecute(result);
        if(callback != null) callback.onCatalogueUrl(catalogueUrl);
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return this.fetchCatalogueUrl(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        this.deliverResult(result);
    }
}
