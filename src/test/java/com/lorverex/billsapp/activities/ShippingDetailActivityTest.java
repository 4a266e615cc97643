/*
 * Opens the shipping form with one of two extras and checks what it hands back. A "shipping" extra
 * fills the form from a ShippingDetails object, and a "recipient" extra fills it from a
 * CustomerInfo whose details JSON holds the address. Save and Cancel both set RESULT_OK; the int
 * extra "result" tells the caller which one was pressed, 1 for save and 2 for cancel. The last
 * test sends the recipient through a real Parcel round-trip of the whole Intent, so the form is
 * built from an unparcelled copy instead of the same object.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.invoice.CustomerInfo;
import app.invoice.ShippingDetails;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ShippingDetailActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // Clears cached singletons so each test starts from fresh stores.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private ShippingDetailActivity open(Intent intent) {
        // setup() runs create, start and resume, so the fields are filled before the test reads
        // them.
        return Robolectric.buildActivity(ShippingDetailActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        // The generic findViewById infers EditText from the return type.
        return activity.findViewById(id);
    }

    @Test
    public void theAddressIsEditedAndReturnedAndAnEmptiedFieldComesBackEmpty() {
        ShippingDetails given = new ShippingDetails("Asha", "12 Market Road", "Pune", "MH", "411001", "India",
                "9876543210", "Ring twice");
        ShippingDetailActivity activity = open(new Intent(context, ShippingDetailActivity.class).putExtra("shipping", given));
        assertEquals("12 Market Road", field(activity, R.id.addressEdit).getText().toString());
        assertEquals("Ring twice", field(activity, R.id.noteEdit).getText().toString());

        field(activity, R.id.cityEdit).setText("Mumbai");
        // The note is emptied, to check how a blank field is returned.
        field(activity, R.id.noteEdit).setText("");
        activity.findViewById(R.id.saveButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // 1 marks a save.
        assertEquals(1, result.getIntExtra("result", 0));
        // The edited address comes back as a parcelled ShippingDetails under "shipping".
        ShippingDetails saved = result.getParcelableExtra("shipping");
        assertEquals("Mumbai", saved.getCity());
        assertEquals("Asha", saved.getName());
        assertEquals("9876543210", saved.getPhone());
        // the screen checks no field: an emptied one is returned as none
        assertNull(saved.getNote());
    }

    @Test
    public void aRecipientStartsTheFormAndCancelTellsTheCallerSo() {
        CustomerInfo recipient = new CustomerInfo("c-1", "9123456780", "Ravi", "ravi@example.com", 0);
        // The JSON keys address1, city, pincode and country fill the address, city, zip and
        // country fields.
        recipient.setDetails("{\"address1\": \"4 Hill Street\", \"city\": \"Pune\", \"pincode\": \"411002\","
                + " \"country\": \"India\"}");
        ShippingDetailActivity activity = open(new Intent(context, ShippingDetailActivity.class)
                .putExtra("recipient", (android.os.Parcelable) recipient));
        assertEquals("Ravi", field(activity, R.id.nameEdit).getText().toString());
        assertEquals("4 Hill Street", field(activity, R.id.addressEdit).getText().toString());
        // "pincode" in the details lands in the zip field.
        assertEquals("411002", field(activity, R.id.zipEdit).getText().toString());
        assertEquals("India", field(activity, R.id.countryEdit).getText().toString());

        activity.findViewById(R.id.cancelButton).performClick();
        // Cancel also reports RESULT_OK, so callers must read the "result" extra to tell cancel
        // from save.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 2 marks a cancel.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void aRecipientWithItsAddressCrossesTheParcelOfAnIntent() {
        CustomerInfo recipient = new CustomerInfo("c-1", "9123456780", "Ravi", "ravi@example.com", 0);
        recipient.setDetails("{\"address1\": \"4 Hill Street\", \"city\": \"Pune\"}");
        Parcel parcel = Parcel.obtain();
        new Intent(context, ShippingDetailActivity.class).putExtra("recipient", (android.os.Parcelable) recipient)
                .writeToParcel(parcel, 0);
        // The Parcel must be rewound to its start before it can be read back.
        parcel.setDataPosition(0);
        // The Intent is rebuilt from the Parcel through its CREATOR, so the recipient reaching the
        // screen is a copy read from bytes.
        ShippingDetailActivity activity = open(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertEquals("Ravi", field(activity, R.id.nameEdit).getText().toString());
        assertEquals("4 Hill Street", field(activity, R.id.addressEdit).getText().toString());
    }
}
