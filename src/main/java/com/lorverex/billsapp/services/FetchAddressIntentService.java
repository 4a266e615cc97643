/*
 * Reverse-geocodes a Location passed in the intent and reports to the caller's ResultReceiver. It
 * sends code 0 with an AddressResult parcel, or code 1 with an error string, both under the same
 * RESULT_DATA_KEY. The Geocoder is asked for one result. Its address lines are split as follows:
 * the second-to-last line becomes the area, all earlier lines are joined into the street, and a
 * line with exactly six digits supplies the postal code. AddressResult carries five strings and
 * writes them as one string array in a fixed order.
 */
package com.lorverex.billsapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import app.storage.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FetchAddressIntentService extends IntentService {

    /**
     * Replaced from each intent; sendResult and sendError both rely on it having been set in
     * onHandleIntent.
     */
    protected ResultReceiver resultReceiver;

    @SuppressWarnings("unused")
    private static final String TAG = "FetchAddressService";
    private SettingsStore settings;

    private void sendResult(int resultCode, AddressResult addressResult) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY", addressResult);
        resultReceiver.send(resultCode, bundle);
    }

    private void sendError(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<Address> addresses = null;
        settings = SettingsStore.getInstance(this);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        String errorMessage = "";

        // The caller must put the Location and the ResultReceiver under these exact keys.
        Location location = intent.getParcelableExtra("com.lorverex.billsapp.services.FetchAddressIntentService.LOCATION_DATA_EXTRA");
        resultReceiver = intent.getParcelableExtra("com.lorverex.billsapp.services.FetchAddressIntentService.RECEIVER");

        try {
            addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Catches network or other I/O problems.
            errorMessage = "Service not available";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catches invalid latitude or longitude values.
            errorMessage = "Invalid longitude and latitude";
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // "No address found" is used only when no exception set a message, so an I/O or coordinate
        // error keeps its own text.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
                Log.e(TAG, errorMessage);
            }
            sendError(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            String postalCode = "";

            // Collect the address lines; a line holding exactly six digits gives the postal code.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                String adLine = address.getAddressLine(i);
                // All non-digits are stripped. "City 560001" gives "560001" and sets the postal
                // code, while "Road 12, City 560001" gives "12560001", eight digits, and is
                // skipped. A later matching line overwrites an earlier one.
                String pcode = adLine.replaceAll("\\D+", "");
                if (pcode.length() == 6)
                    postalCode = pcode;

                addressFragments.add(adLine);
            }

            int address_size = addressFragments.size();

            // Process the address only if it contains 3 or more lines.
            if (address_size > 2) {
                String area = addressFragments.get(address_size - 2);
                String street = "";
                for(int i = 0; i < (address_size - 2); i++) {
                    street = street.concat(addressFragments.get(i) + ",");
                }

                // Locality and admin area come from the Address fields, not from the split lines.
                sendResult(0, new AddressResult(street, area, address
                        .getLocality(), address.getAdminArea(), postalCode));
            } else {
                sendError(1, "Couldn't compile address properly");
            }
        }
    }

    public static class AddressResult implements Parcelable {

        public static final Creator CREATOR = new Creator() {
            @Override
            public AddressResult createFromParcel(Parcel in) {
                return new AddressResult(in);
            }

            @Override
            public AddressResult[] newArray(int size) {
                return new AddressResult[size];
            }
        };

        String addressLines;
        String areaLine;
        String locality;
        String adminArea;
        String postalCode;

        public AddressResult(Parcel in) {
            // The read order must match writeToParcel: lines, area, locality, admin area, postal
            // code. The array length of 5 must equal the length that was written.
            String[] data = new String[5];
            in.readStringArray(data);

            this.addressLines = data[0];
            this.areaLine = data[1];
            this.locality = data[2];
            this.adminArea = data[3];
            this.postalCode = data[4];
        }

        public AddressResult(String addLines, String areaLine, String locality, String adminArea, String postalCode) {
            this.addressLines = addLines;
            this.areaLine = areaLine;
            this.locality = locality;
            this.adminArea = adminArea;
            this.postalCode = postalCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[] {this.addressLines, this.areaLine, this.locality, adminArea, postalCode});
        }
    }
}
