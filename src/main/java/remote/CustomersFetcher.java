package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;

/**
 * Brings the company's customers from the server (getcustomers) into the customer store.
 */
public class CustomersFetcher {
    private final Context context;

    public CustomersFetcher(Context context) {
        this.context = context;
    }

    /** Every customer the server holds, stored as synced; false when the call failed. */
    public boolean fetchCustomers() {
        JSONArray rows = ServerCall.post(context, "getcustomers", new HashMap<>());
        if (rows == null) {
            return false;
        }
        CustomerRepository customers = CustomerRepository.getInstance(context);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && !row.optString("customertoken").isEmpty()) {
                customers.addCustomer(new CustomerInfo(row.optString("customertoken"), opt(row, "phone"),
                        opt(row, "name"), opt(row, "email"), 1));
            }
        }
        return true;
    }

    static String opt(JSONObject row, String name) {
        return row.isNull(name) ? null : row.optString(name);
    }
}
