package app.invoice;

import org.json.JSONArray;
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

    /** The profile as the receipt page reads it, under the names the server uses. */
    public JSONObject toJson() throws org.json.JSONException {
        return new JSONObject().put("profiletoken", profileToken).put("profiletype", profileType)
                .put("profilename", profileName).put("firmname", firmName).put("address1", address1)
                .put("address2", address2).put("city", city).put("state", state).put("country", country)
                .put("pincode", pincode).put("tin", tin).put("email", email).put("phone2", phone2)
                .put("header", header).put("footer", footer).put("state_code", stateCode);
    }
}
