package app.invoice;

import org.json.JSONObject;

/**
 * The format detail a bill carries (the format it was made with).
 */
public class BillJson {
    private final JSONObject format;

    public BillJson(JSONObject format) {
        this.format = format;
    }

    /** The uri of the format's logo, or null when it has none. */
    public String getLogoToken() {
        String uri = format.isNull("logouri") ? null : format.optString("logouri", null);
        return uri == null || uri.isEmpty() ? null : uri;
    }
}
