/*
 * Sends the device's Firebase messaging token to the server for every child company and records in
 * preferences whether this has succeeded. onHandleWork does nothing while the "tokens updated"
 * flag is true. Otherwise it uploads the stored token, or asks Firebase for a token when none is
 * stored, saves it, and then uploads it. updateTokenOnServer posts the company auth token and the
 * messaging token once per company and stops at the first company that fails. Its result becomes
 * the flag, so a failed run leaves the flag false and the next enqueued run retries every company.
 */
package com.lorverex.billsapp.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Company;
import app.remote.JsonHttpClient;
import app.remote.ServerConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorverex.billsapp.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RegistrationIntentService extends JobIntentService {

    @SuppressWarnings("unused")
    private static final String TAG = "RegIntentService";

    private PreferenceStore preferences;

    public static void enqueue(Context context, Intent intent) {
        // Job id 2 groups this work in JobIntentService; NotificationActionService uses id 3.
        JobIntentService.enqueueWork(context, RegistrationIntentService.class, 2, intent);
    }

    /**
     * Returns the outcome of the last company handled. Because the loop breaks at the first
     * failure, true means every company either succeeded or was skipped as not logged in. With no
     * child companies the loop never runs and the method returns false.
     */
    private boolean updateTokenOnServer(String token) {
        String url = ServerConfig.getInstance().getApiUrl() + "/updategcmtoken";

        JsonHttpClient httpClient = JsonHttpClient.getInstance(getApplicationContext());
        // One map is reused for every company; both keys are overwritten on each pass, so no value
        // carries over from the previous company.
        HashMap<String, String> params = new HashMap<String, String>();
        boolean isUpdated = false;
        CompanyStore store = CompanyStore.getInstance(this);
        ArrayList<Company> companies = store.getChildCompanies();

        for (Company cmp : companies) {
            // Reset on each pass so the flag reflects only the current company.
            isUpdated = false;
            String auth_token = cmp.getToken();
            if (auth_token != null) {
                params.put("token", auth_token);
                params.put("gcmtoken", token);

                JSONArray jsonArray = httpClient.post(url, params);

                if (jsonArray == null) {
                    Log.e(TAG, "Null response from server");
                } else {
                    try {
                        // The reply is an array whose first object holds "last_error". An empty
                        // array or a missing key throws, is caught below, and leaves isUpdated
                        // false.
                        int status = jsonArray.getJSONObject(0).getInt("last_error");

                        switch (status) {
                            case 0:
                                if (AppUtils.DEBUG)
                                    Log.d(TAG, "Updated gcm token for " + cmp.getName() + " company");
                                isUpdated = true;
                                break;
                            // Code 1001 hands control to AppUtils.handleAuthFailure and counts as
                            // a failure for this company.
                            case 1001:
                                Log.e(TAG, "Authentication failure.");
                                AppUtils.handleAuthFailure(this);
                                break;
                            default:
                                Log.e(TAG, "Server error: " + status);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        if (AppUtils.DEBUG)
                            e.printStackTrace();
                    }
                }
            } else {
                if (AppUtils.DEBUG)
                    Log.d(TAG, cmp.getName() + " company is not yet logged in");
                // A company with no auth token is not logged in, so it is treated as done rather
                // than failing the run.
                isUpdated = true;
            }

            if (!isUpdated) {
                Log.e(TAG, "Unable to update gcm token for " + cmp.getName() + " company");
                // Stops posting for the remaining companies; the caller then stores false.
                break;
            }
        }

        return isUpdated;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        preferences = PreferenceStore.getInstance(this);
        // This flag gates all the work below; once a run stores true, later runs return without
        // any server call.
        boolean isUpdated = preferences.getBoolean(getString(R.string.full_session_tokens_updated), false);
        if (!isUpdated) {
            String token = preferences.getString(getString(R.string.gcm_token_key), null);
            if (token != null) {
                if (updateTokenOnServer(token)) {
                    preferences.putBoolean(getString(R.string.full_session_tokens_updated), true);
                } else {
                    Log.e(TAG, "GCM token is not updated on server");
                    preferences.putBoolean(getString(R.string.full_session_tokens_updated), false);
                }
            } else {
                // With no stored token, it is fetched asynchronously. The listener saves it, so
                // later runs take the branch above. The listener completes after onHandleWork has
                // returned, on a pool thread, since it calls the server.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        Log.d(TAG, "Refreshed token: " + token);
                        // Saved before the upload, so even if the server call fails, the next run
                        // finds the token and takes the synchronous branch.
                        preferences.putString(getString(R.string.gcm_token_key), token);

                        if (updateTokenOnServer(token)) {
                            preferences.putBoolean(getString(R.string.full_session_tokens_updated), true);
                        } else {
                            Log.e(TAG, "GCM token is not updated on server");
                            preferences.putBoolean(getString(R.string.full_session_tokens_updated), false);
                        }
                    }
                });
            }
        }
    }
}
