package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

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

    /** The lines as "name x quantity", one a line, then the bill's link when it has one. */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        JSONArray items = content != null ? content.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                summary.append(item.optString("name")).append(" x ")
                        .append(new DecimalFormat("0.###").format(item.optDouble("quantity", 1))).append('\n');
            }
        }
        if (content != null && !content.isNull("shorturl")) {
            summary.append(content.optString("shorturl"));
        }
        return summary.toString().trim();
    }

    /**
     * The detail of a bill made on the device: its lines, taxes, charges, company, currency ([{"symbol"}];
     * kept as the symbol), payer details, discount, remarks, round-up, terms and notes (each left out when
     * null), whether it moves stock, its decimal places, bill type and date; subtotal and total from the lines.
     */
    public BillContent(JSONArray items, JSONArray taxes, JSONObject charges, JSONArray company, JSONArray currency,
                       JSONArray payerDetails, JSONObject discount, String remarks, Double roundup, String terms,
                       String notes, boolean updateInventory, int decimals, int billType, String date) {
        content = new JSONObject();
        double total = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            total += item != null ? item.optDouble("total", 0) : 0;
        }
        try {
            content.put("items", items).put("taxes", taxes).put("charges", charges).put("company", company)
                    .put("currency", currency != null ? currency.getJSONObject(0).getString("symbol") : null)
                    .put("payerdetails", payerDetails).put("discount", discount).put("remarks", remarks)
                    .put("roundup", roundup).put("terms", terms).put("notes", notes)
                    .put("updateinventory", updateInventory).put("decimals", decimals).put("billtype", billType)
                    .put("invoicedate", date).put("subtotal", total).put("total", total);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
