/*
 * Fetches the server's stock entries and saves each usable row as an InventoryItem in
 * InventoryStore. ServerCall.post does the request and returns null when the call failed (upgrade
 * pending, no token, no reply, error code or unreadable reply), in which case nothing is stored.
 */
package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.InventoryItem;
import app.storage.InventoryStore;

/**
 * Brings the company's stock entries from the server (getinventory) into the stock store.
 */
public class InventoryFetcher {
    private final Context context;

    public InventoryFetcher(Context context) {
        this.context = context;
    }

    /** Every stock entry the server holds, stored as synced; false when the call failed. */
    public boolean fetchInventory() {
        // The empty field map still gets the company token, which ServerCall adds when the fields
        // hold none.
        JSONArray rows = ServerCall.post(context, "getinventory", new HashMap<>());
        if (rows == null) {
            return false;
        }
        InventoryStore stock = InventoryStore.getInstance(context);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows that are not objects or have a null or missing inventorytoken are skipped.
            if (row != null && !row.isNull("inventorytoken")) {
                // A missing quantity becomes 0, and the inventory token is passed last.
                stock.saveItem(new InventoryItem(CustomersFetcher.opt(row, "producttoken"),
                        CustomersFetcher.opt(row, "generatorid"), CustomersFetcher.opt(row, "type"),
                        row.optDouble("quantity", 0), CustomersFetcher.opt(row, "price"),
                        CustomersFetcher.opt(row, "description"), CustomersFetcher.opt(row, "inventorydate"),
                        CustomersFetcher.opt(row, "localdate"), CustomersFetcher.opt(row, "batchnumber"),
                        CustomersFetcher.opt(row, "expiry"), row.optString("inventorytoken")));
            }
        }
        // An empty reply also gives true, with nothing stored.
        return true;
    }
}
