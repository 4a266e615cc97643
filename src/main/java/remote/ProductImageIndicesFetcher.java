/*
 * Fetches the list of product images the server holds and checks each against ProductImageStore.
 * Rows that isStale reports as out of date are saved with status 2. If at least one row was saved,
 * a single SyncDataService run with the DOWNLOAD_PROD_IMAGES action is started to fetch them. A
 * false result means only that the server call failed.
 */
package remote;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.services.SyncDataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.ProductImageStore;

/**
 * Asks the server which product images it holds (getproductimageindices: rows {producttoken,
 * imageindex, updatedate}); those newer than the device's are queued and their download
 * (DOWNLOAD_PROD_IMAGES) started.
 */
public class ProductImageIndicesFetcher {
    private final Context context;

    public ProductImageIndicesFetcher(Context context) {
        this.context = context;
    }

    public boolean fetchIndices() {
        JSONArray rows = ServerCall.post(context, "getproductimageindices", new HashMap<>());
        if (rows == null) {
            return false;
        }
        ProductImageStore images = ProductImageStore.getInstance(context);
        boolean queued = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows without a producttoken are skipped.
            if (row == null || row.isNull("producttoken")) {
                continue;
            }
            String token = row.optString("producttoken");
            String updateDate = row.optString("updatedate");
            // The index is passed as text to isStale but as an int to saveImage; a missing
            // imageindex reads as 0 in both.
            if (images.isStale(token, String.valueOf(row.optInt("imageindex")), updateDate)) {
                images.saveImage(token, row.optInt("imageindex"), updateDate, 2);
                queued = true;
            }
        }
        // One service start covers all queued images, and none is started when nothing was stale.
        if (queued) {
            Intent intent = new Intent(context, SyncDataService.class);
            intent.setAction("com.lorverex.billsapp.services.action.DOWNLOAD_PROD_IMAGES");
            SyncDataService.startSync(context, intent);
        }
        return true;
    }
}
