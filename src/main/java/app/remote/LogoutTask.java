/*
 * Logs the current session out on the server as an AsyncTask. doInBackground posts the auth token
 * to the logout endpoint, and onPostExecute hands the outcome to the listener on the main thread
 * as 1 for success or 0 otherwise. The upgrade-needed flag or a missing token stops the request
 * before it is sent.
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
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

    public interface LogoutListener {
        void onLogoutResult(int result);
    }

    private static final String logoutUrl = ServerConfig.getInstance().getApiUrl() + "/logout";
    private Context context;
    private LogoutListener listener;
    private SettingsStore prefs;

    public LogoutTask(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        // The context must implement LogoutListener; otherwise this cast throws ClassCastException
        // when the task is constructed.
        listener = (LogoutListener) context;
    }

    /**
     * Returns true only when last_error is 0. Status 1001 also runs the app's auth-failure
     * handling, and any other status, a null reply or a JSON error returns false.
     */
    private boolean performLogout() {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("Logout", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);

                JSONArray jsonArr = httpClient.post(logoutUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);

                    int error = result.getInt("last_error");
                    if (error == 0) {
                        // success
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("Logout", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("Logout", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("Logout", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("Logout", errorMsg);
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread, which keeps the blocking post off the main thread.
        return performLogout();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (listener != null) {
            // The boolean is mapped to an int for the listener: true gives 1, false gives 0.
            listener.onLogoutResult(result ? 1 : 0);
        }
    }
}
