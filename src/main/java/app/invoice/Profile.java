package app.invoice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business profile printed on bills, with its sync status (0 not yet on the server, 1 synced).
 */
public class Profile {
    private String profileToken;
    private final int profileType;
    private final String profileName;
    private final String firmName;
    private final String address1;
    private final String address2;
    private final String city;
    private final String state;
    private final String country;
    private final String pincode;
    private final String tin;
    private final String email;
    private final String phone2;
    private final String header;
    private final String footer;
    private final String stateCode;
    private final String searchProfile;
    private final JSONArray customItems;
    private int status;

    public Profile(String profileToken, int profileType, String profileName, String firmName,
                   String address1, String address2, String city, String state, String country,
                   String pincode, String tin, String email, String phone2, String header, String footer,
                   String stateCode, String searchProfile, JSONArray customItems, int status) {
        this.profileToken = profileToken;
        this.profileType = profileType;
        this.profileName = profileName;
        this.firmName = firmName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.pincode = pincode;
        this.tin = tin;
        this.email = email;
        this.phone2 = phone2;
        this.header = header;
        this.footer = footer;
        this.stateCode = stateCode;
        this.searchProfile = searchProfile;
        this.customItems = customItems;
        this.status = status;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public int getProfileType() {
        return profileType;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getFirmName() {
        return firmName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPincode() {
        return pincode;
    }

    public String getTin() {
        return tin;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getSearchProfile() {
        return searchProfile;
    }

    public JSONArray getCustomItems() {
        return customItems;
    }

    public int getStatus() {
        return status;
    }

    public void setProfileToken(String profileToken) {
        this.profileToken = profileToken;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getToken() {
        return profileToken;
    }

    /** 1: a GST-registered business, whose tax details are shown; 0: a plain one. */
    public int getType() {
        return profileType;
    }

    public String getBusinessName() {
        return firmName;
    }

    public String getContactName() {
        return profileName;
    }

    public String getArea1() {
        return address1;
    }

    public String getArea2() {
        return address2;
    }

    public String getGstin() {
        return tin;
    }

    public String getPin() {
        return pincode;
    }

    public String getContact() {
        return phone2;
    }

    /** A detail kept among the custom items as {"name": name, "value": value}; null when absent. */
    private String getCustomValue(String name) {
        for (int i = 0; customItems != null && i < customItems.length(); i++) {
            JSONObject item = customItems.optJSONObject(i);
            if (item != null && name.equals(item.optString("name")) && !item.isNull("value")) {
                return item.optString("value");
            }
        }
        return null;
    }

    public String getLocality() {
        return getCustomValue("locality");
    }

    public String getDistrict() {
        return getCustomValue("district");
    }

    public String getPan() {
        return getCustomValue("pan");
    }

    /**
     * Where the business serves its online catalogue's buyers: {"addresses":[...], "cities":[{name,
     * state, country}], "postalcodes":[...], "servingoptions":[...], "latitude", "longitude"}
     * (degrees times 1e7); null while none is set.
     */
    private JSONObject servingDetails;

    public JSONObject getServingDetails() {
        return servingDetails;
    }

    public void setServingDetails(JSONObject servingDetails) {
        this.servingDetails = servingDetails;
    }

    /**
     * Sets the serving area; the i-th city goes with the i-th state and country. A position of
     * -999 (no new fix) keeps the one held.
     */
    public void setServingDetails(ArrayList postalCodes, ArrayList cities, ArrayList states, ArrayList countries,
                                  ArrayList addresses, ArrayList servingOptions, double latitude, double longitude) {
        try {
            JSONArray cityArray = new JSONArray();
            for (int i = 0; i < cities.size(); i++) {
                cityArray.put(new JSONObject().put("name", cities.get(i))
                        .put("state", i < states.size() ? states.get(i) : JSONObject.NULL)
                        .put("country", i < countries.size() ? countries.get(i) : JSONObject.NULL));
            }
            JSONObject details = new JSONObject().put("addresses", new JSONArray(addresses)).put("cities", cityArray)
                    .put("postalcodes", new JSONArray(postalCodes)).put("servingoptions", new JSONArray(servingOptions));
            boolean fix = latitude != -999 || longitude != -999;
            details.put("latitude", fix ? latitude : servingDetails != null ? servingDetails.opt("latitude") : null);
            details.put("longitude", fix ? longitude : servingDetails != null ? servingDetails.opt("longitude") : null);
            servingDetails = details;
        } catch (JSONException e) {
            // the lists hold plain strings: nothing JSON refuses
        }
    }

    private JSONArray servingList(String name) {
        return servingDetails != null ? servingDetails.optJSONArray(name) : null;
    }

    public JSONArray getAddresses() {
        return servingList("addresses");
    }

    public JSONArray getCities() {
        return servingList("cities");
    }

    public JSONArray getPostalCodes() {
        return servingList("postalcodes");
    }

    public JSONArray getServingOptions() {
        return servingList("servingoptions");
    }

    /** A profile as the server and a bill's profile detail hold it: "profiletoken", "firmname", "address1", ... */
    public Profile(JSONObject json) {
        this(json.optString("profiletoken", null), json.optInt("profiletype"), json.optString("profilename", null),
                json.optString("firmname", null), json.optString("address1", null), json.optString("address2", null),
                json.optString("city", null), json.optString("state", null), json.optString("country", null),
                json.optString("pincode", null), json.optString("tin", null), json.optString("email", null),
                json.optString("phone2", null), json.optString("header", null), json.optString("footer", null),
                json.optString("state_code", null), json.optString("searchprofile", null),
                json.optJSONArray("customitems"), 1);
    }

    /**
     * A profile from a bill's company fields: token, state code, business name, address, pin, tin,
     * country, e-mail, phone, website and fax (the last two kept among the custom items).
     */
    public Profile(String token, String stateCode, String name, String address1, String address2, String city,
                   String state, String pin, String tin, String country, String email, String phone, String website,
                   String fax) {
        this(token, 0, null, name, address1, address2, city, state, country, pin, tin, email, phone, null, null,
                stateCode, null, customValues("website", website, "fax", fax), 1);
    }

    private static JSONArray customValues(String... namesAndValues) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                try {
                    items.put(new JSONObject().put("name", namesAndValues[i]).put("value", namesAndValues[i + 1]));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return items;
    }

    public String getWebsite() {
        return getCustomValue("website");
    }

    public String getFax() {
        return getCustomValue("fax");
    }

    /** The profile as Profile(JSONObject) reads it (a bill's profile detail). */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("profiletoken", profileToken).put("profiletype", profileType).put("profilename", profileName)
                    .put("firmname", firmName).put("address1", address1).put("address2", address2).put("city", city)
                    .put("state", state).put("country", country).put("pincode", pincode).put("tin", tin)
                    .put("email", email).put("phone2", phone2).put("header", header).put("footer", footer)
                    .put("state_code", stateCode).put("searchprofile", searchProfile).put("customitems", customItems);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
