/*
 * Registers a locally made bill format with the server and, on success, replaces its local format
 * token with the token the server returns. createBillFormat does the post on the calling thread
 * and returns true only when a non-empty new token arrives. That token is then written into the
 * event repository, and into the current-format preference when that preference held the old
 * token. The event itself then takes the new token and is saved with sync status 1. All other
 * outcomes are logged and return false.
 */
package app.remote;

import com.lorverex.billsapp.R;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;

import analytics.Analytics;
import app.invoice.CustomerChangeEvent;
import app.storage.EventRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class BillFormatCreator {
    private Context context;
    /**
     * Built once when the class is initialised, so the API URL is read a single time rather than
     * on each call.
     */
    private static final String createUrl = ServerConfig.getInstance().getApiUrl() + "/createbillformat2";
    private SettingsStore prefs;

    public BillFormatCreator(Context context) {
        this.context = context;
        this.prefs = SettingsStore.getInstance(context);
    }

    /**
     * Returns false straight away when the upgrade flag is set or no token is stored. It also
     * returns false on a null response, a nonzero last_error, a missing or empty result, or any
     * exception. Exceptions are swallowed and printed only in debug builds.
     */
    public boolean createBillFormat(CustomerChangeEvent customerChangeEvent) {
        if (prefs.getBoolean(this.context.getString(R.string.pref_key_upgrade), false)) {
            Log.e("CreateBillFormat", "App needs to be upgraded");
            return false;
        }

        String tokenId = AppUtils.getToken(this.context);
        if (tokenId != null) {
            JsonHttpClient client = JsonHttpClient.getInstance(this.context);
            try {
                HashMap<String, String> nameValuePairs = new HashMap<>();
                nameValuePairs.put("token", tokenId);
                // Format token and type are always sent; the optional fields below are added only
                // when non-null, so the server sees them absent rather than as a "null" value.
                nameValuePairs.put("formattoken", customerChangeEvent.getFormatToken());
                nameValuePairs.put("formattype", customerChangeEvent.getFormatType());

                if (customerChangeEvent.getLogoUri() != null) {
                    nameValuePairs.put("logouri", customerChangeEvent.getLogoUri());
                }
                if (customerChangeEvent.getBackgroundImage() != null) {
                    nameValuePairs.put("bgimage", customerChangeEvent.getBackgroundImage());
                }
                if (customerChangeEvent.getCustomItems() != null) {
                    // Custom items travel as their toString form.
                    nameValuePairs.put("customitems", customerChangeEvent.getCustomItems().toString());
                }
                JSONArray response = client.post(createUrl, nameValuePairs);
                if (response != null) {
                    // Element 0 of every response carries last_error; if it is missing, getInt
                    // throws and the catch turns that into false.
                    int server_error = response.getJSONObject(0).getInt("last_error");
                    if (server_error != 0) {
                        if (server_error == 1001) {
                            Log.e("CreateBillFormat", "Authentication failure");
                            // Code 1001 goes to the shared authentication handler; the method
                            // still returns false.
                            AppUtils.handleAuthFailure(this.context);
                        } else {
                            Log.e("CreateBillFormat", "Error from server: " + server_error);
                        }
                    } else {
                        // On success the payload sits in element 1 under the endpoint's name; a
                        // one-element reply is logged and gives false.
                        if (response.length() > 1) {
                            JSONArray charges = response.getJSONObject(1).getJSONArray("createbillformat2");
                            if (charges.length() > 0) {
                                String newFormatToken = charges.getJSONObject(0).getString("formattoken");
                                if (!newFormatToken.isEmpty()) {
                                    EventRepository eventRepo = EventRepository.getInstance(context);
                                    // The stored events are rewritten while the event still holds
                                    // the old token, which this call and the preference check
                                    // below both compare against.
                                    eventRepo.replaceFormatToken(customerChangeEvent.getFormatToken(), newFormatToken);
                                    // Moves the current-format preference only if it pointed at
                                    // the old token: preference "A", event "A", server "B" gives
                                    // "B"; a preference of "C" stays "C".
                                    if (prefs.getString(this.context.getString(R.string.pref_key_current_format_token), "").equals(customerChangeEvent.getFormatToken())) {
                                        prefs.putString(this.context.getString(R.string.pref_key_current_format_token), newFormatToken);
                                    }
                                    // Updated only after the repository and the preference, since
                                    // both steps look up the old token.
                                    customerChangeEvent.setFormatToken(newFormatToken);
                                    // Status 1 is set before the save so the stored event is
                                    // recorded as synced.
                                    customerChangeEvent.setSyncStatus(1);
                                    eventRepo.save(customerChangeEvent);

                                    Analytics.getInstance(this.context).logEvent("new_profile", null);

                                    return true;
                                } else {
                                    Log.e("CreateBillFormat", "format token came empty from server");
                                }
                            } else {
                                Log.e("CreateBillFormat", "Incomplete data from server");
                            }
                        } else {
                            Log.e("CreateBillFormat", "Error from server: " + server_error);
                        }
                    }
                } else {
                    Log.e("CreateBillFormat", "Null response from server");
                }
            } catch (Exception e) {
                if (AppUtils.DEBUG)
                    e.printStackTrace();
            }
        }
        return false;
    }
}
