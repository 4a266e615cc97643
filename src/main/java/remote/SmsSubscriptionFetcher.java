/*
 * Replaces the locally kept SMS packs with the server's list. After a success reply,
 * SmsPurchaseStore is cleared and each row with an orderid is saved as a BillItem. On a failed
 * call nothing is cleared, so the kept packs stay.
 */
package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.BillItem;
import app.storage.SmsPurchaseStore;

/**
 * Brings the account's SMS packs as the server knows them (getsmssubscription): the kept list is
 * replaced by the server's.
 */
public class SmsSubscriptionFetcher {
    private final Context context;

    public SmsSubscriptionFetcher(Context context) {
        this.context = context;
    }

    public boolean fetchSmsSubscription() {
        JSONArray rows = ServerCall.post(context, "getsmssubscription", new HashMap<>());
        if (rows == null) {
            return false;
        }
        SmsPurchaseStore packs = SmsPurchaseStore.getInstance(context);
        // The store is cleared only after a successful reply, but an empty reply leaves it empty.
        packs.clearAll();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && !row.isNull("orderid")) {
                // Missing dates and counts read as 0, and a missing multiplier reads as 1.
                packs.save(new BillItem(row.optString("orderid"), CustomersFetcher.opt(row, "gateway"),
                        CustomersFetcher.opt(row, "productid"), row.optLong("purchasedate"), row.optInt("smscount"),
                        row.optInt("usedcount"), row.optLong("expirydate"), CustomersFetcher.opt(row, "details"),
                        row.optInt("multiplier", 1)));
            }
        }
        return true;
    }
}
