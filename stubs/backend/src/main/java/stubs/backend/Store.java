// Stand-in for the app's backend (the real server can't be had): what it keeps, in memory.
package stubs.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's state. Per company token: named collections of JSON rows keyed by a string key, in
 * the order they were last put (a put moves the row to the end, so "changed since" reads page in
 * update order). Plus the account registry: users by sign-in identity, each with an admin company and
 * child companies, and whether the user's session is open (logout closes it, sign-in opens it).
 * Tests and runs may put data directly (e.g. orders placed by shoppers).
 */
public final class Store {

    /** A company of a user: the admin company (made at first sign-in) or a child company. */
    public static final class Company {
        public String name;
        public final String pubtoken;
        /** Session token of the company; also the key of its data. */
        public final String token;
        public final String enckey;
        public String countrycode;
        public final long uniquecode;
        public final boolean admin;
        public final User user;

        Company(String name, String pubtoken, String token, String enckey, long uniquecode, boolean admin, User user) {
            this.name = name;
            this.pubtoken = pubtoken;
            this.token = token;
            this.enckey = enckey;
            this.uniquecode = uniquecode;
            this.admin = admin;
            this.user = user;
        }
    }

    /** A signed-in person: e-mail (Google) or Facebook token as identity. */
    public static final class User {
        public final String identity;
        public String name;
        public String email;
        public String telephone;
        public final String logintype;
        public Company adminCompany;
        public final List<Company> children = new ArrayList<>();
        boolean signedIn;

        User(String identity, String logintype) {
            this.identity = identity;
            this.logintype = logintype;
        }
    }

    /** The token under which rows shared by every company are kept (e.g. ads). */
    public static final String ALL = "*";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Company> byToken = new HashMap<>();
    private final Map<String, Company> byPubtoken = new HashMap<>();
    private final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> data = new HashMap<>();
    private long nextUniqueCode = 100001;

    // ---- per-company collections ----

    public synchronized List<JSONObject> rows(String token, String collection) {
        return new ArrayList<>(collection(token, collection).values());
    }

    public synchronized JSONObject get(String token, String collection, String key) {
        return collection(token, collection).get(key);
    }

    public synchronized void put(String token, String collection, String key, JSONObject row) {
        LinkedHashMap<String, JSONObject> c = collection(token, collection);
        c.remove(key);
        c.put(key, row);
    }

    public synchronized JSONObject remove(String token, String collection, String key) {
        return collection(token, collection).remove(key);
    }

    /**
     * Removes a row and records the removal in collection "deleted", keyed "collection/key":
     * {collection, key, updatedate}. Answers the removed row, or null (nothing recorded).
     */
    public synchronized JSONObject delete(String token, String collection, String key) {
        JSONObject row = remove(token, collection, key);
        if (row != null) {
            try {
                put(token, "deleted", collection + "/" + key, new JSONObject().put("collection", collection)
                        .put("key", key).put("updatedate", now()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return row;
    }

    private LinkedHashMap<String, JSONObject> collection(String token, String collection) {
        Map<String, LinkedHashMap<String, JSONObject>> company = data.get(token);
        if (company == null) {
            company = new HashMap<>();
            data.put(token, company);
        }
        LinkedHashMap<String, JSONObject> c = company.get(collection);
        if (c == null) {
            c = new LinkedHashMap<>();
            company.put(collection, c);
        }
        return c;
    }

    // ---- accounts ----

    /**
     * Finds or creates the user of a sign-in identity (with an admin company named after the user),
     * opens the session and answers the user. logintype: "gmail" or "facebook".
     */
    public synchronized User signIn(String identity, String logintype, String name, String email) {
        User user = users.get(identity);
        if (user == null) {
            user = new User(identity, logintype);
            user.name = name;
            user.email = email;
            users.put(identity, user);
            user.adminCompany = newCompany(name != null ? name : email != null ? email : "", true, user);
        }
        user.signedIn = true;
        return user;
    }

    public synchronized User user(String identity) {
        return users.get(identity);
    }

    /** Closes the session of the token's user: its companies' tokens answer 1001 until the next sign-in. */
    public synchronized void signOut(String token) {
        Company c = byToken.get(token);
        if (c != null) {
            c.user.signedIn = false;
        }
    }

    /** The company of an open session token, or null. */
    public synchronized Company company(String token) {
        Company c = token == null ? null : byToken.get(token);
        return c != null && c.user.signedIn ? c : null;
    }

    public synchronized Company companyByPubtoken(String pubtoken) {
        return pubtoken == null ? null : byPubtoken.get(pubtoken);
    }

    public synchronized Company companyByUniqueCode(long uniquecode) {
        for (Company c : byToken.values()) {
            if (c.uniquecode == uniquecode) {
                return c;
            }
        }
        return null;
    }

    /** A new child company of the user. */
    public synchronized Company createChild(User user, String name) {
        Company c = newCompany(name, false, user);
        user.children.add(c);
        return c;
    }

    private Company newCompany(String name, boolean admin, User user) {
        Company c = new Company(name, newToken(), newToken(), newToken(), nextUniqueCode++, admin, user);
        byToken.put(c.token, c);
        byPubtoken.put(c.pubtoken, c);
        return c;
    }

    /** The time now in epoch seconds, as the stand-in stamps changes. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A fresh random token (hex). */
    public synchronized String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
