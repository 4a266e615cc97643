/*
 * Uploads one inventory entry to the add-inventory endpoint. On success it stores the
 * server-issued inventory token both on the item and in the local inventory store, keyed by the
 * item's generator id. The constructor sets the quantity format before any call. addInventory then
 * checks the upgrade-needed flag and the auth token, posts the item's fields as form parameters,
 * and reads the status from the reply's first element and the created record from its second.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import app.invoice.InventoryItem;
import app.storage.InventoryStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddInventoryRequest {

    private static final String inventoryUrl = ServerConfig.getInstance().getApiUrl() +
            "/addinventory";
    /**
     * Uses the US locale so the decimal separator is always a dot, whatever the device locale.
     */
    private NumberFormat quantityFormat = NumberFormat.getInstance(Locale.US);

    private Context context;
    private SettingsStore prefs;
    private InventoryStore inventoryDb;

    public AddInventoryRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
        inventoryDb = InventoryStore.getInstance(context);
        // Exactly two decimals, no grouping and half-up rounding: 2.5 is sent as "2.50", 1234.567
        // as "1234.57" and 1234 as "1234.00" rather than "1,234".
        quantityFormat.setMaximumFractionDigits(2);
        quantityFormat.setMinimumFractionDigits(2);
        quantityFormat.setGroupingUsed(false);
        quantityFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Waits on the caller's thread for the HTTP client's reply. Returns true whenever last_error
     * is 0, even if the addinventory array is empty or its token is null; in those cases the item
     * and the store are left unchanged. Status 1001 runs the app's auth-failure handling, and any
     * other status, a null reply or a JSON error gives false.
     */
    public boolean addInventory(InventoryItem item) {
        String errorMsg;
        if (prefs.getBoolean(context.getString(R.string.key_upgrade_needed), false)) {
            errorMsg = "App needs to be upgraded";
            Log.e("AddInventory", errorMsg);
            return false;
        }

        String token = AppUtils.getToken(context);

        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("producttoken", item.getProductToken());
                params.put("generatorid", item.getGeneratorId());
                params.put("type", item.getType());
                params.put("quantity", quantityFormat.format(item.getQuantity()));
                params.put("price", item.getPrice());
                params.put("description", item.getDescription());
                params.put("inventorydate", item.getInventoryDate());
                params.put("localdate", item.getLocalDate());

                // Batch number and expiry are optional and are left out of the request entirely
                // when null.
                String batchNumber = item.getBatchNumber(), expiry = item.getExpiry();
                if(batchNumber != null)
                    params.put("batchnumber", batchNumber);
                if(expiry != null)
                    params.put("expiry", expiry);

                JSONArray jsonArr = httpClient.post(inventoryUrl, params);
                // The data object is read only on success; an error reply may hold the status alone.
                if (jsonArr != null) {
                    JSONObject resultObj = jsonArr.getJSONObject(0);

                    int error = resultObj.getInt("last_error");
                    if (error == 0) {
                        JSONObject dataObj = jsonArr.getJSONObject(1);
                        // success
                        if (AppUtils.DEBUG) Log.d("AddInventory",
                                "inventory details are synced");
                        // Only the first element of the addinventory array is read. A missing data
                        // element or a missing array raises JSONException, which is caught below,
                        // so the method returns false even though the status was 0.
                        JSONArray inventoryArray = dataObj.getJSONArray("addinventory");
                        if (inventoryArray.length() > 0) {
                            JSONObject inventoryObj = inventoryArray.getJSONObject(0);
                            String inventoryToken = inventoryObj.isNull("inventorytoken") ? null :
                                    inventoryObj.getString("inventorytoken");
                            // Setting the token on the item and saving it under the generator id
                            // keeps the in-memory item and the local store in step.
                            if(inventoryToken != null) {
                                item.setInventoryToken(inventoryToken);
                                inventoryDb.saveInventoryToken(item.getGeneratorId(), inventoryToken);
                            } else
                                Log.e("AddInventory", "Inventory token is null");
                        }
                        return true;
                    } else if (error == 1001) {
                        errorMsg = "Authentication failure";
                        Log.e("AddInventory", errorMsg);
                        AppUtils.onAuthFailure(context);
                    } else {
                        errorMsg = "Server error:" + error;
                        Log.e("AddInventory", errorMsg);
                    }

                } else {
                    errorMsg = "null response from server";
                    Log.e("AddInventory", errorMsg);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        } else {
            errorMsg = "Invalid token";
            Log.e("AddInventory", errorMsg);
        }

        return false;
    }
}
