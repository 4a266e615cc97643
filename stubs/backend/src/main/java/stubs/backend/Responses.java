// Stand-in for the app's backend (the real server can't be had): the answer shapes the app reads.
package stubs.backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers: element 0 {"last_error":code}; element 1, when data goes back, {name: array or object}. */
public final class Responses {
    public static final int OK = 0;
    /** Unknown or missing session token. */
    public static final int AUTH = 1001;
    /** Bad or missing argument. */
    public static final int BAD_ARGS = 1006;

    /** Thrown by an endpoint to answer an error code (see {@link Request#require}). */
    public static final class Failure extends Exception {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Responses() {
    }

    /** The 1006 failure to throw for a bad or unknown argument. */
    public static Failure badArgs(String why) {
        return new Failure(BAD_ARGS, why);
    }

    public static JSONArray ok() {
        return error(OK);
    }

    public static JSONArray ok(String name, JSONArray rows) {
        return error(OK, name, rows);
    }

    public static JSONArray okObject(String name, JSONObject object) {
        return status(OK).put(wrap(name, object));
    }

    public static JSONArray error(int code) {
        return status(code);
    }

    public static JSONArray error(int code, String name, JSONArray rows) {
        return status(code).put(wrap(name, rows));
    }

    /**
     * One page of rows changed since a time: the rows whose dateField (epoch seconds) is at least
     * since, in store order (last change last), from start, at most count of them.
     */
    public static JSONArray page(List<JSONObject> rows, String dateField, long since, long start, long count) {
        JSONArray page = new JSONArray();
        long index = 0;
        for (JSONObject row : rows) {
            if (row.optLong(dateField, 0) >= since && index++ >= start && page.length() < count) {
                page.put(row);
            }
        }
        return page;
    }

    private static JSONArray status(int code) {
        return new JSONArray().put(wrap("last_error", code));
    }

    private static JSONObject wrap(String name, Object value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
