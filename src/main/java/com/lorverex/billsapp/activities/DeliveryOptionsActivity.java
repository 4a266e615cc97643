/*
 * Shows two checkboxes for whether pickup and delivery are offered and keeps them in step with a
 * single stored setting. On creation the stored JSON sets the boxes, and the listeners are
 * attached only afterwards, so loading does not write anything back. Each later change to either
 * box rewrites the whole setting from both boxes' current states.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOptionsActivity extends BaseActivity {

    private SettingsStore settingsStore;
    private CheckBox pickupCheckBox;
    private CheckBox deliveryCheckBox;

    /**
     * Up navigation behaves like the back button. Changes are saved as they happen, so nothing
     * needs saving here.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_options);
        setupActionBar();

        settingsStore = SettingsStore.getInstance(this);

        pickupCheckBox = findViewById(R.id.pickup_flag);
        deliveryCheckBox = findViewById(R.id.delivery_flag);

        loadOptions();

        // Both listeners save the full state of both boxes, so the stored value never depends on
        // which box changed.
        pickupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveOptions();
            }
        });

        deliveryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveOptions();
            }
        });
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Stores the enabled options as JSON keys; clears the setting when none is enabled.
    private void saveOptions() {
        boolean isPickupChecked = pickupCheckBox.isChecked();
        boolean isDeliveryChecked = deliveryCheckBox.isChecked();

        // Each enabled option is stored as an empty object under its key. Both checked gives
        // {"pickup":{},"delivery":{}}, and only delivery gives {"delivery":{}}.
        JSONObject setting = new JSONObject();

        if (isPickupChecked) {
            JSONObject pickupOption = new JSONObject();
            try {
                setting.put("pickup", pickupOption);
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        }

        if (isDeliveryChecked) {
            JSONObject deliveryOption = new JSONObject();
            try {
                setting.put("delivery", deliveryOption);
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        }
        // With neither box checked, null is written instead of "{}", which loadOptions treats as
        // no stored setting.
        if (setting.length() == 0) {
            settingsStore.putString(getString(R.string.pickup_delivery_options), null);
        } else {
            settingsStore.putString(getString(R.string.pickup_delivery_options), setting.toString());
        }
    }

    /**
     * When nothing is stored, both boxes keep the state they have from the layout.
     */
    private void loadOptions() {
        String jsonStr = settingsStore.getString(getString(R.string.pickup_delivery_options), null);
        JSONObject pickupOption = null;
        JSONObject deliveryOption = null;

        if (jsonStr != null) {
            try {
                JSONObject setting = new JSONObject(jsonStr);
                // isNull is true for a missing key and for a JSON null, so either case leaves that
                // option unchecked. A value that is not an object throws, which skips the rest and
                // leaves both boxes as they were.
                if (!setting.isNull("pickup")) {
                    pickupOption = setting.getJSONObject("pickup");
                }
                if (!setting.isNull("delivery")) {
                    deliveryOption = setting.getJSONObject("delivery");
                }
                if (pickupOption != null) {
                    pickupCheckBox.setChecked(true);
                } else {
                    pickupCheckBox.setChecked(false);
                }

                if (deliveryOption != null) {
                    deliveryCheckBox.setChecked(true);
                } else {
                    deliveryCheckBox.setChecked(false);
                }
            } catch (JSONException e) {
                if (AppUtils.DEBUG) e.printStackTrace();
            }
        }
    }


}
