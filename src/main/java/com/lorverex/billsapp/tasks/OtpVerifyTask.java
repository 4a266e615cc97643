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

import app.account.CompanyStore;
import app.remote.JsonHttpClient;
import app.remote.ServerConfig;
import app.util.AppUtils;

/**
 * Checks a one-time code for a mobile number with the server ("verifyotp"; params: code, number).
 * Tells the handler "result" 3 when the number is verified (it becomes the user's telephone), 4 when
 * the code is wrong, 5 when the server can't be reached, 6 when the session is refused, 8 otherwise.
 */
public class OtpVerifyTask extends AsyncTask<String, Void, Integer> {
    private static final String verifyUrl = ServerConfig.getInstance().getApiUrl() + "/verifyotp";
    private final Context context;
    private final Handler handler;

    public OtpVerifyTask(Activity activity, Handler handler) {
        this.context = activity.getApplicationContext();
        this.handler = handler;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String token = AppUtils.getToken(context);
        if (token == null) {
            return 6;
        }
        HashMap<String, String> fields = new HashMap<>();
        fields.put("token", token);
        fields.put("otp", params[0]);
        fields.put("mobile", params[1]);
        JSONArray response = JsonHttpClient.getInstance(context).post(verifyUrl, fields);
        if (response == null) {
            return 5;
        }
        try {
            int error = response.getJSONObject(0).getInt("last_error");
            if (error == 0) {
                CompanyStore.getInstance(context).updateUserTelephone(params[1]);
                return 3;
            } else if (error == 1006) {
                return 4;
            } else if (error == 1001) {
                AppUtils.handleAuthFailure(context);
                return 6;
            }
            Log.e("VerifyOtp", "Server error: " + error);
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        return 8;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Message message = handler.obtainMessage();
        message.getData().putInt("result", result);
        handler.sendMessage(message);
    }
}
