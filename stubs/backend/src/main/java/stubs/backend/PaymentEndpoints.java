// Stand-in for the app's backend (the real server can't be had): payment methods, purchases, plans.
package stubs.backend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in is the licence side and always stays unpaid / unsubscribed: purchases and Razorpay
 * orders are recorded ("purchases", "smspurchases" keyed by purchase token; Store.ALL
 * "razorpayorders" keyed by order id) but never make the account paid, payment verification is
 * refused (status "Failed") and the demo package is not granted. Plan prices are server data: a
 * test or run puts them under Store.ALL, "plans", keyed by product id: {amount, currency}; an
 * unknown product answers 1006. Payment methods: collection "paymentmethods", key "methods",
 * {paymentmethods: JSON object text}; every "vpa" in it must look like handle@provider (1006
 * otherwise).
 */
final class PaymentEndpoints {
    /** Key id the stand-in hands to the Razorpay checkout; it is no real merchant key. */
    static final String RAZORPAY_KEY = "rzp_stand_in";

    private PaymentEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("setpaymentmethods", true, req -> {
            JSONObject methods = req.requireObject("paymentmethods");
            checkVpas(methods);
            store.put(req.token(), "paymentmethods", "methods", new JSONObject()
                    .put("paymentmethods", methods.toString()).put("updatedate", Store.now()));
            return Responses.ok();
        });
        server.register("getpaymentmethods", true, req -> {
            JSONArray rows = new JSONArray();
            JSONObject methods = store.get(req.token(), "paymentmethods", "methods");
            if (methods != null) {
                rows.put(new JSONObject().put("paymentmethods", methods.getString("paymentmethods")));
            }
            return Responses.ok("getpaymentmethods", rows);
        });
        server.register("addpurchase", true, req -> {
            store.put(req.token(), "purchases", req.require("purchasetoken"), purchase(req).put("autoRenewing",
                    "1".equals(req.param("autoRenewing"))));
            return Responses.ok();
        });
        server.register("addsmsgooglepurchase", true, req -> {
            store.put(req.token(), "smspurchases", req.require("purchasetoken"), purchase(req));
            return Responses.ok();
        });
        // No session token: the account is found by its unique code (1001 when unknown).
        server.register("orderrazorpaysubscription", false, req -> {
            Store.Company company = store.companyByUniqueCode(req.requireLong("uniquecode"));
            if (company == null) {
                throw new Responses.Failure(Responses.AUTH, "unknown account");
            }
            JSONObject plan = store.get(Store.ALL, "plans", req.require("productid"));
            String currency = req.require("currency");
            if (plan == null) {
                throw Responses.badArgs("unknown product");
            }
            String orderId = "order_" + store.newToken().substring(0, 14);
            JSONObject order = req.fields("productid", "currency", "promocode").put("orderid", orderId)
                    .put("uniquecode", company.uniquecode).put("amount", plan.getDouble("amount"))
                    .put("status", "created").put("updatedate", Store.now());
            store.put(Store.ALL, "razorpayorders", orderId, order);
            return Responses.okObject("orderrazorpaysubscription", new JSONObject().put("amount", plan.getDouble("amount"))
                    .put("apikey", RAZORPAY_KEY).put("currency", currency)
                    .put("email", AccountEndpoints.nullable(company.user.email))
                    .put("name", company.name != null ? company.name : "")
                    .put("orderid", orderId).put("telephone", AccountEndpoints.nullable(company.user.telephone))
                    .put("uniquecode", String.valueOf(company.uniquecode)));
        });
        // Always refused: the payment is recorded on its order and the account stays unpaid.
        server.register("handlerazorpayresponse", false, req -> {
            JSONObject order = store.get(Store.ALL, "razorpayorders", req.require("razorpay_order_id"));
            if (order == null) {
                throw Responses.badArgs("unknown order");
            }
            order = new JSONObject(order.toString()).put("status", "refused")
                    .put("paymentid", req.require("razorpay_payment_id")).put("updatedate", Store.now());
            req.require("razorpay_signature");
            store.put(Store.ALL, "razorpayorders", order.getString("orderid"), order);
            return Responses.okObject("handlerazorpayresponse", new JSONObject().put("status", "Failed")
                    .put("message", "The payment could not be verified."));
        });
        // The claim is recorded under "democlaims" and refused.
        server.register("claimdemopackage", true, req -> {
            String name = req.require("packagename");
            store.put(req.token(), "democlaims", name, new JSONObject().put("packagename", name)
                    .put("updatedate", Store.now()));
            return Responses.okObject("claimdemopackage", new JSONObject().put("status", false)
                    .put("message", "The demo package is not available."));
        });
    }

    private static JSONObject purchase(Request req) throws Exception {
        req.require("productId");
        return req.fields("productId", "purchasetoken", "purchaseTime", "purchaseState").put("updatedate", Store.now());
    }

    /** Every "vpa" value anywhere in the object must be handle@provider. */
    private static void checkVpas(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ("vpa".equalsIgnoreCase(key) && !object.getString(key).matches("[A-Za-z0-9._-]+@[A-Za-z0-9.]+")) {
                    throw Responses.badArgs("invalid VPA");
                }
                checkVpas(object.get(key));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                checkVpas(((JSONArray) value).get(i));
            }
        }
    }
}
