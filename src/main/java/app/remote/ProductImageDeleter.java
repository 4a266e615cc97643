/*
 * Asks the server's deleteproductimage endpoint to delete one image of a product, identified by
 * the product token and the image index. It returns whether the deletion counts as done. It runs
 * synchronously. last_error 0 and 1006 both return true, while 1001 logs the user out. Other
 * codes, a null response or an exception return false.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lorverex.billsapp.R;
import app.invoice.ProductImage;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class ProductImageDeleter {

    private Context context;
    private static final String deleteProductImagePath = ServerConfig.getInstance().getApiUrl() + "/deleteproductimage";
    private SettingsStore settingsStore;

    public ProductImageDeleter(Context context) {
        this.context = context;
        settingsStore = SettingsStore.getInstance(this.context);
    }

    public boolean deleteProductImage(ProductImage productImage) {
        if (settingsStore.getBoolean(context.getString(R.string.append_app_upgrade_flag), false)) {
            Log.e("DeleteProductImage", "App needs to be upgraded");
            return false;
        }
        String deviceToken = AppUtils.getToken(context);
        // A null access token returns false with no log entry.
        if (deviceToken != null) {

            JsonHttpClient jsonClient = JsonHttpClient.getInstance(context);
            try {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("token", deviceToken);
                // A null productImage throws inside the try, so the method ends by returning
                // false.
                parameters.put("producttoken", productImage.getProductToken());
                // The index is sent as decimal text; for example, index 2 becomes "2".
                parameters.put("imageindex", String.valueOf(productImage.getImageIndex()));
                JSONArray jsonResponse = jsonClient.request(deleteProductImagePath, parameters);
                String errorMessage;
                if (jsonResponse != null) {
                    int status = jsonResponse.getJSONObject(0).getInt("last_error");
                    if (status == 0)
                        return true;
                    else if (status == 1001) {
                        Log.e("DeleteProductImage", "Authentication failure");
                        AppUtils.logout(context);
                        return false;
                    } else if (status == 1006)
                        // error 1006 is also reported as success
                        return true;
                    else
                        errorMessage = "Error from server: " + status;
                } else
                    errorMessage = "Null response from server";
                // Reached for a null response or a code other than 0, 1001 and 1006. The log
                // includes the code, for example "Error from server: 1010".
                Log.e("DeleteProductImage", errorMessage);
            } catch (Exception ex) {
                if (AppUtils.debug)
                    ex.printStackTrace();
            }
        }
        return false;
    }
}
