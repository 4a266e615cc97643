package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The merchant's payment methods, an object keyed by method type (e.g. "upi"), read as a list of
 * (type, details) entries.
 */
public class JsonArrayWrapper {
    private final ArrayList<String> types = new ArrayList<>();
    private JSONObject methods;

    public JsonArrayWrapper(JSONObject methods) {
        this.methods = methods;
        for (Iterator<String> keys = methods.keys(); keys.hasNext(); ) {
            types.add(keys.next());
        }
    }

    public int size() {
        return types.size();
    }

    public String getType(int index) {
        return types.get(index);
    }

    /** The details of the entry, or null when they are not an object. */
    public JSONObject getObject(int index) {
        return methods.optJSONObject(types.get(index));
    }

    public JsonArrayWrapper() {
        this(new JSONObject());
    }

    /** Takes the methods from their JSON text; text that is no JSON object leaves none. */
    public void parse(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        methods = parsed;
        types.clear();
        for (Iterator<String> keys = methods.keys(); keys.hasNext(); ) {
            types.add(keys.next());
        }
    }

    /** The methods as the text the server keeps ("paymentmethods"), or null when there are none. */
    public String getSaveEndpoint() {
        return size() > 0 ? methods.toString() : null;
    }

    /** The UPI address (VPA) the merchant is paid at, or null when there is no UPI method. */
    public String getName() {
        JSONObject upi = methods.optJSONObject("upi");
        return upi != null ? upi.optString("vpa", null) : null;
    }
}
