package app.invoice;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The merchant's payment methods, an object keyed by method type (e.g. "upi"), read as a list of
 * (type, details) entries.
 */
public class JsonArrayWrapper {
    private final ArrayList<String> types = new ArrayList<>();
    private final JSONObject methods;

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
}
