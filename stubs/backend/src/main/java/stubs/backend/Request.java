// Stand-in for the app's backend (the real server can't be had): one call as the app sends it.
package stubs.backend;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The form fields of one call, its session token and the company that token opens. */
public final class Request {
    private final Map<String, String> params;
    private final Store.Company company;

    Request(Map<String, String> params, Store.Company company) {
        this.params = Collections.unmodifiableMap(params);
        this.company = company;
    }

    /** A form field, or null when the app did not send it. */
    public String param(String name) {
        return params.get(name);
    }

    public Map<String, String> params() {
        return params;
    }

    public String token() {
        return params.get("token");
    }

    /** The company of the session token, or null (never null for endpoints registered with needsToken). */
    public Store.Company company() {
        return company;
    }

    /** A field that must be present and not empty; 1006 otherwise. */
    public String require(String name) throws Responses.Failure {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Responses.Failure(Responses.BAD_ARGS, "missing " + name);
        }
        return v;
    }

    /** A required field holding a whole number; 1006 otherwise. */
    public long requireLong(String name) throws Responses.Failure {
        try {
            return Long.parseLong(require(name).trim());
        } catch (NumberFormatException e) {
            throw new Responses.Failure(Responses.BAD_ARGS, "not a number: " + name);
        }
    }

    /** A required field holding JSON object text; 1006 otherwise. */
    public JSONObject requireObject(String name) throws Responses.Failure {
        try {
            return new JSONObject(require(name));
        } catch (JSONException e) {
            throw new Responses.Failure(Responses.BAD_ARGS, "not a JSON object: " + name);
        }
    }

    /** A required field holding JSON array text; 1006 otherwise. */
    public JSONArray requireArray(String name) throws Responses.Failure {
        try {
            return new JSONArray(require(name));
        } catch (JSONException e) {
            throw new Responses.Failure(Responses.BAD_ARGS, "not a JSON array: " + name);
        }
    }
}
