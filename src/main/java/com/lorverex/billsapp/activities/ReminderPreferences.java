/*
 * Hosts a settings screen for SMS reminders: ReminderSettingsFragment shows an on/off switch and a
 * reminder time loaded from an XML preference resource. Toggling the switch stores the choice and
 * either sets a daily inexact repeating alarm that broadcasts to AlarmReceiver or cancels it.
 * Changing the time stores it through summaryListener and, when reminders are on, reschedules the
 * alarm for the new time. Values are kept in SettingsStore.
 */
package com.lorverex.billsapp.activities;

import base.BasePreferenceActivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.lorverex.billsapp.receivers.AlarmReceiver;

import app.storage.SettingsStore;

import java.util.Calendar;

public class ReminderPreferences extends BasePreferenceActivity {

    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ReminderSettingsFragment())
                .commit();
    }


    /**
     * For the up arrow this returns true whether or not the superclass handled it, and falls back
     * to onBackPressed when the superclass did not.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean handled = super.onMenuItemSelected(featureId, item);
        if (id == android.R.id.home) {
            if (!handled)
                onBackPressed();

            return true;
        }
        return handled;
    }

    public static class ReminderSettingsFragment extends PreferenceFragment {
        SwitchPreference reminderSwitch;
        ListPreference timePreference;
        SettingsStore prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_reminder);
            setHasOptionsMenu(true);
            reminderSwitch = (SwitchPreference) findPreference(getString(R.string.enable_sms_reminders));
            timePreference = (ListPreference) findPreference(getString(R.string.sms_reminder_time));
            prefs = SettingsStore.getInstance(getActivity().getApplicationContext());
            // Writes the switch value, then builds the next trigger time from the stored reminder
            // time and sets or cancels the alarm. The time listener also calls this directly with
            // true to reschedule.
            reminderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (boolean) newValue;
                    Context context = preference.getContext();
                    SettingsStore prefs = ReminderSettingsFragment.this.prefs;
                    prefs.putBoolean(preference.getKey(), checked);
                    // Stored time is "HH:mm"; schedule the next daily reminder at that time.
                    String time = ReminderSettingsFragment.this.prefs.getString(
                            ReminderSettingsFragment.this.getString(R.string.sms_reminder_time),
                            ReminderSettingsFragment.this.getString(R.string.sms_reminders_default_time)
                    );
                    // E.g. "21:30" gives hour 21 and minute 30; a string without a colon, or with
                    // parts that are not numbers, throws here.
                    int hour = Integer.parseInt(time.split(":")[0]);
                    int minute = Integer.parseInt(time.split(":")[1]);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    // If that time has already passed today, the first trigger moves to tomorrow:
                    // at 22:00, a 21:30 setting first fires the next day at 21:30.
                    if (calendar.getTimeInMillis() < System.currentTimeMillis())
                        calendar.add(Calendar.DATE, 1);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER");
                        // The context, request code 0 and action are the same each time, so the
                        // PendingIntent built to cancel matches the one used to schedule, and a
                        // new schedule replaces the old alarm.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (checked)
                            alarmManager.setInexactRepeating(
                                    AlarmManager.RTC_WAKEUP,
                                    calendar.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY,
                                    pendingIntent
                            );
                        else alarmManager.cancel(pendingIntent);
                    }
                    return true;
                }
            });

            // An unset switch defaults to on, and an unset time falls back to the default time
            // string resource.
            reminderSwitch.setChecked(prefs.getBoolean(reminderSwitch.getKey(), true));
            timePreference.setValue(prefs.getString(timePreference.getKey(), getString(R.string.sms_reminders_default_time)));

            bindSummary(findPreference(getString(R.string.sms_reminder_time)));
            // Replaces the listener that bindSummary just attached, so summaryListener is called
            // from here instead.
            timePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // summaryListener stores the new time before the switch listener runs, so the
                    // reschedule reads the new value rather than the old one.
                    summaryListener.onPreferenceChange(preference, newValue);
                    if (reminderSwitch.isChecked())
                        reminderSwitch.getOnPreferenceChangeListener().onPreferenceChange(reminderSwitch, true);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Home in the fragment's menu goes back through the hosting activity.
                ReminderSettingsFragment.this.getActivity().onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    // Saves the new value and shows it as the preference's summary.
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value is stored as a String through a cast, so each preference bound here must
            // supply String values.
            String stringValue = value.toString();
            SettingsStore.getInstance(preference.getContext())
                    .putString(preference.getKey(), (String) value);
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // List summaries show the entry label for the value, or none when the value is not
                // among the entries.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if (preference instanceof EditTextPreference) {
                // Text preferences show the value with a percent sign, e.g. "15" becomes "15%".
                String text = String.valueOf(stringValue).concat("%");
                preference.setSummary(text);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches summaryListener and runs it once with the value from the default SharedPreferences
     * ("" when unset), so the summary is filled when the screen opens; that value is also written
     * to SettingsStore.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

}
