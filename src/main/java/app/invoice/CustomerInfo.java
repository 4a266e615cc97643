package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A customer: token, phone, name, e-mail and sync status (0 to add on the server, 1 synced, 2 to
 * delete there).
 */
public class CustomerInfo implements Serializable, Parcelable {
    private final String customerToken;
    private final String phone;
    private final String name;
    private final String email;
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

    private String address;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String note;

    /**
     * A customer with an address: token, phone, name, address lines 1 and 2 (kept as one address),
     * city, state, zip, e-mail, country, tax number and state code (not kept), sync status.
     */
    public CustomerInfo(String customerToken, String phone, String name, String address1, String address2,
                        String city, String state, String zip, String email, String country, String tin,
                        String stateCode, int syncStatus) {
        this(customerToken, phone, name, email, syncStatus);
        this.address = address1 == null ? address2 : address2 == null ? address1 : address1 + ", " + address2;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    /** No constructor takes a note: it is null. */
    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
