/*
 * Shows the inventory settings screen: the activity puts a preference fragment in place of its
 * content, and the fragment loads the settings from XML, reflects the stored values and writes
 * changes back to SettingsStore. A master checkbox enables or disables the item-inventory toggle
 * and the summary and report entries. The two report entries each open a date-range dialog.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

import app.dialogs.DateRangeDialog;

public class InventoryPreferences extends BaseActivity {

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        // The fragment replaces android.R.id.content, so this activity sets no layout of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new InventoryPreferencesFragment()).commit();
    }

    /**
     * This fragment shows the inventory preferences.
     */
    public static class InventoryPreferencesFragment extends PreferenceFragmentCompat {
        CheckBoxPreference masterToggle, detailToggle;
        Preference summaryPref, detailReportPref, summaryReportPref;
        SettingsStore prefs;
        Context context;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every lookup below assumes its key exists in the loaded XML, since the results are
            // cast and used without null checks.
            addPreferencesFromResource(R.xml.inventory_settings);

            masterToggle = (CheckBoxPreference) findPreference(getString(R.string.pref_key_inventory_all));
            detailToggle = (CheckBoxPreference) findPreference(getString(R.string.pref_key_item_inventory));
            summaryPref = findPreference("summary");
            summaryReportPref = findPreference("summary_report");
            detailReportPref = findPreference("detail_report");
            prefs = SettingsStore.getInstance(getContext());

            // newValue is the checkbox's new state. It is saved to the store under the preference
            // key and applied as the enabled state of the dependent preferences, and returning
            // true lets the checkbox take the new value.
            masterToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.putBoolean(preference.getKey(), (Boolean) newValue);
                    detailToggle.setEnabled((Boolean)newValue);
                    summaryPref.setEnabled((Boolean)newValue);
                    summaryReportPref.setEnabled((Boolean)newValue);
                    detailReportPref.setEnabled((Boolean)newValue);
                    detailToggle.setEnabled((Boolean)newValue);
                    return true;
                }
            });

            detailToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.putBoolean(preference.getKey(), (Boolean) newValue);
                    return true;
                }
            });

            // The initial state comes from the store and defaults to false, so on a first visit
            // the dependent entries start disabled.
            boolean isInventoryEnabled = prefs.getBoolean(getString(R.string.pref_key_inventory_all),false);

            masterToggle.setChecked(isInventoryEnabled);
            detailToggle.setEnabled(isInventoryEnabled);
            summaryPref.setEnabled(isInventoryEnabled);
            summaryReportPref.setEnabled(isInventoryEnabled);
            detailReportPref.setEnabled(isInventoryEnabled);

            // The item toggle keeps its own stored check state even while the master toggle has it
            // disabled.
            boolean isItemInventoryEnabled = prefs.getBoolean(getString(R.string.pref_key_item_inventory),false);
            detailToggle.setChecked(isItemInventoryEnabled);

            // Each report entry opens a DateRangeDialog with its own request code, 17 for the
            // summary report and 18 for the detail report, under the tag report; without a
            // fragment manager nothing is shown.
            summaryReportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment  dialog = DateRangeDialog.newInstance(17,null);
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        dialog.show(fm, "report");
                    }
                    return true;
                }
            });

            detailReportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment  dialog = DateRangeDialog.newInstance(18,null);
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        dialog.show(fm, "report");
                    }
                    return true;
                }
            });
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;
        }
    }

}
