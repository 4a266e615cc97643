/*
 * Fetches one advertisement message from the server for a given ad token and stores it in the
 * local company message store. The fetch is skipped while a forced upgrade is flagged in settings.
 * A class-level lock serializes fetches across all instances, so two fetches do not post at the
 * same time. The server reply is a JSON array: its first element carries last_error and its second
 * holds the message list. Only the first message in that list is kept.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.invoice.CompanyMessage;
import app.storage.CompanyMessageStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class AdMessageFetcher {

    private SettingsStore settings;
    private Context context;

    /**
     * Built once when the class loads, so the server base URL has to be settled before then; the
     * API URL ends in v2/index.php, so this becomes .../v2/index.php/getadmessage.
     */
    private static final String adMessageUrl = ServerConfig.getInstance().getApiUrl() + "/getadmessage";

    public AdMessageFetcher(Context ctx) {
        context = ctx;
        settings = SettingsStore.getInstance(context);
    }

    public void fetchAdMessage(String adToken) {
        boolean isForceUpdate = settings.getBoolean(context.getString(R.string.notify_force_update), false);
        if (isForceUpdate) {
            Log.e("GetAdMessage", "App needs to be upgraded");
            return;
        }
        // Locking on the class object rather than on this instance keeps fetches from separate
        // AdMessageFetcher objects from running together.
        synchronized (AdMessageFetcher.class) {
            String phone = AppUtils.getAuthToken(context);
            if (phone != null) {

                JsonHttpClient httpClient = JsonHttpClient.getInstance(context);

                try {
                    HashMap<String, String> args = new HashMap<>();
                    args.put("token", phone);
                    args.put("adtoken", adToken);
                    JSONArray jsonArray = httpClient.post(adMessageUrl, args);
                    if (jsonArray != null) {
                        JSONObject metaInfo = jsonArray.getJSONObject(0);
                        int lastError = metaInfo.getInt("last_error");
                        if (lastError == 0) {
                            JSONObject results = jsonArray.getJSONObject(1);
                            JSONArray msgArray = results.getJSONArray("getadmessage");
                            // An empty message list is not treated as an error: nothing is stored
                            // and the method just returns.
                            if (msgArray.length() > 0) {
                                String title = msgArray.getJSONObject(0).getString("title");
                                String content = msgArray.getJSONObject(0).getString("content");
                                String expiry = msgArray.getJSONObject(0).getString("expiry");
                                // The ad token doubles as the stored message token, the local
                                // timestamp records when the message arrived, and the expiry comes
                                // from the server.
                                CompanyMessageStore.getInstance(context).addMessage(new CompanyMessage(adToken, title, content, AppUtils.getCurrentTimestamp(), expiry,
                                        "", String.valueOf(1), String.valueOf(2), "",null));
                            }
                        } else if (lastError == 1001) {
                            Log.e("GetAdMessage", "Authentication failure");
                            AppUtils.handleAuthFailure(context);

                        } else {
                            Log.e("GetAdMessage", "Server error: " + lastError);
                        }
                    } else {
                        Log.e("GetAdMessage", "Null response from server");
                    }

                } catch (Exception e) {
                    if (AppUtils.DEBUG) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GetAdMessage", "Invalid token");
            }
        }
    }
}
