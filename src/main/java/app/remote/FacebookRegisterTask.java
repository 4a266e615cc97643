/*
 * Verifies a sign-in token with the server in an AsyncTask, stores the returned account as the
 * selected default company, and reports an integer result code. The context given to the
 * constructor must implement FacebookRegisterCallback, because it is cast to that type and called
 * in onPostExecute. The first row of the "verify" payload is read field by field. If the server
 * token is present, the company is saved and selected and the database helper is reset, in that
 * order. A sync follows when the unique code is positive.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Company;
import app.storage.CustomerRepository;
import app.storage.DatabaseHelper;
import app.util.AppUtils;

public class FacebookRegisterTask extends AsyncTask {
    private Context context;
    private FacebookRegisterCallback callback;
    private PreferenceStore userStore;
    private CompanyStore defaultCompanyStore;
    private CustomerRepository companyHelper;
    private static final String verifyUrl = ServerConfig.getInstance().getApiUrl() + "/verifyfb";

    public interface FacebookRegisterCallback {
        void onFacebookRegisterResult(int resultCode);
    }

    public FacebookRegisterTask(Context context) {
        this.context = context;
        // Throws ClassCastException at construction if the context does not implement the callback
        // interface.
        callback = (FacebookRegisterCallback) context;
        userStore = PreferenceStore.getInstance(context);
        companyHelper = CustomerRepository.getInstance(this.context);
        defaultCompanyStore = CompanyStore.getInstance(context);
    }

    // Result codes: 0 success, 1 authentication or token failure, 7 server or parsing error
    protected Integer verifyFacebookUser(String... args) {
        // args[0] is sent to the server as "tokenid".
        String tokenId = args[0];

        JsonHttpClient client = JsonHttpClient.getInstance(context);
        try {
            HashMap<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("tokenid", tokenId);
            JSONArray response = client.post(verifyUrl, nameValuePairs);
            if (response != null) {
                int server_error = response.getJSONObject(0).getInt("last_error");
                if (server_error != 0) {
                    if (server_error == 1001) {
                        Log.e("RegisterUserFB", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                        return Integer.valueOf(1);
                    }
                    Log.e("RegisterUserFB", "Server error: " + server_error);
                    return Integer.valueOf(7);
                }
                // A missing element 1 or an empty "verify" array throws, and the catch below
                // returns 7.
                JSONArray verifyRows = response.getJSONObject(1).getJSONArray("verify");
                // isNull is true for both an absent key and a JSON null, so missing text fields
                // become null instead of throwing.
                String userName = verifyRows.getJSONObject(0).isNull("name") ? null : verifyRows.getJSONObject(0).getString("name");
                String userEmail = verifyRows.getJSONObject(0).isNull("email") ? null : verifyRows.getJSONObject(0).getString("email");
                String userTelephone = verifyRows.getJSONObject(0).isNull("telephone") ? null : verifyRows.getJSONObject(0).getString("telephone");
                String encKey = verifyRows.getJSONObject(0).isNull("enckey") ? null : verifyRows.getJSONObject(0).getString("enckey");
                String tokenId2 = verifyRows.getJSONObject(0).isNull("token") ? null : verifyRows.getJSONObject(0).getString("token");
                String companyPubToken = verifyRows.getJSONObject(0).isNull("pubtoken") ? null : verifyRows.getJSONObject(0).getString("pubtoken");
                String loginType = verifyRows.getJSONObject(0).isNull("logintype") ? null : verifyRows.getJSONObject(0).getString("logintype");
                String userCountry = verifyRows.getJSONObject(0).isNull("countrycode") ? null : verifyRows.getJSONObject(0).getString("countrycode");
                // -1 when absent; only a positive code triggers the sync further down.
                long userUniqueCode = verifyRows.getJSONObject(0).isNull("uniquecode") ? -1 : verifyRows.getJSONObject(0).getLong("uniquecode");
                // A country from the server marks the locale step as done; otherwise the stored
                // country-code preference is used, which may itself be null.
                if (userCountry != null) {
                    userStore.putBoolean(context.getString(R.string.pref_key_register_step2_user_locale), true);
                } else {
                    userCountry = userStore.getString(context.getString(R.string.pref_country_code), null);
                }

                if (tokenId2 != null) {
                    // The public token fills both the second and the twelfth constructor argument.
                    Company c = new Company(userName, companyPubToken, tokenId2, 1, userName, userEmail, userTelephone,
                            loginType, encKey, AppUtils.getDeviceId(context), 1, companyPubToken, userCountry, userUniqueCode);
                    if (defaultCompanyStore.saveCompany(c)) {
                        // Selection and the database reset happen only when the save succeeds.
                        defaultCompanyStore.selectCompany(companyPubToken);
                        DatabaseHelper.reset();
                        if (AppUtils.DEBUG)
                            Log.d("RegisterUserFB", "Default company is created");
                    } else {
                        Log.e("RegisterUserFB", "Error in creating default company");
                    }
                    // Runs, and 0 is returned, even when saving failed; that failure is only
                    // logged.
                    if (userUniqueCode > 0)
                        companyHelper.sync(context);
                    return Integer.valueOf(0);
                } else {
                    Log.e("RegisterUserFB", "Token id came as empty from server");
                    // A missing server token returns 1, the same code used for authentication
                    // failure.
                    return Integer.valueOf(1);
                }
            } else {
                Log.e("RegisterUserFB", "Null response from server");
                return Integer.valueOf(7);
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG)
                e.printStackTrace();
            return Integer.valueOf(7);
        }
    }

    protected void deliverFacebookResult(Integer result) {
        super.onPostExecute(result);
        // The Integer is unboxed; every path of verifyFacebookUser returns a non-null value.
        callback.onFacebookRegisterResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return verifyFacebookUser(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverFacebookResult((Integer) result);
    }
}
