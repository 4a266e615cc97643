/*
 * Posts the session token and a mobile number to the server's sendotp endpoint off the main
 * thread. The outcome goes to the caller's Handler as "result" in the message data. doInBackground
 * returns 1 only when last_error is 0 and 2 for every other outcome. onPostExecute then wraps that
 * number in a Message.
 */
package com.lorverex.billsapp.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.remote.JsonHttpClient;
import app.remote.ServerConfig;
import app.util.AppUtils;

/**
 * Asks the server to send a one-time code by SMS to a mobile number ("sendotp"); tells the handler
 * "result" 1 when the code is on its way, 2 when not.
 */
public class OtpSendTask extends AsyncTask<String, Void, Integer> {
    private static final String sendUrl = ServerConfig.getInstance().getApiUrl() + "/sendotp";
    private final Context context;
    private final Handler handler;

    public OtpSendTask(Activity activity, Handler handler) {
        // Only the application context is kept, so a running task does not hold on to the
        // activity.
        this.context = activity.getApplicationContext();
        this.handler = handler;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String token = AppUtils.getToken(context);
        // Without a token, the task fails with 2 before any network call.
        if (token == null) {
            return 2;
        }
        HashMap<String, String> fields = new HashMap<>();
        fields.put("token", token);
        // execute must be passed the mobile number as its first argument.
        fields.put("mobile", params[0]);
        JSONArray response = JsonHttpClient.getInstance(context).post(sendUrl, fields);
        try {
            // A null response maps to -1, so it takes the failure path. Error 1001 also calls
            // handleAuthFailure and still ends in 2.
            int error = response != null ? response.getJSONObject(0).getInt("last_error") : -1;
            if (error == 0) {
                return 1;
            } else if (error == 1001) {
                AppUtils.handleAuthFailure(context);
            }
            Log.e("SendOtp", "Server error: " + error);
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        return 2;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Message message = handler.obtainMessage();
        message.getData().putInt("result", result);
        handler.sendMessage(message);
    }
}
