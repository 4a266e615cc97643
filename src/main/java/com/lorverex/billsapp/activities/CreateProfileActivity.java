/*
 * Fills the form from the stored profile when the extra names one. On save it builds a fresh
 * Profile from the inputs, carrying over country, header, footer, state code and search profile
 * from the old one; a new profile gets the device's country code instead. Locality, district and
 * PAN are written as named entries in the custom items JSON array, merged with the custom items
 * the old profile already had. After saving through ProfileStore, the profile sync starts and the
 * screen closes.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.Profile;
import app.storage.ProfileStore;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Creates a business profile, or edits the one whose token comes as extra "profile_token". The
 * profile is stored unsynced (status 0) and SyncDataService's SYNC_PROFILE sends it to the server
 * (CreateProfileRequest), which hands back its own token.
 */
public class CreateProfileActivity extends BaseActivity {
    /**
     * Custom item names this form owns, in the same order as the inputs {locality, district, pan}
     * in customItems(); old entries with these names are replaced.
     */
    private static final String[] DETAILS = {"locality", "district", "pan"};

    /**
     * The profile being edited, or null for a new one; its token and the fields this form does not
     * show are reused on save.
     */
    private Profile existing;
    private CheckBox gstRegistered;
    private EditText businessName;
    private EditText contactName;
    private EditText address1;
    private EditText address2;
    private EditText locality;
    private EditText city;
    private EditText district;
    private EditText state;
    private EditText pin;
    private EditText gstin;
    private EditText pan;
    private EditText contact;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        gstRegistered = findViewById(R.id.profile_gst_registered);
        businessName = findViewById(R.id.profile_edit_business_name);
        contactName = findViewById(R.id.profile_edit_contact_name);
        address1 = findViewById(R.id.profile_edit_address1);
        address2 = findViewById(R.id.profile_edit_address2);
        locality = findViewById(R.id.profile_edit_locality);
        city = findViewById(R.id.profile_edit_city);
        district = findViewById(R.id.profile_edit_district);
        state = findViewById(R.id.profile_edit_state);
        pin = findViewById(R.id.profile_edit_pin);
        gstin = findViewById(R.id.profile_edit_gstin);
        pan = findViewById(R.id.profile_edit_pan);
        contact = findViewById(R.id.profile_edit_contact);
        email = findViewById(R.id.profile_edit_email);
        findViewById(R.id.profile_save).setOnClickListener(v -> save());

        String token = getIntent().getStringExtra("profile_token");
        existing = token != null ? ProfileStore.getInstance(this).getProfile(token) : null;
        if (existing != null) {
            // Only type 1 checks the box; save writes back 1 when checked and 0 otherwise.
            gstRegistered.setChecked(existing.getType() == 1);
            businessName.setText(existing.getBusinessName());
            contactName.setText(existing.getContactName());
            address1.setText(existing.getArea1());
            address2.setText(existing.getArea2());
            locality.setText(existing.getLocality());
            city.setText(existing.getCity());
            district.setText(existing.getDistrict());
            state.setText(existing.getState());
            pin.setText(existing.getPin());
            gstin.setText(existing.getGstin());
            pan.setText(existing.getPan());
            contact.setText(existing.getContact());
            email.setText(existing.getEmail());
        }
    }

    /** The typed text, or null when nothing is typed. */
    private static String text(EditText input) {
        // Trimmed, so spaces alone count as empty, and empty fields are saved as null, not "".
        String value = input.getText().toString().trim();
        return value.isEmpty() ? null : value;
    }

    /** The custom items kept, with the locality, district and PAN typed here. */
    private JSONArray customItems() throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray old = existing != null ? existing.getCustomItems() : null;
        // Old entries that are not objects get the name "" and are kept as they are; entries named
        // locality, district or pan are dropped. For example, an old pan entry with the PAN field
        // now blank disappears, while an entry named "note" stays.
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            String name = item != null ? item.optString("name") : "";
            if (!name.equals(DETAILS[0]) && !name.equals(DETAILS[1]) && !name.equals(DETAILS[2])) {
                items.put(old.get(i));
            }
        }
        EditText[] inputs = {locality, district, pan};
        for (int i = 0; i < DETAILS.length; i++) {
            // Only inputs with text add an entry, as {"name": ..., "value": ...}.
            if (text(inputs[i]) != null) {
                items.put(new JSONObject().put("name", DETAILS[i]).put("value", text(inputs[i])));
            }
        }
        return items;
    }

    private void save() {
        // The business name is required; nothing is saved without it.
        if (text(businessName) == null) {
            businessName.setError(getString(R.string.profile_business_name_required));
            return;
        }
        JSONArray items;
        try {
            items = customItems();
        } catch (JSONException e) {
            // A JSON error saves the profile with null custom items.
            items = null;
        }
        // An edit keeps the existing token so the stored profile is saved under the same key; a
        // new profile gets a generated one.
        String token = existing != null ? existing.getProfileToken() : AppUtils.generateId();
        // The final 0 marks the profile unsynced, so an edited profile is sent to the server again
        // too.
        Profile profile = new Profile(token, gstRegistered.isChecked() ? 1 : 0, text(contactName),
                text(businessName), text(address1), text(address2), text(city), text(state),
                existing != null ? existing.getCountry() : AppUtils.getCountryCode(this, null), text(pin),
                text(gstin), text(email), text(contact), existing != null ? existing.getHeader() : null,
                existing != null ? existing.getFooter() : null, existing != null ? existing.getStateCode() : null,
                existing != null ? existing.getSearchProfile() : null, items, 0);
        ProfileStore.getInstance(this).saveProfile(profile);

        Intent syncIntent = new Intent(this, SyncDataService.class);
        syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
        SyncDataService.startSync(this, syncIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
