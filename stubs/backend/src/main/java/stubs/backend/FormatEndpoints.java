// Stand-in for the app's backend (the real server can't be had): bill formats, business profiles, logos.
package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collections: "formats" and "profiles" keyed by the server token each create hands out (the row
 * keeps every field sent, the app's own token as "localtoken"); "logos" keyed by logo uri:
 * {imagetype, data: Base64 of the image bytes, encoding: "Base64" to hand the bytes out as Base64
 * text, else raw}. Logos are looked up in the company's own collection, then in Store.ALL.
 */
final class FormatEndpoints {
    private FormatEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("createbillformat2", true, req -> {
            JSONObject format = req.fields("formattype", "logouri", "bgimage", "customitems")
                    .put("localtoken", req.require("formattoken"));
            req.require("formattype");
            String token = store.newToken();
            store.put(req.token(), "formats", token, format.put("formattoken", token).put("updatedate", Store.now()));
            return Responses.ok("createbillformat2", new JSONArray().put(new JSONObject().put("formattoken", token)));
        });
        // 1006 for a format the company doesn't have (the caller takes that as already deleted).
        server.register("deletebillformat", true, req -> {
            if (store.remove(req.token(), "formats", req.require("formattoken")) == null) {
                throw Responses.badArgs("unknown format");
            }
            return Responses.ok();
        });
        server.register("createprofile2", true, req -> {
            JSONObject profile = req.fields("profilename", "firmname", "address1", "address2", "city", "state",
                    "country", "pincode", "tin", "email", "phone2", "header", "footer", "state_code", "customitems",
                    "searchprofile", "servingdetails")
                    .put("localtoken", req.require("profiletoken"))
                    .put("profiletype", (int) req.requireLong("profiletype"));
            // A profile sent again under the token it has here is updated in place.
            String token = store.get(req.token(), "profiles", req.param("profiletoken")) != null
                    ? req.param("profiletoken") : store.newToken();
            store.put(req.token(), "profiles", token, profile.put("profiletoken", token).put("updatedate", Store.now()));
            return Responses.ok("createprofile2", new JSONArray().put(new JSONObject().put("profiletoken", token)));
        });
        // The logo's type and a download URL on this server (GET), which hands out its bytes.
        server.register("getlogodetails1", true, req -> {
            String uri = req.require("logouri");
            JSONObject logo = store.get(req.token(), "logos", uri);
            if (logo == null) {
                logo = store.get(Store.ALL, "logos", uri);
            }
            if (logo == null) {
                throw Responses.badArgs("unknown logo");
            }
            boolean base64 = "Base64".equals(logo.optString("encoding"));
            String data = logo.getString("data");
            byte[] bytes = base64 ? data.getBytes(StandardCharsets.US_ASCII) : Base64.getDecoder().decode(data);
            return Responses.ok("getlogodetails1", new JSONArray().put(new JSONObject()
                    .put("imagetype", logo.getString("imagetype"))
                    .put("encoding", base64 ? "Base64" : JSONObject.NULL)
                    .put("downloadurl", server.publish(bytes))));
        });
    }
}
