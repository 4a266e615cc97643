// Stand-in for the app's backend (the real server can't be had): customers, products, stock.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collections: "customers" keyed by customertoken and "products" keyed by product token (the rows
 * as sent; a product row also gets "itemtoken" and "publish", the names the app's LineItem reads);
 * "productimages" keyed "producttoken/imageindex"; "inventory" keyed by inventorytoken. Payloads:
 * customerdetails = {"customers":[{"customertoken":s, ...}]}; productlist =
 * {"products":[{"producttoken" (or "itemtoken"):s, ...}]}; publishproducts
 * {"products":[{"producttoken":s,"unpublish":"0"|"1"}]}. Removals go through Store.delete.
 */
final class CustomerProductEndpoints {
    private CustomerProductEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("addcustomers", true, req -> {
            for (JSONObject customer : list(req, "customerdetails", "customers", "customertoken")) {
                store.put(req.token(), "customers", key(customer, "customertoken"), customer.put("updatedate", Store.now()));
            }
            return Responses.ok();
        });
        server.register("deletecustomers", true, req -> {
            for (JSONObject customer : list(req, "customerdetails", "customers", "customertoken")) {
                store.delete(req.token(), "customers", key(customer, "customertoken"));
            }
            return Responses.ok();
        });
        server.register("addproducts", true, req -> {
            for (JSONObject product : list(req, "productlist", "products", "producttoken")) {
                String token = productToken(product);
                JSONObject old = store.get(req.token(), "products", token);
                product.put("producttoken", token).put("itemtoken", token).put("updatedate", Store.now());
                if (!product.has("publish")) {
                    product.put("publish", old != null && old.optBoolean("publish"));
                }
                store.put(req.token(), "products", token, product);
            }
            return Responses.ok();
        });
        server.register("deleteproducts", true, req -> {
            for (JSONObject product : list(req, "productlist", "products", "producttoken")) {
                store.delete(req.token(), "products", productToken(product));
            }
            return Responses.ok();
        });
        // 1006 when a product of the list is unknown (nothing is changed then).
        server.register("publishproducts", true, req -> {
            JSONObject[] items = list(req, "productlist", "products", "producttoken");
            for (JSONObject item : items) {
                if (store.get(req.token(), "products", productToken(item)) == null) {
                    throw Responses.badArgs("unknown product");
                }
            }
            for (JSONObject item : items) {
                JSONObject product = new JSONObject(store.get(req.token(), "products", productToken(item)).toString());
                product.put("publish", !"1".equals(item.optString("unpublish"))).put("updatedate", Store.now());
                store.put(req.token(), "products", productToken(item), product);
            }
            return Responses.ok();
        });
        // 1006 for an image the company doesn't have (the caller takes that as already deleted).
        server.register("deleteproductimage", true, req -> {
            String key = req.require("producttoken") + "/" + req.requireLong("imageindex");
            if (store.delete(req.token(), "productimages", key) == null) {
                throw Responses.badArgs("unknown image");
            }
            return Responses.ok();
        });
        // Answers {"addinventory":[{"inventorytoken"}]}; an entry sent again with the same
        // generatorid (a retry) gets the token of the one already stored.
        server.register("addinventory", true, req -> {
            String generatorId = req.require("generatorid");
            for (JSONObject row : store.rows(req.token(), "inventory")) {
                if (generatorId.equals(row.optString("generatorid"))) {
                    return inventoryToken(row.getString("inventorytoken"));
                }
            }
            double quantity;
            try {
                quantity = Double.parseDouble(req.require("quantity"));
            } catch (NumberFormatException e) {
                throw Responses.badArgs("quantity");
            }
            String token = store.newToken();
            JSONObject entry = req.fields("producttoken", "generatorid", "type", "price", "description",
                    "inventorydate", "localdate", "batchnumber", "expiry");
            req.require("producttoken");
            req.require("type");
            store.put(req.token(), "inventory", token, entry.put("quantity", quantity)
                    .put("inventorytoken", token).put("updatedate", Store.now()));
            return inventoryToken(token);
        });
        server.register("deleteinventory", true, req -> {
            if (store.delete(req.token(), "inventory", req.require("inventorytoken")) == null) {
                throw Responses.badArgs("unknown inventory entry");
            }
            return Responses.ok();
        });
    }

    private static JSONArray inventoryToken(String token) throws Exception {
        return Responses.ok("addinventory", new JSONArray().put(new JSONObject().put("inventorytoken", token)));
    }

    /**
     * The rows of payload field param: {name:[{keyField:s, ...}, ...]}; 1006 when it is not that
     * shape (checked before anything is changed).
     */
    private static JSONObject[] list(Request req, String param, String name, String keyField) throws Exception {
        JSONArray array = req.requireObject(param).optJSONArray(name);
        if (array == null) {
            throw Responses.badArgs(param + " without " + name);
        }
        JSONObject[] rows = new JSONObject[array.length()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = array.optJSONObject(i);
            if (rows[i] == null) {
                throw Responses.badArgs(param + " holds a non-object");
            }
            key(rows[i], "producttoken".equals(keyField) && !rows[i].has(keyField) ? "itemtoken" : keyField);
        }
        return rows;
    }

    private static String key(JSONObject row, String field) throws Responses.Failure {
        String key = row.optString(field, "");
        if (key.isEmpty() || row.isNull(field)) {
            throw Responses.badArgs("missing " + field);
        }
        return key;
    }

    private static String productToken(JSONObject row) throws Responses.Failure {
        return key(row, row.has("producttoken") ? "producttoken" : "itemtoken");
    }
}
