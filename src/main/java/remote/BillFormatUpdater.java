/*
 * Collects the format's token and type, and also the logo, background image and custom items when
 * each is present, into form fields, then posts them with ServerCall. Success means only that the
 * post gave a non-null answer.
 */
package remote;

import android.content.Context;

import java.util.HashMap;

import app.invoice.CustomerChangeEvent;

/**
 * Sends a changed bill format to the server (updatebillformat).
 */
public class BillFormatUpdater {
    private final Context context;

    public BillFormatUpdater(Context context) {
        this.context = context;
    }

    public boolean updateBillFormat(CustomerChangeEvent format) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("formattoken", format.getToken());
        fields.put("formattype", format.getFormatType());
        if (format.getLogoUri() != null) {
            fields.put("logouri", format.getLogoUri());
        }
        if (format.getBackgroundImage() != null) {
            fields.put("bgimage", format.getBackgroundImage());
        }
        if (format.getCustomItems() != null) {
            // The custom items go as their toString text, in a single field.
            fields.put("customitems", format.getCustomItems().toString());
        }
        return ServerCall.post(context, "updatebillformat", fields) != null;
    }
}
