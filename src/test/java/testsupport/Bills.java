package testsupport;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.Bill;
import app.storage.BillDatabase;

/** Bills kept on the device as the bill screen keeps them, for the report and customer tests. */
public final class Bills {
    private Bills() {
    }

    /** A bill line: name, quantity, unit price and its taxes ({"name", "percent", "type"} each). */
    public static JSONObject line(String name, double quantity, double price, JSONObject... taxes) throws JSONException {
        return new JSONObject().put("name", name).put("quantity", quantity).put("price", price)
                .put("tax", new JSONArray(java.util.Arrays.asList(taxes)).toString());
    }

    public static JSONObject tax(String name, double percent) throws JSONException {
        return new JSONObject().put("name", name).put("percent", String.valueOf(percent)).put("type", 0);
    }

    /** A bill's detail with these lines, billed to the payer of this GSTIN (none: null). */
    public static JSONObject detail(String payerGstin, JSONObject... lines) throws JSONException {
        JSONObject detail = new JSONObject().put("items", new JSONArray(java.util.Arrays.asList(lines)));
        return payerGstin != null ? detail.put("payerdetails", new JSONArray().put(new JSONObject().put("gstin", payerGstin)))
                : detail;
    }

    /**
     * Saves a bill of type ("0" sale, "1" purchase, "2" estimate) dated date for the customer, with
     * its detail (null: no lines) and the payments given ({"paymentitems": [...]} or null); answers its row id.
     */
    public static String add(Context context, String number, String type, String date, double amount, String customerToken,
                             String description, JSONObject detail, String payments) throws JSONException {
        if (detail == null) {
            detail = detail(null);
        }
        Bill bill = new Bill("bill-" + number, description, date, String.valueOf(amount), date, "1", detail.toString(), null,
                number, null, type, null, customerToken, null, "1", "gen-" + number, date, payments, true, "{}", "{}",
                customerToken);
        return BillDatabase.getInstance(context).saveLocalBill(bill);
    }
}
