// Stand-in for the app's backend (the real server can't be had): one call as the app sends it.
package stubs.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
            throw Responses.badArgs("missing " + name);
        }
        return v;
    }

    /** A required field holding a whole number; 1006 otherwise. */
    public long requireLong(String name) throws Responses.Failure {
        try {
            return Long.parseLong(require(name).trim());
        } catch (NumberFormatException e) {
            throw Responses.badArgs("not a number: " + name);
        }
    }

    /** A required field holding JSON object text; 1006 otherwise. */
    public JSONObject requireObject(String name) throws Responses.Failure {
        try {
            return new JSONObject(require(name));
        } catch (JSONException e) {
            throw Responses.badArgs("not a JSON object: " + name);
        }
    }

    /** A required field holding JSON array text; 1006 otherwise. */
    public JSONArray requireArray(String name) throws Responses.Failure {
        try {
            return new JSONArray(require(name));
        } catch (JSONException e) {
            throw Responses.badArgs("not a JSON array: " + name);
        }
    }

    /** An optional whole-number field; 1006 when present and not a number. */
    public long optLong(String name, long fallback) throws Responses.Failure {
        String v = params.get(name);
        return v == null || v.trim().isEmpty() ? fallback : requireLong(name);
    }

    /**
     * An optional date field in epoch seconds (0 when absent). Accepted: epoch seconds (or
     * milliseconds), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (UTC); 1006 otherwise.
     */
    public long time(String name) throws Responses.Failure {
        String v = params.get(name);
        if (v == null || v.trim().isEmpty()) {
            return 0;
        }
        v = v.trim();
        if (v.matches("[0-9]+")) {
            long t = Long.parseLong(v);
            return t > 99999999999L ? t / 1000 : t;
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(v).getTime() / 1000;
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw Responses.badArgs("not a date: " + name);
    }

    /** A row holding the named fields the app sent (absent ones left out). */
    public JSONObject fields(String... names) throws JSONException {
        JSONObject row = new JSONObject();
        for (String name : names) {
            row.putOpt(name, params.get(name));
        }
        return row;
    }
}
