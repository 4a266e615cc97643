/*
 * A mutable shipping address that can pass between Android components as a Parcelable.
 * writeToParcel packs all eight fields into one string array, and CREATOR unpacks it by position
 * into the constructor, so both sides rely on the same field order.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an order or bill is shipped: name, address, city, state, zip, country, phone and a note.
 */
public class ShippingDetails implements Parcelable {
    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String phone;
    private String note;

    public ShippingDetails(String name, String address, String city, String state, String zip, String country,
                           String phone, String note) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.phone = phone;
        this.note = note;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, address, city, state, zip, country, phone, note must match f[0] to f[7]
        // below. A new field has to be added in both places.
        dest.writeStringArray(new String[]{name, address, city, state, zip, country, phone, note});
    }

    public static final Creator<ShippingDetails> CREATOR = new Creator<ShippingDetails>() {
        @Override
        public ShippingDetails createFromParcel(Parcel in) {
            // Reads back the single array written above; null entries come back as null.
            String[] f = in.createStringArray();
            // Indices follow the constructor's parameter order, so f[7] lands in note.
            return new ShippingDetails(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]);
        }

        @Override
        public ShippingDetails[] newArray(int size) {
            // Required by Parcelable for creating typed arrays; the slots start as null.
            return new ShippingDetails[size];
        }
    };
}
