// Stand-in for the app's backend (the real server can't be had): the plan catalogue and SMS packs.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalogue is server data: a test or run puts it under Store.ALL, "plans", keyed by product id
 * (the same rows orderrazorpaysubscription prices from their "amount"). Plans have type
 * "subscription" and the fields the plan screens read (productId, title, description, price,
 * price_currency_code, subscriptionPeriod, ismulticompany, discount, DetailedDescription); SMS packs
 * have type "smspack" and productid, name, description, price, currency, features, discount,
 * countrycode. A company in India gets the packs sold in India ("IN"), any other the rest. Nothing
 * here grants a plan or a pack (see PaymentEndpoints).
 */
final class SubscriptionEndpoints {
    private SubscriptionEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("getsubscriptions", false, req -> {
            JSONArray plans = new JSONArray();
            for (JSONObject row : store.rows(Store.ALL, "plans")) {
                if ("subscription".equals(row.optString("type"))) {
                    plans.put(row);
                }
            }
            return Responses.ok("getsubscriptions", plans);
        });
        server.register("getsmspacks", true, req -> {
            boolean india = "IN".equals(req.company().countrycode);
            JSONArray packs = new JSONArray();
            for (JSONObject row : store.rows(Store.ALL, "plans")) {
                if ("smspack".equals(row.optString("type")) && india == "IN".equals(row.optString("countrycode"))) {
                    packs.put(row);
                }
            }
            return Responses.ok("getsmspacks", packs);
        });
    }
}
