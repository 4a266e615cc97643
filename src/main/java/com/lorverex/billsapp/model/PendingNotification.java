package com.lorverex.billsapp.model;

/**
 * A notification waiting to be shown about a bill: its row id and its kind (the R.string.gcm_* value
 * of the event).
 */
public class PendingNotification {
    private final String id;
    private final String type;

    public PendingNotification(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
