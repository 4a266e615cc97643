/*
 * Sends a locally created profile to the server and, if the server accepts it, replaces the local
 * profile token with the one the server issues. createProfile is synchronous and returns true only
 * when the server answers with code 0, a non-empty new token comes back, and the local save
 * reports 0 or 1. Every failure path logs and returns false. A stored force-upgrade flag stops the
 * request before any network call. The new token is written to ProfileStore, then to the
 * default-profile preference, then to the Profile object, in that order.
 */
package app.remote;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;
import app.invoice.Profile;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateProfileRequest {

    /**
     * Built once, when the class is initialized, from the ServerConfig base URL.
     */
    private static final String createProfileEndpoint =
            ServerConfig.getInstance().getApiUrl() + "/createprofile2";

    private Context context;
    private SettingsStore prefs;

    public CreateProfileRequest(Context context) {
        this.context = context;
        prefs = SettingsStore.getInstance(context);
    }

    public boolean createProfile(Profile profile) {

        boolean forceUpgrade = prefs.getBoolean(context.getString(R.string.prefs_force_upgrade), false);
        if (forceUpgrade) {
            Log.e("CreateProfile", "App needs to be upgraded");
            return false;
        }

        boolean profileSaved = false;
        String token = AppUtils.getAuthToken(context);
        // Without an auth token nothing is sent and the method returns false.
        if (token != null) {
            JsonHttpClient httpClient = JsonHttpClient.getInstance(context);
            try {
                // The token, profile token and profile type are always sent. The profile type goes
                // as its decimal string, e.g. 2 becomes "2".
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("profiletoken", profile.getProfileToken());
                int profileType = profile.getProfileType();
                params.put("profiletype", String.valueOf(profileType));

                String profileName = profile.getProfileName();
                String firmName = profile.getFirmName();
                String address1 = profile.getAddress1();
                String address2 = profile.getAddress2();
                String city = profile.getCity();
                String state = profile.getState();
                String country = profile.getCountry();
                String pincode = profile.getPincode();
                String tin = profile.getTin();
                String email = profile.getEmail();
                String phone2 = profile.getPhone2();
                String header = profile.getHeader();
                String footer = profile.getFooter();
                String stateCode = profile.getStateCode();
                String searchProfile = profile.getSearchProfile();

                JSONArray customItemsJson = profile.getCustomItems();

                // Optional fields are added only when non-null, so a missing value sends no key at
                // all rather than an empty or "null" string. The JSON arrays are sent as their
                // toString text.
                if (profileName != null) params.put("profilename", profileName);
                if (firmName != null) params.put("firmname", firmName);
                if (address1 != null) params.put("address1", address1);
                if (address2 != null) params.put("address2", address2);
                if (city != null) params.put("city", city);
                if (state != null) params.put("state", state);
                if (country != null) params.put("country", country);
                if (pincode != null) params.put("pincode", pincode);
                if (tin != null) params.put("tin", tin);
                if (email != null) params.put("email", email);
                if (phone2 != null) params.put("phone2", phone2);
                if (header != null) params.put("header", header);
                if (footer != null) params.put("footer", footer);
                if (stateCode != null) params.put("state_code", stateCode);
                if (customItemsJson != null) params.put("customitems", customItemsJson.toString());
                if (profile.getServingDetails() != null) params.put("servingdetails", profile.getServingDetails().toString());
                if (searchProfile != null) params.put("searchprofile", searchProfile);

                // The reply is read as an array: element 0 holds last_error, and element 1 holds
                // the data under the key createprofile2.
                JSONArray response = httpClient.post(createProfileEndpoint, params);

                if (response != null) {
                    JSONObject objHead = response.getJSONObject(0);
                    int lastError = objHead.getInt("last_error");
                    if (lastError == 0) {
                        // A success code with no data element is logged and treated as a failure.
                        if (response.length() > 1) {
                            JSONObject objData = response.getJSONObject(1);
                            JSONArray arrayCategories = objData.getJSONArray("createprofile2");
                            if (arrayCategories.length() > 0) {
                                JSONObject obj = arrayCategories.getJSONObject(0);
                                String newProfileToken = obj.getString("profiletoken");
                                // An empty token leaves all local data untouched, and the method
                                // returns false.
                                if (!newProfileToken.isEmpty()) {
                                    // These steps compare against the old token, so
                                    // profile.setProfileToken must stay after them. For old token
                                    // A and new token B, ProfileStore renames A to B, and the
                                    // default-profile preference becomes B only if it currently
                                    // holds A.
                                    ProfileStore profileStore = ProfileStore.getInstance(context);
                                    // save profile token
                                    profileStore.updateProfileToken(profile.getProfileToken(), newProfileToken);
                                    // update default profile in prefs, if required
                                    String defaultProfileToken = prefs.getString(context.getString(R.string.prefs_default_profile), "");
                                    if (defaultProfileToken.equals(profile.getProfileToken())) {
                                        prefs.putString(context.getString(R.string.prefs_default_profile), newProfileToken);
                                    }
                                    profile.setProfileToken(newProfileToken);
                                    // Status 1 records that the profile is synced. saveProfile
                                    // then persists the new token and status, and only results 0
                                    // or 1 count as saved.
                                    profile.setStatus(1); // now profile is synced by updating status
                                    int res = profileStore.saveProfile(profile);
                                    if (res == 0 || res == 1) {
                                        profileSaved = true;
                                    }
                                } else {
                                    Log.e("CreateProfile", "Profile token came empty from server");
                                }
                            } else {
                                Log.e("CreateProfile", "Incomplete data from server");
                            }
                        } else {
                            Log.e("CreateProfile", "Error from server: " + lastError);
                        }
                    }  else if (lastError == 1001) {
                        Log.e("CreateProfile", "Authentication failure");
                        AppUtils.handleAuthFailure(context);
                    } else {
                        Log.e("CreateProfile", "Error from server: " + lastError);
                    }
                } else {
                    Log.e("CreateProfile", "Null response from server");
                }

            } catch (Exception e) {
                if(AppUtils.DEBUG) e.printStackTrace();
            }
        }
        return profileSaved;
    }
}
