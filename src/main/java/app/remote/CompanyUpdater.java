/*
 * Sends a company name to the server's updatecompany endpoint from an AsyncTask background thread
 * and reports to a CompanyUpdateListener on the UI thread. doInBackground stores the name and the
 * token from its two parameters in fields, and updateCompany posts them. deliverResult hands the
 * result back together with those same two values. Here the access token comes from the caller,
 * not from AppUtils.getToken.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class CompanyUpdater extends AsyncTask<String, Void, Boolean> {
    public interface CompanyUpdateListener {
        void onCompanyUpdated(boolean success, String name, String token);
    }

    /**
     * Written in doInBackground before the request and read again in deliverResult, so the
     * listener gets the values this task ran with.
     */
    private String token, companyName;
    private static final String updateCompanyPath = ServerConfig.getInstance().getApiUrl() + "/updatecompany";
    private SettingsStore settingsStore;
    private Context context;
    private CompanyUpdateListener listener;

    public CompanyUpdater(Context context, CompanyUpdateListener listener) {
        this.settingsStore = SettingsStore.getInstance(context);
        this.context = context;
        this.listener = listener;
    }

    private boolean updateCompany() {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("UpdateCompany", "App needs to be upgraded");
            return false;
        }
        // A null token from the caller skips the request and logs "Invalid token". The company
        // name is not checked.
        if (this.token != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", this.token);
                parameters.put("name", this.companyName);
                JSONArray jsonResponse = jsonClient.request(updateCompanyPath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    int status = jsonResponse.getJSONObject(0).getInt("last_error");
                    // Only last_error 0 counts as success. Code 1006 and unknown codes differ only
                    // in the text that is logged.
                    if (status == 0)
                        return true;
                    else if (status == 1001) {
                        Log.e("UpdateCompany", "Authentication failure");
                        AppUtils.logout(context);
                        return false;
                    } else if (status == 1006) {
                        errorMessage = "Invalid Arguments";
                    } else
                        errorMessage = "unknown error code is returned";
                } else
                    errorMessage = "null response from server";
                Log.e("UpdateCompany", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        } else
            Log.e("UpdateCompany", "Invalid token");
        return false;
    }

    /**
     * params must hold the name at index 0 and the token at index 1. Fewer elements throw
     * ArrayIndexOutOfBoundsException on the background thread.
     */
    protected Boolean doInBackground(String... params) {
        this.companyName = params[0];
        this.token = params[1];
        return updateCompany();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        deliverResult(aBoolean);
    }

    private void deliverResult(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (listener != null)
            listener.onCompanyUpdated(aBoolean, companyName, token);
    }
}
