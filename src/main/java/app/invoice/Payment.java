package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payments received on a bill: {"paymentitems": [{"type", "amount", "date", "note"}, ...]}.
 */
public class Payment {
    private final JSONObject json;

    public Payment() {
        this(new JSONObject());
    }

    public Payment(JSONObject json) {
        this.json = json;
        if (json.optJSONArray("paymentitems") == null) {
            try {
                json.put("paymentitems", new JSONArray());
            } catch (JSONException e) {
                // a fixed key and an array are always accepted
            }
        }
    }

    private JSONArray items() {
        return json.optJSONArray("paymentitems");
    }

    /** The sum of the amounts received. */
    public double getPaidAmount() {
        double paid = 0;
        for (int i = 0; i < items().length(); i++) {
            JSONObject item = items().optJSONObject(i);
            paid += item != null ? item.optDouble("amount", 0) : 0;
        }
        return paid;
    }

    /** The date of the last payment, or null when there is none. */
    public String getDate() {
        JSONObject last = items().optJSONObject(items().length() - 1);
        return last != null ? last.optString("date", null) : null;
    }

    public String getItemsJson() {
        return json.toString();
    }

    /** One payment received; a position of -1 adds it, another replaces the payment there. */
    public void putItem(int position, String type, double amount, String date, String note) {
        try {
            JSONObject item = new JSONObject().put("type", type).put("amount", amount).put("date", date)
                    .put("note", note);
            items().put(position < 0 ? items().length() : position, item);
        } catch (JSONException e) {
            // only finite amounts reach here
        }
    }

    /** The payment at the position, or null. */
    public JSONObject getItem(int position) {
        return items().optJSONObject(position);
    }

    public void removeItem(int position) {
        items().remove(position);
    }
}
