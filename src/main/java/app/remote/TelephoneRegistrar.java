/*
 * Registers the user's telephone number with the server on a short-lived worker thread and reports
 * the outcome through an optional callback. setTelephone gives the work to a new single-thread
 * executor and shuts that executor down at once. uploadTelephone posts the number with the stored
 * token and updates the local company record only after the server accepts it. The callback runs
 * on the worker thread, not on the main thread.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import app.account.CompanyStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class TelephoneRegistrar {
    private final Context context;
    private final SettingsStore prefs;
    /**
     * File.separator joins the path; on Android it is "/".
     */
    private static final String endpointUrl = ServerConfig.getInstance().getApiUrl() + File.separator + "registertelephone";

    public interface TelephoneCallback {
        void onTelephoneResult(boolean status, String message);
    }

    public TelephoneRegistrar(Context context) {
        this.prefs = SettingsStore.getInstance(context);
        this.context = context;
    }

    /**
     * callback may be null, so every exit checks it before reporting.
     */
    private void uploadTelephone(TelephoneCallback callback, String telephone) {
        if (prefs.getBoolean(context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("RegisterTelephone", "App needs to be upgraded");
            if (callback != null)
                callback.onTelephoneResult(false, null);
            return;
        }

        String toke = AppUtils.getToken(context);
        // A null telephone takes the same path as a missing token and is logged as an invalid
        // token.
        if ((toke != null) && (telephone != null)) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("token", toke);
                extra.put("telephone", telephone);
                JSONArray responses = jsonClient.post(endpointUrl, extra);

                if (responses != null) {
                    int server_error = responses.getJSONObject(0).getInt("last_error");
                    if (server_error == 0) {
                        // The stored telephone changes only after the server reports success.
                        CompanyStore.getInstance(context).updateUserTelephone(telephone);
                        if (AppUtils.DEBUG)
                            Log.d("RegisterTelephone", "user telephone is set successfully");
                        if (callback != null)
                            callback.onTelephoneResult(true, null);
                        return;
                    }
                    // 1006 is the only failure that carries a message: the invalid-number resource
                    // string.
                    if (server_error == 1006) {
                        if (callback != null)
                            callback.onTelephoneResult(false, context.getString(R.string.invalid_telephone_number));
                        return;
                    } else if (server_error == 1001) {
                        Log.e("RegisterTelephone", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("RegisterTelephone", "Error from server: " + server_error);
                    }
                } else {
                    Log.e("RegisterTelephone", "Null response from server");
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG)
                    e.printStackTrace();
            }
        } else {
            Log.e("RegisterTelephone", "Invalid token");
        }
        // Every other failure, including a null response and exceptions, ends here with false and
        // a null message.
        if (callback != null)
            callback.onTelephoneResult(false, null);
    }


    public void setTelephone(final String telephone, final TelephoneCallback callback) {
        // Each call gets its own executor, so calls made close together can run at the same time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> uploadTelephone(callback, telephone));
        // shutdown lets the task already submitted finish; it only stops the executor from
        // accepting more work.
        executor.shutdown();
    }


}
