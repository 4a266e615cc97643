/*
 * An Android screen that edits one shipping address and hands it back to the activity that
 * launched it. onCreate finds the eight text fields, reads optional "shipping" and "recipient"
 * parcelables from the launch intent's extras, sets up the two buttons, and then prefills the
 * form. Save writes into the ShippingDetails object it received, or builds a new one when none was
 * passed, and returns it under the "shipping" extra. Both buttons report RESULT_OK and differ only
 * in the integer "result" extra, so the caller must read that extra rather than the result code.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorverex.billsapp.R;

import app.invoice.CustomerInfo;
import app.invoice.ShippingDetails;

public class ShippingDetailActivity extends BaseActivity {

    /**
     * Starts as whatever the caller passed, or null. Save fills it or creates it. When it is
     * non-null it takes priority over recipient for prefilling.
     */
    private ShippingDetails shippingDetails;
    /**
     * Used only to prefill the form when no shipping details were passed. It is never changed or
     * returned.
     */
    private CustomerInfo recipient;
    EditText nameEdit;
    EditText addressEdit;
    EditText cityEdit;
    EditText stateEdit;
    EditText zipEdit;
    EditText countryEdit;
    EditText phoneEdit;
    EditText noteEdit;
    Button cancelButton;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_details);
        setTitle(R.string.shipping_details);
        nameEdit = findViewById(R.id.nameEdit);
        addressEdit = findViewById(R.id.addressEdit);
        cityEdit = findViewById(R.id.cityEdit);
        stateEdit = findViewById(R.id.stateEdit);
        zipEdit = findViewById(R.id.zipEdit);
        countryEdit = findViewById(R.id.countryEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        noteEdit = findViewById(R.id.noteEdit);
        // The extras bundle can be missing when the activity is started with a bare intent. Both
        // fields then stay null and the form opens empty.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            shippingDetails = bundle.getParcelable("shipping");
            recipient = bundle.getParcelable("recipient");
        }
        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);

        // "result" 2 tells the caller that editing was cancelled
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "shipping" extra is attached, so the caller receives nothing to overwrite its
                // current details with.
                Intent result = new Intent();
                result.putExtra("result", 2);
                // RESULT_OK is used even for cancel, so checking for RESULT_CANCELED in the caller
                // would never detect this button.
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // "result" 1 returns the saved shipping details; empty fields are stored as null
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameText = nameEdit.getText().toString();
                String addressText = addressEdit.getText().toString();
                String cityText = cityEdit.getText().toString();
                String stateText = stateEdit.getText().toString();
                String zipText = zipEdit.getText().toString();
                String countryText = countryEdit.getText().toString();
                String phoneText = phoneEdit.getText().toString();
                String noteText = noteEdit.getText().toString();

                // Turning "" into null lets a cleared field clear the stored value. For example,
                // emptying the phone box and saving calls setPhone(null).
                if(nameText.isEmpty())
                {
                    nameText = null;
                }
                if(addressText.isEmpty())
                {
                    addressText = null;
                }
                if(cityText.isEmpty())
                {
                    cityText = null;
                }
                if(stateText.isEmpty())
                {
                    stateText = null;
                }
                if(zipText.isEmpty())
                {
                    zipText = null;
                }
                if(countryText.isEmpty())
                {
                    countryText = null;
                }
                if(phoneText.isEmpty())
                {
                    phoneText = null;
                }
                if(noteText.isEmpty())
                {
                    noteText = null;
                }

                // With incoming details, the same object is updated field by field through setters
                // and then placed in the result. Without incoming details, the constructor
                // receives the same eight values in name, address, city, state, zip, country,
                // phone, note order.
                if (shippingDetails == null)
                    shippingDetails = new ShippingDetails(nameText, addressText, cityText, stateText, zipText, countryText, phoneText, noteText);
                else {
                    shippingDetails.setName(nameText);
                    shippingDetails.setAddress(addressText);
                    shippingDetails.setCity(cityText);
                    shippingDetails.setState(stateText);
                    shippingDetails.setZip(zipText);
                    shippingDetails.setCountry(countryText);
                    shippingDetails.setPhone(phoneText);
                    shippingDetails.setNote(noteText);
                }

                Intent result = new Intent();
                result.putExtra("result", 1);
                result.putExtra("shipping", shippingDetails);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // This must run after the findViewById calls and the extras read above, because it writes
        // into those views using those fields.
        populateFields();
    }

    // Prefills the form from existing shipping details, otherwise from the recipient
    private void populateFields()
    {
        // Existing shipping details win even when all their values are null. In that case the
        // recipient is ignored and the form stays blank.
        if (shippingDetails != null)
        {
            String name = shippingDetails.getName();
            String address = shippingDetails.getAddress();
            String city = shippingDetails.getCity();
            String state = shippingDetails.getState();
            String zip = shippingDetails.getZip();
            String country = shippingDetails.getCountry();
            String phone = shippingDetails.getPhone();
            String note = shippingDetails.getNote();
            // Null values are skipped rather than passed to setText, so those fields keep whatever
            // the layout gives them.
            if(name != null)
            {
                nameEdit.setText(name);
            }
            if(address != null)
            {
                addressEdit.setText(address);
            }
            if(city != null)
            {
                cityEdit.setText(city);
            }
            if(state != null)
            {
                stateEdit.setText(state);
            }
            if(zip != null)
            {
                zipEdit.setText(zip);
            }
            if(country != null)
            {
                countryEdit.setText(country);
            }
            if(phone != null)
            {
                phoneEdit.setText(phone);
            }
            if(note != null)
            {
                noteEdit.setText(note);
            }
        } else
        {
            // With neither object supplied, every field keeps its layout default.
            if(recipient == null)
            {
                return;
            }
            String name = recipient.getName();
            // Only the recipient's first address line maps to the single address field, and its
            // pincode fills the zip field.
            String address = recipient.getAddress1();
            String city = recipient.getCity();
            String state = recipient.getState();
            String zip = recipient.getPincode();
            String country = recipient.getCountry();
            String phone = recipient.getPhone();
            // The recipient's note is copied into the shipping note as well. Saving therefore
            // stores it as a shipping note unless the user clears it.
            String note = recipient.getNote();
            if(name != null)
            {
                nameEdit.setText(name);
            }
            if(address != null)
            {
                addressEdit.setText(address);
            }
            if(city != null)
            {
                cityEdit.setText(city);
            }
            if(state != null)
            {
                stateEdit.setText(state);
            }
            if(zip != null)
            {
                zipEdit.setText(zip);
            }
            if(country != null)
            {
                countryEdit.setText(country);
            }
            if(phone != null)
            {
                phoneEdit.setText(phone);
            }
            if(note != null)
            {
                noteEdit.setText(note);
            }
        }
    }
}
