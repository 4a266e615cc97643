// Stand-in for the app's backend (the real server can't be had): what the background sync reads back.
package stubs.backend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company's collections as the sync fetchers read them (getproducts, getcustomers, getinventory,
 * getcategories, getprofiles, getbillformats: every row), updates of products and formats, profile
 * deletion, the deletions log (getdeletedtokens: collection "deleted" since updatedate), product
 * images ("productimages" keyed "producttoken/imageindex": {producttoken, imageindex, image
 * (Base64), updatedate}) and the version check (Store.ALL, "versions", "minimum": {versioncode},
 * put by tests and runs; none = no upgrade needed). "categories" ({name}) is written by the
 * catalogue's web side, so put by tests and runs. The licence side: getsubscriptionstatus always
 * answers status 2010 (no subscription) with no plan; getsmssubscription answers the company's
 * "smssubscription" rows (SMS packs granted to it: nothing grants one, so only tests put them).
 */
final class SyncEndpoints {
    private SyncEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        String[][] lists = {{"getproducts", "products"}, {"getcustomers", "customers"}, {"getinventory", "inventory"},
                {"getcategories", "categories"}, {"getprofiles", "profiles"}, {"getbillformats", "formats"}};
        for (final String[] list : lists) {
            server.register(list[0], true, req -> Responses.ok(list[0], new JSONArray(store.rows(req.token(), list[1]))));
        }
        // Every product of the list must be known (1006 otherwise, nothing changed).
        server.register("updateproducts", true, req -> {
            JSONArray products = req.requireObject("productlist").optJSONArray("products");
            if (products == null) {
                throw Responses.badArgs("productlist without products");
            }
            for (int i = 0; i < products.length(); i++) {
                if (store.get(req.token(), "products", products.getJSONObject(i).optString("itemtoken")) == null) {
                    throw Responses.badArgs("unknown product");
                }
            }
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String token = product.getString("itemtoken");
                store.put(req.token(), "products", token, product.put("producttoken", token).put("updatedate", Store.now()));
            }
            return Responses.ok();
        });
        // 1006 for a format the company doesn't have.
        server.register("updatebillformat", true, req -> {
            JSONObject format = store.get(req.token(), "formats", req.require("formattoken"));
            if (format == null) {
                throw Responses.badArgs("unknown format");
            }
            JSONObject update = req.fields("formattype", "logouri", "bgimage", "customitems");
            format = new JSONObject(format.toString());
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                format.put(key, update.get(key));
            }
            store.put(req.token(), "formats", req.param("formattoken"), format.put("updatedate", Store.now()));
            return Responses.ok();
        });
        // Deleting a profile the company doesn't have (any more) answers ok.
        server.register("deleteprofile", true, req -> {
            store.delete(req.token(), "profiles", req.require("profiletoken"));
            return Responses.ok();
        });
        server.register("getdeletedtokens", true, req -> {
            long since = req.time("updatedate");
            JSONArray rows = new JSONArray();
            for (JSONObject row : store.rows(req.token(), "deleted")) {
                if (row.getLong("updatedate") >= since) {
                    rows.put(row);
                }
            }
            return Responses.ok("getdeletedtokens", rows);
        });
        server.register("uploadproductimage", true, req -> {
            String token = req.require("producttoken");
            long index = req.requireLong("imageindex");
            store.put(req.token(), "productimages", token + "/" + index, new JSONObject().put("producttoken", token)
                    .put("imageindex", index).put("image", req.require("image")).put("updatedate", Store.now()));
            return Responses.ok();
        });
        server.register("getproductimageindices", true, req -> {
            JSONArray rows = new JSONArray();
            for (JSONObject image : store.rows(req.token(), "productimages")) {
                rows.put(new JSONObject().put("producttoken", image.get("producttoken"))
                        .put("imageindex", image.get("imageindex")).put("updatedate", image.get("updatedate")));
            }
            return Responses.ok("getproductimageindices", rows);
        });
        // 1006 for an image the company doesn't have.
        server.register("getproductimage", true, req -> {
            JSONObject image = store.get(req.token(), "productimages",
                    req.require("producttoken") + "/" + req.requireLong("imageindex"));
            if (image == null) {
                throw Responses.badArgs("unknown image");
            }
            return Responses.ok("getproductimage", new JSONArray().put(new JSONObject().put("image", image.get("image"))));
        });
        server.register("checkversion", true, req -> {
            JSONObject minimum = store.get(Store.ALL, "versions", "minimum");
            boolean upgrade = minimum != null && req.requireLong("versioncode") < minimum.getLong("versioncode");
            return Responses.ok("checkversion", new JSONArray().put(new JSONObject().put("upgrade", upgrade)));
        });
        server.register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                new JSONArray().put(new JSONObject().put("status", 2010).put("plancode", 0))));
        server.register("getsmssubscription", true, req -> Responses.ok("getsmssubscription",
                new JSONArray(store.rows(req.token(), "smssubscription"))));
    }
}
