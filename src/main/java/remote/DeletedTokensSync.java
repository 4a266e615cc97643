/*
 * Asks the server for the deletions made since the stored time, applies each row by its
 * collection, then stores the new time. Each collection is removed from its own store, except
 * products, which are unpublished rather than deleted. The time is saved only when the call
 * succeeded, so a failed run asks again from the same point.
 */
package remote;

import android.content.Context;

import com.lorverex.billsapp.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.Bill;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.InventoryStore;
import app.storage.EventRepository;
import app.storage.OrderStore;
import app.storage.ProductImageStore;
import app.storage.ProductRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;

/**
 * Applies on the device what was deleted on the server (by another device of the company) since the
 * last run (getdeletedtokens: rows {collection, key}).
 */
public class DeletedTokensSync {
    private final Context context;

    public DeletedTokensSync(Context context) {
        this.context = context;
    }

    public boolean sync() {
        SettingsStore settings = SettingsStore.getInstance(context);
        String key = context.getString(R.string.pref_deleted_tokens_date);
        // 0 on the first run, so every deletion the server holds is asked for.
        long since = settings.getLong(key, 0);
        // Taken before the call and in seconds, so a deletion made while the call runs lies after
        // this time and comes in the next run instead of being skipped.
        long now = System.currentTimeMillis() / 1000;
        HashMap<String, String> fields = new HashMap<>();
        fields.put("updatedate", String.valueOf(since));
        JSONArray rows = ServerCall.post(context, "getdeletedtokens", fields);
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // optString gives "" for a missing field, which matches no case and is ignored.
            if (row != null) {
                remove(row.optString("collection"), row.optString("key"));
            }
        }
        settings.putLong(key, now);
        return true;
    }

    private void remove(String collection, String token) {
        switch (collection) {
            case "bills":
                // The bill is looked up by token and marked deleted by its row id; an unknown
                // token does nothing.
                Bill bill = BillDatabase.getInstance(context).findByToken(token, false);
                if (bill != null) {
                    BillDatabase.getInstance(context).markDeleted(bill.getId());
                }
                break;
            case "customers":
                CustomerRepository.getInstance(context).deleteCustomer(token);
                break;
            case "products":
                ProductRepository.getInstance(context).setPublished(token, false);
                break;
            case "inventory":
                InventoryStore.getInstance(context).deleteItem(token);
                break;
            case "profiles":
                ProfileStore.getInstance(context).deleteProfile(token);
                break;
            case "formats":
                EventRepository.getInstance(context).removeFormat(token);
                break;
            case "orders":
                OrderStore.getInstance(context).delete(token);
                break;
            case "productimages":
                // The token is split at its last slash, e.g. "p1/x7" gives "p1" and "x7"; with no
                // slash, or only a leading one, nothing is removed.
                int slash = token.lastIndexOf('/');
                if (slash > 0) {
                    ProductImageStore.getInstance(context).remove(token.substring(0, slash), token.substring(slash + 1));
                }
                break;
            default:
                break;
        }
    }
}
