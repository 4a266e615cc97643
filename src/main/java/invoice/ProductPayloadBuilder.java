/*
 * Wraps a list of items into the products JSON array the server takes. Add and update give the
 * same body: the item's own JSON plus its publish flag. Delete sends rows holding only itemtoken.
 * The token is put last, so it overwrites any itemtoken the item JSON already held.
 */
package invoice;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.LineItem;

/**
 * The product list the server takes: {"products":[item JSON with "itemtoken" and "publish"]}.
 */
public class ProductPayloadBuilder {
    private final List<LineItem> items;

    public ProductPayloadBuilder(List<LineItem> items) {
        this.items = items;
    }

    public JSONObject buildAddPayload() {
        return build(true);
    }

    public JSONObject buildUpdatePayload() {
        return build(true);
    }

    /** Only the tokens of the products to delete. */
    public JSONObject buildDeletePayload() {
        return build(false);
    }

    private JSONObject build(boolean details) {
        JSONArray array = new JSONArray();
        try {
            for (LineItem item : items) {
                JSONObject row = details ? item.toJson().put("publish", item.isPublished()) : new JSONObject();
                array.put(row.put("itemtoken", item.getItemToken()));
            }
            return new JSONObject().put("products", array);
        } catch (JSONException e) {
            // One JSONException drops the whole payload, not just the row that failed.
            return null;
        }
    }
}
