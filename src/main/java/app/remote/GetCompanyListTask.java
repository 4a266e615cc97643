/*
 * Background task that lists the companies linked to the admin company and saves each one in
 * CompanyStore. It authenticates with the admin company's own token rather than the app auth
 * token. fetchCompanyList runs on the worker thread and records the last company's name and public
 * token in fields. deliverResult then passes those fields and the success flag to the callback on
 * the main thread.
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

public class GetCompanyListTask extends AsyncTask<Void, Void, Boolean> {
    private static final String companyListEndpoint = ServerConfig.getInstance().getApiUrl() + "/getcompanylist";
    private SettingsStore prefs;
    private Context context;
    private CompanyListCallback callback;
    /**
     * Hold the values of the last company in the list; they stay null when the list is empty or
     * the request fails before any entry is read.
     */
    private String companyName;
    private String companyPubToken;

    public interface CompanyListCallback {
        void onCompanyListed(boolean success, String name, String pubToken);
    }

    public GetCompanyListTask(Context context, CompanyListCallback callback) {
        this.prefs = SettingsStore.getInstance(context);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns true for error code 0, even when the response has no list element. Returns false for
     * every other error code, a null response, a missing admin company or token, the upgrade flag,
     * or any exception.
     */
    private boolean fetchCompanyList(Void... params) {
        String errorMessage = "No Error";
        boolean success = false;
        if(prefs.getBoolean(context.getString(R.string.pref_upgrade_app_code), false)) {
            Log.e("GetCompanyList", errorMessage = "App needs to be upgraded");
            return success;
        }

        CompanyStore companyStore = CompanyStore.getInstance(context);
        Company adminCompany = companyStore.getAdminCompany();
        // A missing admin company leaves the token null, which ends the call with Invalid token.
        String token = null;
        if(adminCompany != null) {
            token = adminCompany.getToken();
        }

        if(token != null) {
            JsonHttpClient jsonHttpClient = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> postMap = new HashMap<>();
                postMap.put("token", token);

                JSONArray jsonArray = jsonHttpClient.post(companyListEndpoint, postMap);
                if(jsonArray != null) {
                    int last_error = jsonArray.getJSONObject(0).getInt("last_error");

                    switch (last_error) {
                        case 0:
                            // A success response holding only the error element still counts as
                            // success, with nothing saved.
                            if(jsonArray.length() > 1) {
                                jsonArray = jsonArray.getJSONObject(1).getJSONArray("getcompanylist");
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    companyName = jsonArray.getJSONObject(i).getString("name");
                                    companyPubToken = jsonArray.getJSONObject(i).getString("pubtoken");
                                    String countryCode = AppUtils.getCountryCode(context);
                                    // Each listed company is saved with the admin company's parent
                                    // pubtoken and the device's country code, which is looked up
                                    // again for every entry.
                                    Company account = new Company(companyName, companyPubToken, null, 2, null, null, null, null, null, null, 0, adminCompany.getParentPubtoken(), countryCode, -1L);
                                    companyStore.saveCompanyName(account);
                                }
                            }
                            success = true;
                            break;
                        case 1001:
                            errorMessage = "Authentication failure";
                            Log.e("GetCompanyList", errorMessage);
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
                // One log line covers the error codes and the null response that fall through the
                // switch.
                if(!success) {
                    Log.e("GetCompanyList", errorMessage);
                }
            } catch (Exception e) {
                if(AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            errorMessage = "Invalid token";
            Log.e("GetCompanyList", errorMessage);
        }
        return success;
    }

    protected Boolean runInBackground(Void... params) {
        return this.fetchCompanyList(params);
    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if(callback != null) callback.onCompanyListed(result, companyName, companyPubToken);
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        return this.runInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.deliverResult(result);
    }
}
