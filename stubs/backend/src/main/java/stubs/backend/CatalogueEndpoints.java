// Stand-in for the app's backend (the real server can't be had): the online catalogue.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collection "catalogues" keyed by profile token ("" = the company's default catalogue):
 * {cataloguetoken, profiletoken, alias}; the URL is this server's base URL + "catalogue/" + alias
 * (or catalogue token). Aliases are unique across companies: Store.ALL, "aliases", keyed by the
 * lower-case alias: {token, cataloguetoken}; a taken alias answers 1006. Collection "reviews"
 * (any key): {profiletoken, name, rating, review, updatedate}, written by shoppers, so put by tests
 * and runs.
 */
final class CatalogueEndpoints {
    private CatalogueEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        // reset=1 gives the catalogue a new token. A profile token must be one of the company's profiles.
        server.register("getcatalogueurl", true, req -> {
            String profile = req.param("profiletoken") == null ? "" : req.param("profiletoken");
            if (!profile.isEmpty() && store.get(req.token(), "profiles", profile) == null) {
                throw Responses.badArgs("unknown profile");
            }
            JSONObject catalogue = store.get(req.token(), "catalogues", profile);
            if (catalogue == null || "1".equals(req.param("reset"))) {
                catalogue = new JSONObject().put("profiletoken", profile).put("cataloguetoken", store.newToken())
                        .put("alias", catalogue == null ? JSONObject.NULL : catalogue.get("alias"));
                store.put(req.token(), "catalogues", profile, catalogue);
            }
            String alias = catalogue.isNull("alias") ? null : catalogue.getString("alias");
            return Responses.ok("getcatalogueurl", new JSONArray().put(new JSONObject()
                    .put("URI", server.baseUrl() + "catalogue/" + (alias != null ? alias : catalogue.getString("cataloguetoken")))
                    .put("alias", catalogue.get("alias")).put("token", catalogue.getString("cataloguetoken"))));
        });
        server.register("setalias", true, req -> {
            String catalogueToken = req.require("cataloguetoken");
            String alias = req.require("alias");
            JSONObject catalogue = null;
            for (JSONObject row : store.rows(req.token(), "catalogues")) {
                if (catalogueToken.equals(row.getString("cataloguetoken"))) {
                    catalogue = new JSONObject(row.toString());
                }
            }
            JSONObject owner = store.get(Store.ALL, "aliases", alias.toLowerCase());
            if (catalogue == null || owner != null && !catalogueToken.equals(owner.getString("cataloguetoken"))) {
                throw Responses.badArgs(catalogue == null ? "unknown catalogue" : "alias taken");
            }
            if (!catalogue.isNull("alias")) {
                store.remove(Store.ALL, "aliases", catalogue.getString("alias").toLowerCase());
            }
            store.put(Store.ALL, "aliases", alias.toLowerCase(), new JSONObject().put("token", req.token())
                    .put("cataloguetoken", catalogueToken));
            store.put(req.token(), "catalogues", catalogue.getString("profiletoken"), catalogue.put("alias", alias));
            return Responses.ok();
        });
        server.register("getmerchantcatalogueratings", true, req -> {
            String profile = req.require("profiletoken");
            JSONArray reviews = new JSONArray();
            double sum = 0;
            for (JSONObject review : store.rows(req.token(), "reviews")) {
                if (profile.equals(review.optString("profiletoken"))) {
                    reviews.put(review);
                    sum += review.getInt("rating");
                }
            }
            JSONObject ratings = new JSONObject().put("count", reviews.length())
                    .put("average", reviews.length() == 0 ? 0 : sum / reviews.length());
            return Responses.okObject("getmerchantcatalogueratings",
                    new JSONObject().put("ratings", ratings).put("reviews", reviews));
        });
    }
}
