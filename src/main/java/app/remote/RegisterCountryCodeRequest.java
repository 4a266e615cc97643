/*
 * Registers the device's country code with the server and, on success, records in the account
 * preference store that registration is done. registerCountryCode reads the auth token and the
 * country code from AppUtils, posts both to the register-country-code endpoint, and reads
 * last_error from the reply's first element.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import app.account.PreferenceStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterCountryCodeRequest {

    private static final String countryCodeUrl = ServerConfig.getInstance().getApiUrl() +
            File.separator + "registercountrycode";

    private final Context context;
    private final SettingsStore prefs;
    private final PreferenceStore countryStore;

    public RegisterCountryCodeRequest(Context context) {
        prefs = SettingsStore.getInstance(context);
        countryStore = PreferenceStore.getInstance(context);
        this.context = context;
    }

    /**
     * Waits on the caller's thread for the reply. Returns true only for last_error 0, after
     * setting the registered flag. Status 1001 runs the app's auth-failure handling; any other
     * status, a null reply or any exception returns false and leaves the flag untouched.
     */
    public boolean registerCountryCode() {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("RegisterCountryCode", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);
        String countryCode = AppUtils.getCountryCode(context, null);

        // Both values must be present; if either is null, nothing is sent and the method logs and
        // returns false.
        if (token != null && countryCode != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> orderParams = new HashMap<>();
                orderParams.put("token", token);
                orderParams.put("countrycode", countryCode);
                JSONArray jsonArr = httpClient.post(countryCodeUrl, orderParams);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int errorCode = result.getInt("last_error");
                    if (errorCode == 0) {
                        // success
                        countryStore.putBoolean(context.getString(R.string.key_country_code_registered), true);
                        if (AppUtils.DEBUG) Log.d("RegisterCountryCode",
                                "country code is set successfully");
                        return true;
                    } else if (errorCode == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("RegisterCountryCode", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Error from server: " + errorCode;
                        Log.e("RegisterCountryCode", errorMsg);
                    }

                } else {
                    errorMsg = "Null response from server";
                    Log.e("RegisterCountryCode", errorMsg);
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("RegisterCountryCode", errorMsg);
        }

        return false;
    }
}
