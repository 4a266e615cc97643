package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payments recorded on a bill: {"paymentitems":[{"type", "date", "amount", "note", "refund",
 * "charge"}]}, in the order they were made.
 */
public class Payment {
    private final JSONArray items;

    public Payment() {
        items = new JSONArray();
    }

    public Payment(JSONObject json) throws JSONException {
        items = json.has("paymentitems") ? json.getJSONArray("paymentitems") : new JSONArray();
    }

    /** Adds a payment (position -1) or replaces the one at position. */
    public void addPayment(String type, String date, double amount, String note, boolean refund, int position,
                           double charge) {
        JSONObject item = new JSONObject();
        try {
            item.put("type", type).put("date", date).put("amount", amount).put("note", note)
                    .put("refund", refund).put("charge", charge);
            items.put(position < 0 ? items.length() : position, item);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The payments less the refunds. */
    public double getAmountPaid() {
        double paid = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                paid += item.optBoolean("refund") ? -item.optDouble("amount", 0) : item.optDouble("amount", 0);
            }
        }
        return paid;
    }

    /** The date of the last payment, or null when there is none. */
    public String getDate() {
        JSONObject last = items.optJSONObject(items.length() - 1);
        return last != null && !last.isNull("date") ? last.optString("date") : null;
    }

    public String toJson() {
        try {
            return new JSONObject().put("paymentitems", items).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payment at the position, or null. */
    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    /** The payment methods the payment gateway (Razorpay) reports, by code, with the name shown for each. */
    public static final java.util.Map<String, String> methods = new java.util.HashMap<>();

    static {
        methods.put("card", "Card");
        methods.put("netbanking", "Net banking");
        methods.put("upi", "UPI");
        methods.put("wallet", "Wallet");
        methods.put("emi", "EMI");
    }
}
