package invoice;

import org.json.JSONObject;

/**
 * The business profile a bill was made with (the bill's settings JSON, a profile as JSON): name,
 * address, contact and tax number of the party, each null when the bill has none.
 */
public class InvoiceSettings {
    private final JSONObject settings;

    public InvoiceSettings(JSONObject settings) {
        this.settings = settings;
    }

    private String value(String key) {
        return settings.isNull(key) ? null : settings.optString(key);
    }

    public String getName() {
        return value("firmname");
    }

    public String getAddress1() {
        return value("address1");
    }

    public String getAddress2() {
        return value("address2");
    }

    public String getCity() {
        return value("city");
    }

    public String getState() {
        return value("state");
    }

    public String getPin() {
        return value("pincode");
    }

    public String getEmail() {
        return value("email");
    }

    public String getTin() {
        return value("tin");
    }

    public String getStateCode() {
        return value("state_code");
    }

    public String getPhone() {
        return value("phone2");
    }
}
