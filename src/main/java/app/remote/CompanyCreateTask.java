/*
 * Creates a company on the server in an AsyncTask, showing a spinner that cannot be cancelled
 * until the result reaches the caller's callback. The caller executes the task with the company
 * name as the first argument. doInBackground copies the Object parameters into a String array, and
 * createCompany posts that name with the admin company's token. onPostExecute then dismisses the
 * dialog and reports back. The name, public token and error code are kept in fields: the
 * background step writes them and the main-thread callback reads them.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

import app.account.CompanyStore;
import app.invoice.Company;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class CompanyCreateTask extends AsyncTask {
    private Context context;
    private CompanyCreateCallback callback;
    private SettingsStore prefs;
    private String companyName;
    private String companyPubToken;
    /**
     * Stays -1 on success, on authentication failure, on 1006 and on local failures; only an
     * unrecognised server code is stored here.
     */
    private int errorCode = -1;
    /**
     * Shown in onPreExecute and dismissed in deliverCreateResult; because it is not cancelable, it
     * stays up until the task posts its result.
     */
    private ProgressDialog progressDialog;
    private static final String createUrl = ServerConfig.getInstance().getApiUrl() + "/createcompany";

    public interface CompanyCreateCallback {
        void onCompanyCreated(boolean status, String companyName, String pubtoken, int error_code);
    }

    public CompanyCreateTask(Context context, CompanyCreateCallback callback) {
        prefs = SettingsStore.getInstance(context);
        this.context = context;
        this.callback = callback;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.txt_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * True only when last_error is 0. The upgrade flag, a missing admin company or token, a null
     * response, a nonzero code and any exception all give false.
     */
    private boolean createCompany(String companyNameStr) {
        if (prefs.getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("CreateCompany", "App needs to be upgraded");
            return false;
        }

        Company defaultCompany = CompanyStore.getInstance(context).getAdminCompany();
        // Uses the admin company's token, so with no admin company the call is skipped and logged
        // as an invalid token.
        String tokenId = defaultCompany != null ? defaultCompany.getToken() : null;
        if (tokenId != null) {
            JsonHttpClient client = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("token", tokenId);
                nameValuePairs.put("name", companyNameStr);
                JSONArray response = client.post(createUrl, nameValuePairs);
                if (response != null) {
                    int server_error = response.getJSONObject(0).getInt("last_error");
                    if (server_error != 0) {
                        String errorStr;
                        if (server_error == 1001) {
                            Log.e("CreateCompany", "Authentication failure");
                            AppUtils.handleAuthFailure(context);
                            // Returns before errorCode is touched, so the callback sees -1 for
                            // authentication failure.
                            return false;
                        } else if (server_error == 1006) {
                            errorStr = "Invalid Arguments";
                        } else {
                            errorStr = "unknown error code is returned: " + server_error;
                            // For example, a server code of 1005 is logged and handed to the
                            // callback as error_code 1005, with status false.
                            errorCode = server_error;
                        }
                        Log.e("CreateCompany", errorStr);
                    } else {
                        // Success does not depend on the payload: with no rows, companyName keeps
                        // the requested name and companyPubToken stays null.
                        if (response.length() > 1) {
                            JSONArray createCompanyRows = response.getJSONObject(1).getJSONArray("createcompany");
                            if (createCompanyRows.length() > 0) {
                                // Replaces the requested name with the name the server stored.
                                companyName = createCompanyRows.getJSONObject(0).getString("name");
                                companyPubToken = createCompanyRows.getJSONObject(0).getString("pubtoken");
                            }
                        }
                        return true;
                    }
                } else {
                    Log.e("CreateCompany", "null response from server");
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            Log.e("CreateCompany", "Invalid token");
        }
        return false;
    }

    protected Boolean runCreateInBackground(String... args) {
        // Stored before the call so the callback gets the requested name on failure paths too; at
        // least one argument is required.
        companyName = args[0];
        return Boolean.valueOf(createCompany(companyName));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any parameter is not a
        // String.
        return runCreateInBackground(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverCreateResult((Boolean) result);
    }

    protected void deliverCreateResult(Boolean result) {
        super.onPostExecute(result);
        this.progressDialog.dismiss();
        if (callback != null) {
            // result is never null here, because createCompany returns a primitive that is always
            // boxed.
            callback.onCompanyCreated(result.booleanValue(), companyName, companyPubToken, errorCode);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog.show();
    }
}
