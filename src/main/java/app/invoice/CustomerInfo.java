/*
 * Customer record that keeps a few core fields directly and every other detail in one JSON object,
 * which getDetails writes out as text and setDetails restores from text. The import constructor
 * fills that object after delegating to the short constructor, and the detail getters read keys
 * from it, returning null for absent ones. The object is transient, so both Java serialization and
 * the Parcelable path, which writes the whole object as a Serializable, carry it as JSON text
 * through writeObject and readObject.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A customer: token, phone, name, e-mail and sync status (0 to add on the server, 1 synced, 2 to
 * delete there).
 */
public class CustomerInfo implements Serializable, Parcelable {
    private String customerToken;
    private final String phone;
    private String name;
    private String email;
    private final int syncStatus;

    public CustomerInfo(String customerToken, String phone, String name, String email, int syncStatus) {
        this.customerToken = customerToken;
        this.phone = phone;
        this.name = name;
        this.email = email;
        this.syncStatus = syncStatus;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    /** The customer's other details (owner, GST, PAN, tax, second phone, landline, address lines, e-mail), as kept with it. */
    private transient org.json.JSONObject details = new org.json.JSONObject();

    /** A customer as the import reads it: the owner label and local id, then its name and details. */
    public CustomerInfo(String ownerId, String id, String name, String gst, String pan, String tax, String phone,
                        String phone2, String email, String address1, String address2, String landline, int syncStatus) {
        // Delegating first runs the field initializer once, so details is already an empty object
        // when the puts below run.
        this(id, phone, name, email, syncStatus);
        try {
            details.put("owner", ownerId).put("gst", gst).put("pan", pan).put("tax", tax).put("phone2", phone2)
                    .put("email", email).put("address1", address1).put("address2", address2).put("landline", landline);
        } catch (org.json.JSONException e) {
            // A failed put is rethrown unchecked, so this constructor never returns a half-filled
            // customer.
            throw new IllegalArgumentException(e);
        }
    }

    /** The details as JSON text (what the store keeps). */
    public String getDetails() {
        return details.toString();
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.defaultWriteObject();
        // The transient details follow the default fields as one string, and readObject must read
        // them back in that same order.
        out.writeObject(details.toString());
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            details = new org.json.JSONObject((String) in.readObject());
        } catch (org.json.JSONException e) {
            // Unreadable details text leaves an empty object instead of failing the whole read, so
            // every detail getter then returns null.
            details = new org.json.JSONObject();
        }
    }

    public void setDetails(String json) {
        try {
            details = json != null ? new org.json.JSONObject(json) : new org.json.JSONObject();
        } catch (org.json.JSONException e) {
            details = new org.json.JSONObject();
        }
        // An e-mail is taken from the details only when none is set; an e-mail already held is
        // kept even if the text has another one.
        if (email == null) {
            email = detail("email");
        }
    }

    private String detail(String key) {
        // isNull is true for an absent key as well as for a JSON null, so both give null rather
        // than an empty string.
        return details.isNull(key) ? null : details.optString(key);
    }

    /** The customer's local id: its token. */
    public String getId() {
        return customerToken;
    }

    public void setId(String id) {
        customerToken = id;
    }

    public String getToken() {
        return customerToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Whose customer it is (the import's owner label). */
    public String getEnterpriseId() {
        return detail("owner");
    }

    public String getGst() {
        return detail("gst");
    }

    public String getAddressLine1() {
        return detail("address1");
    }

    public String getAddressLine2() {
        return detail("address2");
    }

    public String getAddress1() {
        return getAddressLine1();
    }

    public String getAddress2() {
        return getAddressLine2();
    }

    /** The tax number: the GSTIN. */
    public String getTin() {
        return getGst();
    }

    /**
     * The import constructor does not write city, state, pincode, state_code, country or note, so
     * these read null unless setDetails or deserialized text supplied them.
     */
    public String getCity() {
        return detail("city");
    }

    public String getState() {
        return detail("state");
    }

    public String getPincode() {
        return detail("pincode");
    }

    public String getStateCode() {
        return detail("state_code");
    }

    public String getCountry() {
        return detail("country");
    }

    public String getNote() {
        return detail("note");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes through Java serialization, so parcelling runs writeObject and
        // readObject and keeps the details.
        dest.writeSerializable(this);
    }

    public static final Creator<CustomerInfo> CREATOR = new Creator<CustomerInfo>() {
        @Override
        public CustomerInfo createFromParcel(Parcel in) {
            return (CustomerInfo) in.readSerializable();
        }

        @Override
        public CustomerInfo[] newArray(int size) {
            return new CustomerInfo[size];
        }
    };
}
