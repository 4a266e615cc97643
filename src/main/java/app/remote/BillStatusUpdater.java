/*
 * Sends a bill's new status to the server's updatebillstatus endpoint from an AsyncTask background
 * thread, then reports the outcome to a BillStatusListener on the UI thread. doInBackground takes
 * the bill token and the status as its two parameters and keeps the status in a field. It returns
 * true only when the server reports last_error 0 together with a non-empty updatebillstatus array.
 * onPostExecute then hands that flag and the stored status to the listener.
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

public class BillStatusUpdater extends AsyncTask<String, Void, Boolean> {

    private SettingsStore settingsStore;
    public interface BillStatusListener {
        void onStatusUpdated(int status, String message);
    }
    /**
     * Built once, when the class loads, from the API URL that ServerConfig holds at that moment.
     */
    private static final String updateBillStatusPath = ServerConfig.getInstance().getApiUrl() + "/updatebillstatus";
    private Context context;
    private BillStatusListener listener;
    /**
     * Written in doInBackground and read in deliverResult, so the listener gets back the requested
     * status even though the task's result type is only a Boolean.
     */
    private String status;

    public BillStatusUpdater(Context context, BillStatusListener listener) {
        this.listener = listener;
        this.context = context;
        settingsStore = SettingsStore.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String billToken = params[0];
        status = params[1];
        // A set upgrade flag stops the task before any network request, and the listener is then
        // told it failed.
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("UpdateBillStatus", "App needs to be upgraded");
            return false;
        }
        String accessToken = AppUtils.getToken(context);
        if (accessToken != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", accessToken);
                parameters.put("billtoken", billToken);
                parameters.put("status", status);
                JSONArray jsonResponse = jsonClient.request(updateBillStatusPath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    // The first array element carries the error code and the second carries the
                    // payload. A missing element or key throws, and the catch then returns false.
                    int error = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (error == 0) {

                        JSONArray billStatusArray = jsonResponse.getJSONObject(1).getJSONArray("updatebillstatus");
                        // An empty result array counts as failure even when last_error is 0.
                        boolean updated = (billStatusArray.length() > 0);
                        if (updated)
                            return true;
                        else
                            errorMessage = "Incomplete data received from server";
                    } else if (error == 1001) {
                        Log.e("UpdateBillStatus", "Authentication failure");
                        // Error 1001 logs the user out and returns at once, so the shared error
                        // log below is skipped.
                        AppUtils.logout(context);
                        return false;
                    } else
                        errorMessage = "Server error: " + error;
                } else
                    errorMessage = "Null response from server";

                Log.e("UpdateBillStatus", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        } else
            Log.e("UpdateBillStatus", "Invalid token");
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        deliverResult(aBoolean);
    }

    // Reports 1 on success and 0 on failure, together with the requested status.
    private void deliverResult(Boolean status) {
        super.onPostExecute(status);
        if (status) {
            if (listener != null)
                listener.onStatusUpdated(1, this.status);
        } else {
            if (listener != null)
                listener.onStatusUpdated(0, this.status);
        }
    }

}
