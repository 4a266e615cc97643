/*
 * Asks the server to delete a bill format identified by its token and, if the server accepts,
 * removes that format from the local EventRepository. deleteBillFormat is synchronous and returns
 * true only after the local removal. It returns false when the force-upgrade preference is set,
 * when no auth token exists, when the reply is null or carries another code, or when an exception
 * is thrown.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteBillFormatRequest {

    /**
     * Evaluated once, at class initialization, from the ServerConfig base URL.
     */
    private static final String deleteBillFormatEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/deletebillformat";

    private Context context;
    private SettingsStore prefs;

    public DeleteBillFormatRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    public boolean deleteBillFormat(String formatToken) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("DeleteBillFormat", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("formattoken", formatToken);

                JSONArray response = httpClient.post(deleteBillFormatEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int resultCode = objHead.getInt("last_error");
                    // Codes 0 and 1006 are both treated as success, so the local format is removed
                    // in either case. The server is contacted first, so a failed call leaves the
                    // format in place locally.
                    if (resultCode == 0 || resultCode == 1006) {
                        // remove the format locally
                        EventRepository eventRepository = EventRepository.getInstance(context);
                        eventRepository.removeFormat(formatToken);
                        return true;
                    }  else if (resultCode == 1001) {
                        Log.e("DeleteBillFormat", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("DeleteBillFormat", "Failed to mark as delete on server");
                    }
                } else {
                    Log.e("DeleteBillFormat", "Null response from server");
                }
            } catch (Exception e) {
                if(AppUtils.DEBUG) e.printStackTrace();
            }
        }
        return false;
    }
}
