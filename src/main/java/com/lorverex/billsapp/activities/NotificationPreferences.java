/*
 * Shows the notification settings screen: the activity sets up its action bar and places a
 * framework PreferenceFragment built from the notification XML. The fragment copies each switch
 * change into SettingsStore as a boolean, and it sets the switches from that store, where a
 * missing value counts as on. The ringtone choice goes through a shared static listener that
 * copies the value into SettingsStore as a string and writes a readable summary. Binding runs that
 * listener once at start, so the summary is filled in before any change.
 */
package com.lorverex.billsapp.activities;

import base.BasePreferenceActivity;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

public class NotificationPreferences extends BasePreferenceActivity {

    /**
     * Shared by every bound preference; it is static, so it keeps no per-screen state and reaches
     * the store through the preference's own context. Returning true lets the new value be
     * accepted.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            SettingsStore settings = SettingsStore.getInstance(preference.getContext());
            // Written before the type branches, so every bound value reaches SettingsStore
            // whatever kind of preference it came from.
            settings.putString(preference.getKey(), (String) value);

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value missing from the entry values gives index -1, which clears the summary
                // instead of indexing the entries array.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value shows the silent label and is not parsed as a URI.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    // A URI the ringtone manager cannot resolve leaves the summary empty.
                    if (ringtone != null) {
                        preference.setSummary(ringtone.getTitle(preference.getContext()));
                    } else {
                        preference.setSummary(null);
                    }
                }
            } else if (preference instanceof EditTextPreference) {
                // For example, a value of "15" shows as "15%".
                preference.setSummary(String.valueOf(stringValue) + "%");
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches the listener, then calls it by hand with the current stored value, or "" if there
     * is none, so the summary is right on first display and that value is also copied into
     * SettingsStore.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryChangeListener);
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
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
                replace(android.R.id.content, new NotificationSettingsFragment()).
                commit();
    }

    public static class NotificationSettingsFragment extends PreferenceFragment {
        SettingsStore settingsStore;
        SwitchPreference pushSwitch;
        SwitchPreference soundSwitch;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);
            setHasOptionsMenu(true);

            // Both casts assume the XML declares these keys as SwitchPreference; a missing key
            // gives null, which fails when the listeners are attached below.
            pushSwitch = (SwitchPreference) findPreference(getString(R.string.sett_notification_enable_key));
            soundSwitch = (SwitchPreference) findPreference(getString(R.string.sett_notification_sound_enable_key));
            settingsStore = SettingsStore.getInstance(getActivity().getApplicationContext());

            bindPreferenceSummary(findPreference(getString(R.string.sett_notification_ringtone_key)));
            pushSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Switches pass a Boolean, unboxed here and stored under the preference's own
                    // key.
                    settingsStore.putBoolean(preference.getKey(), (boolean) o);
                    return true;
                }
            });
            soundSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settingsStore.putBoolean(preference.getKey(), (boolean) o);
                    return true;
                }
            });


            // setChecked does not run change listeners, so this only loads the stored state into
            // the UI and writes nothing back.
            pushSwitch.setChecked(settingsStore.getBoolean(pushSwitch.getKey(), true));
            soundSwitch.setChecked(settingsStore.getBoolean(soundSwitch.getKey(), true));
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
        // The superclass gets the first chance; back is used only if it did not handle Up, and Up
        // is reported as handled either way.
        if (id == android.R.id.home) {
            if(!itemHandled)
                onBackPressed();
            return true;
        }
        return itemHandled;
    }
}
