package com.lorverex.billsapp.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The format detail of a bill made on the device: the format's token, bill title, notes and terms.
 */
public class FormatPayload {
    private final String token;
    private final String title;
    private final String notes;
    private final String terms;

    public FormatPayload(String token, String title, String notes, String terms) {
        this.token = token;
        this.title = title;
        this.notes = notes;
        this.terms = terms;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("token", token).put("title", title).put("notes", notes).put("terms", terms);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
