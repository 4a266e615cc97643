/*
 * Turns a list of customers into the JSON body for the server, with one row per customer keyed by
 * its token. The add payload also carries name, phone and email, while the delete payload carries
 * the token alone. Both go through build, which returns null if any put fails.
 */
package invoice;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.CustomerInfo;

/**
 * The customer list the server takes: {"customers":[{"customertoken", "name", "phone", "email"}]}.
 */
public class CustomerPayloadBuilder {
    private final List<CustomerInfo> customers;

    public CustomerPayloadBuilder(List<CustomerInfo> customers) {
        this.customers = customers;
    }

    public JSONObject buildAddPayload() {
        return build(true);
    }

    /** Only the tokens of the customers to delete. */
    public JSONObject buildDeletePayload() {
        return build(false);
    }

    private JSONObject build(boolean details) {
        JSONArray array = new JSONArray();
        try {
            for (CustomerInfo customer : customers) {
                JSONObject row = new JSONObject().put("customertoken", customer.getCustomerToken());
                if (details) {
                    // Chained puts on the same row; a getter that returns null leaves that key
                    // out, since org.json's put with a null value removes the key.
                    row.put("name", customer.getName()).put("phone", customer.getPhone()).put("email", customer.getEmail());
                }
                array.put(row);
            }
            return new JSONObject().put("customers", array);
        } catch (JSONException e) {
            return null;
        }
    }
}
