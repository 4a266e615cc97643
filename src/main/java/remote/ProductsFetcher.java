package remote;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.invoice.LineItem;
import app.storage.ProductRepository;

/**
 * Brings the company's products from the server (getproducts) into the product store.
 */
public class ProductsFetcher {
    private final Context context;

    public ProductsFetcher(Context context) {
        this.context = context;
    }

    /** Every product the server holds, stored as synced; false when the call failed. */
    public boolean fetchProducts() {
        JSONArray rows = ServerCall.post(context, "getproducts", new HashMap<>());
        if (rows == null) {
            return false;
        }
        ArrayList<LineItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i) != null) {
                items.add(new LineItem(rows.optJSONObject(i)));
            }
        }
        ProductRepository.getInstance(context).saveProducts(items);
        return true;
    }
}
