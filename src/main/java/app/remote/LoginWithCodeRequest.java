/*
 * Submits a login code to the initiate-login-with-code endpoint on a background thread and
 * delivers the outcome to a callback on the main thread. loginWithCode queues performLogin on a
 * single-thread executor, so repeated calls run one at a time, in order. Every path through
 * performLogin ends in exactly one postResult, which posts notifyResult to a main-looper Handler.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithCodeRequest {

    private static final String loginUrl = ServerConfig.getInstance().getApiUrl() + "/initiateloginwithcode";

    private final Context context;
    private final SettingsStore prefs;
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * May be null, in which case notifyResult drops the result.
     */
    private final LoginCallback listener;

    public interface LoginCallback {
        void onResult(boolean success);
    }

    public LoginWithCodeRequest(Context context, LoginCallback listener) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        this.listener = listener;
        // One worker thread per instance, kept for the object's lifetime and reused by every
        // loginWithCode call.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    private void notifyResult(boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }

    /**
     * Runs on the executor thread. The token argument is sent as fcmtoken, separate from the auth
     * token read from AppUtils, and the code is sent as its decimal string. logininfo is sent
     * empty and loginmethod is fixed. A JSON error is swallowed and falls through to the final
     * false result.
     */
    private void performLogin(String token, int code) {

        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("InitiateLoginWithCode", errorMsg);
            postResult(false);
            return;
        }

        String authToken = AppUtils.getToken(context);
        if (authToken != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", authToken);
                params.put("fcmtoken", token);
                params.put("code", String.valueOf(code));
                params.put("logininfo", "");
                params.put("loginmethod", "windows");
                JSONArray jsonArr = httpClient.post(loginUrl, params);
                if (jsonArr != null) {
                    JSONObject result = jsonArr.getJSONObject(0);
                    int errorCode = result.getInt("last_error");
                    if (errorCode == 0) {
                        // success
                        postResult(true);
                        return;
                    } else if (errorCode == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("InitiateLoginWithCode", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + errorCode;
                        Log.e("InitiateLoginWithCode", errorMsg);
                    }
                } else {
                    errorMsg = "null response from server";
                    Log.e("InitiateLoginWithCode", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("InitiateLoginWithCode", errorMsg);
        }
        postResult(false);
    }

    /**
     * Moves delivery to the main thread, so the callback runs after this method returns, never
     * inside it.
     */
    private void postResult(boolean success) {
        handler.post(() -> notifyResult(success));
    }

    /**
     * Returns at once; the result arrives later through the callback on the main thread.
     */
    public void loginWithCode(String token, int code) {
        executor.execute(() -> performLogin(token, code));
    }
}
