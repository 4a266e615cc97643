// Stand-in for the app's backend (the real server can't be had): orders shoppers place in the catalogue.
package stubs.backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collection "orders" keyed by ordertoken, rows in the shape getorders answers. Shoppers are not
 * part of the stand-in: tests and runs place orders with {@link #placeOrder}. The merchant moves an
 * order on with setorderstatus (ACCEPTED, REJECTED, PREPARED, SHIPPED, DELIVERED; any other state
 * answers 1006); an order already REJECTED, CANCELLED or DELIVERED answers result false.
 */
public final class OrderEndpoints {
    private static final Map<String, String> DATE_OF_STATE = new HashMap<>();

    static {
        DATE_OF_STATE.put("ACCEPTED", "orderaccepteddate");
        DATE_OF_STATE.put("REJECTED", "orderrejecteddate");
        DATE_OF_STATE.put("PREPARED", "orderreadydate");
        DATE_OF_STATE.put("SHIPPED", "ordershippeddate");
        DATE_OF_STATE.put("DELIVERED", "ordercompleteddate");
    }

    private OrderEndpoints() {
    }

    /** Places an OPEN order with the company of token, as a shopper would; answers the stored row. */
    public static JSONObject placeOrder(Store store, String token, JSONObject customerDetails, JSONObject orderDetail)
            throws Exception {
        long now = Store.now();
        String orderToken = store.newToken();
        JSONObject order = new JSONObject().put("ordertoken", orderToken)
                .put("ordernumber", String.valueOf(store.rows(token, "orders").size() + 1))
                .put("customerdetails", customerDetails).put("orderdetail", orderDetail).put("orderstate", "OPEN")
                .put("orderplaceddate", now).put("orderaccepteddate", 0).put("orderrejecteddate", 0)
                .put("orderreadydate", 0).put("ordershippeddate", 0).put("ordercompleteddate", 0)
                .put("ordercancelleddate", 0).put("orderupdatedate", now).put("billtoken", JSONObject.NULL);
        store.put(token, "orders", orderToken, order);
        return order;
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        // One order by ordertoken, or a page (startindex, numorders) of the orders changed since updatedate.
        server.register("getorders", true, req -> {
            if (req.param("ordertoken") != null) {
                return Responses.ok("getorders", new JSONArray().put(existing(store, req)));
            }
            return Responses.ok("getorders", Responses.page(store.rows(req.token(), "orders"), "orderupdatedate",
                    req.time("updatedate"), req.optLong("startindex", 0), req.optLong("numorders", 150)));
        });
        server.register("setorderstatus", true, req -> {
            JSONObject order = existing(store, req);
            String state = req.require("orderstatus");
            String dateField = DATE_OF_STATE.get(state);
            if (dateField == null) {
                throw Responses.badArgs("unknown order state");
            }
            String current = order.getString("orderstate");
            boolean result = !"REJECTED".equals(current) && !"CANCELLED".equals(current) && !"DELIVERED".equals(current);
            if (result) {
                long now = Store.now();
                order.put("orderstate", state).put(dateField, now).put("orderupdatedate", now);
                store.put(req.token(), "orders", order.getString("ordertoken"), order);
            }
            return Responses.ok("setorderstatus", new JSONArray().put(new JSONObject().put("result", result)));
        });
        server.register("deleteorder", true, req -> {
            boolean deleted = store.delete(req.token(), "orders", req.require("ordertoken")) != null;
            return Responses.ok("deleteorder", new JSONArray().put(new JSONObject().put("result", deleted)));
        });
        // The bill must be one of the company's bills.
        server.register("linktoinvoice", true, req -> {
            JSONObject order = existing(store, req);
            String billToken = req.require("billtoken");
            if (store.get(req.token(), BillEndpoints.BILLS, billToken) == null) {
                throw Responses.badArgs("unknown bill");
            }
            order.put("billtoken", billToken).put("orderupdatedate", Store.now());
            store.put(req.token(), "orders", order.getString("ordertoken"), order);
            return Responses.ok();
        });
    }

    /** A copy of the order of the request's ordertoken; 1006 when unknown. */
    private static JSONObject existing(Store store, Request req) throws Exception {
        JSONObject order = store.get(req.token(), "orders", req.require("ordertoken"));
        if (order == null) {
            throw Responses.badArgs("unknown order");
        }
        return new JSONObject(order.toString());
    }
}
