/*
 * Fetches the company's bill formats and saves each row that has a formattoken as a
 * CustomerChangeEvent in EventRepository, with status 1. A format whose logo name has no file
 * under logoDir in the app's files directory is marked as having a pending logo. After the loop,
 * one SyncDataService run with the PENDING_LOGOS action is started if any logo was marked. A
 * failed server call stores nothing and returns false.
 */
package remote;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.CustomerChangeEvent;
import app.storage.EventRepository;

/**
 * Brings the company's own bill formats from the server (getbillformats); the logos not on the
 * device yet are queued and their download (PENDING_LOGOS) started.
 */
public class SelfFormatsFetcher {
    private final Context context;

    public SelfFormatsFetcher(Context context) {
        this.context = context;
    }

    public boolean fetchSelfFormats() {
        JSONArray rows = ServerCall.post(context, "getbillformats", new HashMap<>());
        if (rows == null) {
            return false;
        }
        EventRepository formats = EventRepository.getInstance(context);
        boolean logoQueued = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.isNull("formattoken")) {
                continue;
            }
            JSONArray customItems = null;
            try {
                // customitems arrives as a JSON array held in a string, so it is parsed a second
                // time. A null value gives null, and an unparseable one also leaves null through
                // the catch, without dropping the row.
                customItems = row.isNull("customitems") ? null : new JSONArray(row.getString("customitems"));
            } catch (JSONException e) {
                // unreadable custom items are left out
            }
            String token = row.optString("formattoken");
            String logoUri = CustomersFetcher.opt(row, "logouri");
            formats.save(new CustomerChangeEvent(token, CustomersFetcher.opt(row, "formattype"), logoUri,
                    CustomersFetcher.opt(row, "bgimage"), customItems, 1));
            // Null or empty logo names need no download; the logo name is used as the file name
            // inside logoDir.
            if (logoUri != null && !logoUri.isEmpty()
                    && !new File(context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir", logoUri).exists()) {
                formats.markLogoPending(token);
                logoQueued = true;
            }
        }
        // A single service start covers every format marked in the loop.
        if (logoQueued) {
            Intent intent = new Intent(context, SyncDataService.class);
            intent.setAction("com.lorverex.billsapp.services.action.PENDING_LOGOS");
            SyncDataService.startSync(context, intent);
        }
        return true;
    }
}
