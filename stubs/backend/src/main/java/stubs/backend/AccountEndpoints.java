// Stand-in for the app's backend (the real server can't be had): sign-in, companies, session.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in is not rebuilt: verify (Google) and verifyfb (Facebook) take the identity the app sends
 * (the e-mail, or the Facebook token) and find or create that user's admin company; both answer
 * under "verify". A new user is named after what the app sends: the e-mail's local part, or
 * "Facebook " and the token's last six characters (the Graph API that names it can't be reached);
 * its company starts with one business profile, as getprofiles hands it to the app. createcompany,
 * getcompanylist and getcompanytoken act on the token's user.
 */
final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        server.register("verify", false, req -> {
            String email = req.require("email");
            req.require("tokenid");
            return verified(store, email, "gmail", email.replaceFirst("@.*", ""), email);
        });
        server.register("verifyfb", false, req -> {
            String token = req.require("tokenid");
            return verified(store, token, "facebook", "Facebook " + token.substring(Math.max(0, token.length() - 6)), null);
        });
        server.register("logout", true, req -> {
            store.signOut(req.token());
            return Responses.ok();
        });
        server.register("createcompany", true, req -> {
            Store.Company c = store.createChild(req.company().user, req.require("name"));
            return Responses.ok("createcompany", new JSONArray().put(new JSONObject().put("name", c.name).put("pubtoken", c.pubtoken)));
        });
        server.register("updatecompany", true, req -> {
            req.company().name = req.require("name");
            return Responses.ok();
        });
        server.register("getcompanylist", true, req -> {
            JSONArray rows = new JSONArray();
            for (Store.Company c : req.company().user.children) {
                rows.put(new JSONObject().put("name", c.name).put("pubtoken", c.pubtoken));
            }
            return Responses.ok("getcompanylist", rows);
        });
        server.register("getcompanytoken", true, req -> {
            Store.Company c = store.companyByPubtoken(req.require("pubtoken"));
            if (c == null || c.user != req.company().user) {
                throw Responses.badArgs("not a company of this account");
            }
            return Responses.ok("getcompanytoken", new JSONArray().put(new JSONObject().put("name", c.name)
                    .put("pubtoken", c.pubtoken).put("enckey", c.enckey).put("token", c.token)
                    .put("countrycode", nullable(c.countrycode)).put("uniquecode", c.uniquecode)));
        });
        server.register("registercountrycode", true, req -> {
            req.company().countrycode = req.require("countrycode");
            return Responses.ok();
        });
        // A telephone number: an optional "+", then 6 to 15 digits (spaces and dashes allowed between).
        server.register("registertelephone", true, req -> {
            String telephone = req.require("telephone");
            if (!telephone.replaceAll("[ -]", "").matches("\\+?[0-9]{6,15}")) {
                throw Responses.badArgs("not a telephone number");
            }
            req.company().user.telephone = telephone;
            return Responses.ok();
        });
        // The device's push token, kept per company.
        server.register("updategcmtoken", true, req -> {
            String gcmtoken = req.require("gcmtoken");
            store.put(req.token(), "gcmtokens", gcmtoken, new JSONObject().put("gcmtoken", gcmtoken));
            return Responses.ok();
        });
        // Approves a desktop ("windows") login waiting with this code; kept under "logins" by code.
        server.register("initiateloginwithcode", true, req -> {
            long code = req.requireLong("code");
            store.put(req.token(), "logins", String.valueOf(code), new JSONObject().put("code", code)
                    .put("fcmtoken", nullable(req.param("fcmtoken"))).put("logininfo", nullable(req.param("logininfo")))
                    .put("loginmethod", nullable(req.param("loginmethod"))));
            return Responses.ok();
        });
        server.register("addfeedback", true, req -> {
            JSONObject row = new JSONObject().put("content", req.require("content"))
                    .put("rating", nullable(req.param("rating"))).put("type", nullable(req.param("type")));
            store.put(req.token(), "feedback", store.newToken(), row);
            return Responses.ok();
        });
        // Ads go to every company: a test or run puts them under Store.ALL, "admessages", keyed by ad
        // token: {title, content, expiry}.
        server.register("getadmessage", true, req -> {
            JSONArray rows = new JSONArray();
            JSONObject ad = store.get(Store.ALL, "admessages", req.require("adtoken"));
            if (ad != null) {
                rows.put(ad);
            }
            return Responses.ok("getadmessage", rows);
        });
    }

    /** Signs the identity in; a new account's company starts with one business profile, named after it. */
    private static JSONArray verified(Store store, String identity, String logintype, String name, String email)
            throws Exception {
        boolean known = store.user(identity) != null;
        Store.User user = store.signIn(identity, logintype, name, email);
        Store.Company c = user.adminCompany;
        if (!known) {
            String token = store.newToken();
            store.put(c.token, "profiles", token, new JSONObject().put("profiletoken", token).put("profiletype", 0)
                    .put("profilename", name).put("firmname", c.name).put("email", nullable(email))
                    .put("updatedate", Store.now()));
        }
        return Responses.ok("verify", new JSONArray().put(new JSONObject().put("name", nullable(user.name))
                .put("email", nullable(user.email)).put("telephone", nullable(user.telephone))
                .put("enckey", c.enckey).put("token", c.token).put("pubtoken", c.pubtoken)
                .put("logintype", user.logintype).put("countrycode", nullable(c.countrycode))
                .put("uniquecode", c.uniquecode)));
    }

    /** JSON null for a missing value (org.json drops a key put with Java null). */
    static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
