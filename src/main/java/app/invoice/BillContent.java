package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of a bill (its JSON object text), into which the bill's share link is written.
 */
public class BillContent {
    private JSONObject content;

    public BillContent(String json) {
        try {
            content = new JSONObject(json);
        } catch (JSONException e) {
            content = null;
        }
    }

    /** Writes the link under "shorturl"; false when the detail is not a JSON object. */
    public boolean setShortUrl(String url) {
        if (content == null) {
            return false;
        }
        try {
            content.put("shorturl", url);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String toJson() {
        return content != null ? content.toString() : null;
    }

    /** The addresses of the parties the bill is for (its "payerdetails"), or null when it has none. */
    public org.json.JSONArray getAddressArray() {
        return content != null ? content.optJSONArray("payerdetails") : null;
    }

    /** The stock entry the bill makes: its first line's product and quantity, kept under the bill's token. */
    public InventoryItem toEntity(Bill bill) {
        org.json.JSONArray lines = content != null ? content.optJSONArray("items") : null;
        JSONObject line = lines != null ? lines.optJSONObject(0) : null;
        return new InventoryItem(line != null ? line.optString("itemtoken", null) : null, bill.getToken(), bill.getType(),
                line != null ? line.optDouble("quantity", 0) : 0, line != null ? line.optString("rate", null) : null,
                bill.getDescription(), bill.getDate(), bill.getDate(), null, null, null);
    }
}
