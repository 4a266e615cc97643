/*
 * Background task that exchanges a company public token for that company's name, public token,
 * encryption key and token from the getcompanytoken endpoint, stores them through
 * CompanyStore.updateCompanyTokens, and reports them to a callback. The request is authenticated
 * with the admin company's token. execute must be given the public token as its first argument.
 * runInBackground copies it into companyPubToken before the request, and fetchCompanyToken
 * overwrites the result fields only when the server returns an entry.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.billsapp.R;

import app.account.CompanyStore;
import app.invoice.Company;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;

public class GetCompanyTokenTask extends AsyncTask<String, Void, Boolean> {
    private static final String companyTokenEndpoint = ServerConfig.getInstance().getApiUrl() + "/getcompanytoken";
    private SettingsStore prefs;
    private Context context;
    private CompanyTokenCallback callback;
    private String companyName;
    private String companyPubToken;
    /**
     * Null until a successful response with an entry fills it.
     */
    private String encKey;
    private String companyToken;

    public interface CompanyTokenCallback {
        void onCompanyTokenReceived(boolean success, String name, String pubToken, String encKey, String newToken);
    }

    public GetCompanyTokenTask(Context context, CompanyTokenCallback callback) {
        this.prefs = SettingsStore.getInstance(context);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true for error code 0, even when the response holds no list or an empty one, in
     * which case nothing is updated. Returns false for other codes, a null response, a missing
     * admin token, the upgrade flag, or any exception.
     */
    private boolean fetchCompanyToken(String pubToken) {
        String errorMessage = "No Error";
        boolean success = false;
        if(prefs.getBoolean(context.getString(R.string.pref_upgrade_app_code), false)) {
            Log.e("GetCompanyToken", errorMessage = "App needs to be upgraded");
            return success;
        }

        CompanyStore companyStore = CompanyStore.getInstance(context);
        Company adminCompany = companyStore.getAdminCompany();
        String token = null;
        if(adminCompany != null) {
            token = adminCompany.getToken();
        }

        if(token != null) {
            JsonHttpClient jsonHttpClient = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> postMap = new HashMap<>();
                postMap.put("token", token);
                postMap.put("pubtoken", pubToken);

                JSONArray jsonArray = jsonHttpClient.post(companyTokenEndpoint, postMap);
                if(jsonArray != null) {
                    int last_error = jsonArray.getJSONObject(0).getInt("last_error");

                    switch (last_error) {
                        case 0:
                            if(jsonArray.length() > 1) {
                                jsonArray = jsonArray.getJSONObject(1).getJSONArray("getcompanytoken");
                                // Only the first entry is used.
                                if(jsonArray.length() > 0) {
                                    companyName = jsonArray.getJSONObject(0).getString("name");
                                    companyPubToken = jsonArray.getJSONObject(0).getString("pubtoken");
                                    encKey = jsonArray.getJSONObject(0).getString("enckey");
                                    companyToken = jsonArray.getJSONObject(0).getString("token");
                                    // countrycode may be JSON null and is then passed on as null.
                                    // name, pubtoken, enckey, token and uniquecode are required,
                                    // and a missing one throws into the catch below, leaving
                                    // success false while fields read before it are already set.
                                    String isoCode = jsonArray.getJSONObject(0).isNull("countrycode") ? null : jsonArray.getJSONObject(0).getString("countrycode");
                                    // uniquecode is read as a long and passed as the serverTime
                                    // argument.
                                    long serverTime = jsonArray.getJSONObject(0).getLong("uniquecode");
                                    companyStore.updateCompanyTokens(companyToken, companyPubToken, encKey, companyName, isoCode, serverTime);
                                }
                            }
                            success = true;
                            break;
                        case 1001:
                            errorMessage = "Authentication failure";
                            Log.e("GetCompanyToken", errorMessage);
                            AppUtils.handleAuthFailure(context);
                            // Returns directly because the failure is already logged here; the
                            // shared log line below would repeat it.
                            return success;
                        case 1006:
                            errorMessage = "Invalid Arguments";
                            break;
                        default:
                            errorMessage = "unknown error code is returned";
                            break;
                    }
                } else {
                    errorMessage = "null response from server";
                }
                if(!success) {
                    Log.e("GetCompanyToken", errorMessage);
                }
            } catch (Exception e) {
                if(AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            errorMessage = "Invalid token";
            Log.e("GetCompanyToken", errorMessage);
        }
        return success;
    }

    protected Boolean runInBackground(String... params) {
        // Throws when execute is called with no arguments. Storing the requested pubtoken first
        // means the callback still reports it when the server returns no entry or the call fails.
        this.companyPubToken = params[0];
        return this.fetchCompanyToken(this.companyPubToken);
    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        // encKey, companyToken and companyName reach the callback as null when no entry was
        // received.
        if(callback != null) callback.onCompanyTokenReceived(result, companyName, companyPubToken, encKey, companyToken);
    }

    @Override
    protected Boolean doInBackground(String[] params) {
        return this.runInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.deliverResult(result);
    }
}
