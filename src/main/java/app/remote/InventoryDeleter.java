/*
 * Asks the server's deleteinventory endpoint to remove one inventory entry, identified by its
 * token, and returns whether that worked. deleteInventory runs synchronously on the caller's
 * thread and changes no local storage. A true result means only that the server reported
 * last_error 0.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class InventoryDeleter {

    private static final String deleteInventoryPath = ServerConfig.getInstance().getApiUrl() + "/deleteinventory";

    private Context context;
    private SettingsStore settingsStore;

    public InventoryDeleter(Context context) {
        this.context = context;
        settingsStore = SettingsStore.getInstance(this.context);
    }

    public boolean deleteInventory(String inventoryToken) {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("DeleteInventory", "App needs to be upgraded");
            return false;
        }
        String accessToken = AppUtils.getToken(context);
        // A null access token returns false without logging anything.
        if (accessToken != null) {
            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {

                Map<String, String> parameters = new HashMap<>();

                parameters.put("token", accessToken);
                parameters.put("inventorytoken", inventoryToken);
                String errorMessage;

                JSONArray jsonResponse = jsonClient.request(deleteInventoryPath, parameters);
                if (jsonResponse != null) {

                    // Only the first element's last_error is read; the rest of the response is
                    // ignored.
                    int status = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (status == 0) {

                        if (AppUtils.debug)
                            Log.d("DeleteInventory", "Inventory is deleted successfully");
                        return true;
                    } else if (status == 1001) {
                        Log.e("DeleteInventory", "Authentication failure");
                        // On 1001 the user is logged out, and the method returns before the shared
                        // error log.
                        AppUtils.logout(context);
                        return false;
                    } else if (status == 1006) {
                        errorMessage = "Invalid arguments";
                    } else {
                        // Every code other than 0, 1001 and 1006 logs the same text, so the actual
                        // code is not recorded.
                        errorMessage = "Failed to mark as delete on server";
                    }
                } else
                    errorMessage = "Null response from server";
                Log.e("DeleteInventory", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        }
        return false;
    }

}
