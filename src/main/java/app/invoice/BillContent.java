package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of a bill (its JSON object text), into which the bill's share link is written.
 */
public class BillContent {
    private JSONObject content;

    public BillContent(String json) {
        try {
            content = new JSONObject(json);
        } catch (JSONException e) {
            content = null;
        }
    }

    /** Writes the link under "shorturl"; false when the detail is not a JSON object. */
    public boolean setShortUrl(String url) {
        if (content == null) {
            return false;
        }
        try {
            content.put("shorturl", url);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String toJson() {
        return content != null ? content.toString() : null;
    }
}
