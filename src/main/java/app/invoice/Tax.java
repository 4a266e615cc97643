/*
 * Holds one tax line and converts it to and from JSON. Every field except value is fixed at
 * construction, and only the JSON constructor sets value.
 */
package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tax: a name, its percent as text, type 0 (added on top) or 1 (included in the price),
 * whether it is selected, an optional HSN code, and the computed value once a calculator set it.
 */
public class Tax {
    private final String id;
    private final String name;
    private final String percentage;
    private final boolean selected;
    private final int type;
    private final String hsn;
    private String value;

    public Tax(String id, String name, String percentage, boolean selected, int type, String hsn) {
        this.id = id;
        this.name = name;
        this.percentage = percentage;
        this.selected = selected;
        this.type = type;
        this.hsn = hsn;
    }

    /**
     * The name falls back to "real_name" when "name" is null or absent. "percent" and "type" are
     * required, so a missing one throws. "is_selected" defaults to true.
     */
    public Tax(JSONObject json) throws JSONException {
        this(json.isNull("id") ? null : json.getString("id"),
                json.isNull("name") ? json.optString("real_name", null) : json.getString("name"),
                json.getString("percent"), json.optBoolean("is_selected", true), json.getInt("type"),
                json.isNull("hsncode") ? null : json.getString("hsncode"));
        // Absent or null stays null.
        value = json.isNull("value") ? null : json.getString("value");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPercentage() {
        return percentage;
    }

    /**
     * An alias for the percentage text.
     */
    public String getRate() {
        return percentage;
    }

    public int getRateType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null id drops the key, and isNull reads a missing key as null, so a null id
            // round-trips.
            json.put("id", id);
            json.put("name", name);
            // Written under both keys, so the reader finds the name through either path.
            json.put("real_name", name);
            json.put("percent", percentage);
            json.put("is_selected", selected);
            json.put("type", type);
            json.put("hsncode", hsn);
            json.put("value", value);
        } catch (JSONException e) {
            // Callers get null instead of a partly filled object.
            return null;
        }
        return json;
    }
}
