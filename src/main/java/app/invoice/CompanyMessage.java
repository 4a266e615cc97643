package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A company message: its token, title, content ([{"text": ...}] text), when it was made and until when
 * it counts, its actions, type and status, the bill it is about and one extra value.
 */
public class CompanyMessage {
    private final String token;
    private final String title;
    private final String content;
    private final String createdAt;
    private final String expiry;
    private final String actions;
    private final String type;
    private final String status;
    private final String billToken;
    private final String extra;

    public CompanyMessage(String token, String title, String content, String createdAt, String expiry,
                    String actions, String type, String status, String billToken, String extra) {
        this.token = token;
        this.title = title;
        this.content = content;
        this.createdAt = createdAt;
        this.expiry = expiry;
        this.actions = actions;
        this.type = type;
        this.status = status;
        this.billToken = billToken;
        this.extra = extra;
    }

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getActions() {
        return actions;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getBillToken() {
        return billToken;
    }

    public String getExtra() {
        return extra;
    }

    /** The text of the content's first part ([{"text": ...}]); the content itself when it has no parts. */
    public String getMessage() {
        try {
            return new JSONArray(content).getJSONObject(0).getString("text");
        } catch (JSONException e) {
            return content;
        }
    }
}
