/*
 * Shows the print settings screen in a framework PreferenceFragment under the activity's action
 * bar. Checkbox changes are stored in SettingsStore as booleans, and the number of copies is
 * stored as an int after parsing. The paper and font list choices are stored as strings through a
 * shared listener that also shows the chosen entry as the summary. On creation the fragment loads
 * the saved paper size into its list, then binds both lists so that their summaries and
 * SettingsStore match their current values.
 */
package com.lorverex.billsapp.activities;

import base.BasePreferenceActivity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

public class PrintPreferences extends BasePreferenceActivity {

    /**
     * Acts only on ListPreference; any other preference it is attached to has its change accepted
     * with nothing stored and no summary set.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                String stringValue = value.toString();
                SettingsStore settings = SettingsStore.getInstance(preference.getContext());
                ListPreference listPreference = (ListPreference) preference;
                // A value outside the entry values gives index -1 and a null summary, but the
                // string is still stored below.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                settings.putString(preference.getKey(), stringValue);

            }
            return true;
        }
    };

    /**
     * The fallback "None" is used when the default shared preferences hold no value for the key.
     * Unless some entry value is exactly "None", no index is found, so the summary is cleared and
     * "None" is written to SettingsStore.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryChangeListener);
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "None"));
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new PrintSettingsFragment()).
                commit();
    }

    public static class PrintSettingsFragment extends PreferenceFragment {
        SettingsStore settingsStore;
        CheckBoxPreference autoPrintPreference;
        EditTextPreference copiesPreference;
        CheckBoxPreference showTaxPreference;
        ListPreference paperSizePreference;
        ListPreference fontSizePreference;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_print_settings);
            setHasOptionsMenu(true);
            paperSizePreference = (ListPreference) findPreference(getString(R.string.sett_paper_size_key));
            fontSizePreference = (ListPreference) findPreference(getString(R.string.sett_font_size_key));
            settingsStore = SettingsStore.getInstance(getActivity().getApplicationContext());
            // Each lookup is cast to the type the XML is expected to declare; a missing key gives
            // null, which fails when that field is first used below.
            autoPrintPreference = (CheckBoxPreference) findPreference(getString(R.string.sett_auto_print_enabled));
            showTaxPreference = (CheckBoxPreference) findPreference(getString(R.string.sett_bill_show_tax));
            copiesPreference = (EditTextPreference) findPreference(getString(R.string.sett_copies_key));
            autoPrintPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settingsStore.putBoolean(preference.getKey(), (boolean)o);
                    return true;
                }
            });
            showTaxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settingsStore.putBoolean(preference.getKey(), (boolean)o);
                    return true;
                }
            });

            // Copies are not bound to the summary listener; the handler below parses and stores
            // them, and the summary here comes from the stored int, or 1 if none is stored.
            copiesPreference.setOnPreferenceChangeListener((preference, o) -> onCopiesChanged(preference, o));
            copiesPreference.setSummary(String.valueOf(settingsStore.getInt(getString(R.string.sett_copies_key), 1)));

            // The stored paper size is a list position kept as text. Integer.valueOf needs a
            // decimal string such as "0", and the number must be a valid index into the entry
            // values.
            String savedPrintType = settingsStore.getString(getString(R.string.sett_paper_size_key), getString(R.string.paper_size_default_value));
            // Done before binding, so that the value the list then holds, and with it the summary
            // and the copy written to SettingsStore, follows the saved choice.
            paperSizePreference.setValueIndex(Integer.valueOf(savedPrintType));

            // Each call runs the shared listener once right away, with the list's current value.
            bindPreferenceSummary(findPreference(getString(R.string.sett_paper_size_key)));
            bindPreferenceSummary(findPreference(getString(R.string.sett_font_size_key)));
        }

        /**
         * Expects the typed text to be a decimal integer; empty or other text is refused and the
         * stored number stays. The number is stored as an int and shown as the summary.
         */
        private boolean onCopiesChanged(Preference pref, Object newValue) {
            int value;
            try {
                value = Integer.parseInt( (String) newValue);
            } catch (NumberFormatException e) {
                return false;
            }
            // Any value that parseInt accepts is stored; for example, "3" becomes 3, and no range
            // is applied here.
            settingsStore.putInt(pref.getKey(), value);
            // Set here because this preference has no summary listener; returning true lets the
            // dialog keep the text.
            copiesPreference.setSummary(String.valueOf(value));
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up in the fragment goes back rather than to a parent screen.
            if (id == android.R.id.home) {
                Activity a = getActivity();
                a.onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean itemHandled = super.onMenuItemSelected(featureId, item);
        // Back is used only when the superclass left Up unhandled; Up is reported as handled in
        // both cases.
        if (id == android.R.id.home) {
            if(!itemHandled)
                onBackPressed();
            return true;
        }
        return itemHandled;
    }
}
