/*
 * Deletes a bill on the server by its token, then marks it deleted in the local BillDatabase by
 * its id. deleteBill is synchronous and returns true only when the server reports code 0 and the
 * local markDeleted call succeeds. A force-upgrade flag, a missing auth token, a null reply,
 * another code or an exception all give false.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.storage.BillDatabase;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteBillRequest {

    private static final String deleteBillEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/deletebill3";

    private Context context;
    private SettingsStore prefs;

    public DeleteBillRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    /**
     * Two identifiers are needed: billToken goes to the server, while billId selects the local
     * record.
     */
    public boolean deleteBill(String billToken, String billId) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("DeleteBill", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("billtoken", billToken);

                JSONArray response = httpClient.post(deleteBillEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int lastError = objHead.getInt("last_error");
                    // The local record is touched only after the server confirms, so a server
                    // failure leaves it unchanged.
                    if (lastError == 0) {

                        // mark as deleted in the local database
                        BillDatabase billDatabase = BillDatabase.getInstance(context);
                        boolean res = billDatabase.markDeleted(billId);
                        // If markDeleted returns false, the server deletion still stands but the
                        // method returns false.
                        if (res) {
                            if(AppUtils.DEBUG) Log.i("DeleteBill", "Deleted bill # " + billToken + " successfully from local database");
                            return true;
                        }
                    }  else if (lastError == 1001) {
                        // Code 1001 triggers the shared authentication-failure handling, and the
                        // method returns false.
                        Log.e("DeleteBill", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("DeleteBill", "Failed to mark as delete on server");
                    }
                } else {
                    Log.e("DeleteBill", "Null response from server");
                }
            } catch (Exception e) {
                if(AppUtils.DEBUG) e.printStackTrace();
            }
        }
        return false;
    }
}
