/*
 * Drives the notification, print and reminder settings screens under Robolectric and checks the
 * results both in SettingsStore and by opening each screen again. open builds a screen, runs its
 * posted work, and takes the PreferenceFragment placed in android.R.id.content. find, click and
 * choose then act on preferences by their key resource, as a user's taps would. Every helper idles
 * the main looper after acting, so listeners and dialogs have run before the next assertion. The
 * reminder tests also read the shadow AlarmManager to see whether the daily alarm is armed,
 * cancelled or moved.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.receivers.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.storage.SettingsStore;
import testsupport.Singletons;

/** The notification, print and reminder screens, driven through their preferences' own clicks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    private Context context;
    private SettingsStore settings;

    @Before
    public void setUp() {
        // The reset must come before getInstance, so the store each test reads is not one cached
        // by an earlier test.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(context);
    }

    /**
     * Returns the fragment in android.R.id.content; the cast throws if the screen puts anything
     * other than a legacy PreferenceFragment there.
     */
    private static PreferenceFragment open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs work the screen posted during setup, so the fragment can be found and its
        // preferences are bound before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference find(PreferenceFragment fragment, int key) {
        // Keys are string resources resolved through the fragment, so they match the keys in the
        // preference XML; an unknown key gives null, which fails in click.
        return fragment.findPreference(fragment.getString(key));
    }

    private static void click(PreferenceFragment fragment, int key) {
        // The legacy performClick(PreferenceScreen) flips a two-state preference or opens a dialog
        // preference's dialog, depending on the preference type.
        find(fragment, key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a list preference's dialog and picks the entry at position. */
    private static void choose(PreferenceFragment fragment, int key, int position) {
        click(fragment, key);
        // Assumes the dialog just opened by the click is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passes no view and uses the position as the row id, which is enough for the list's
        // item-click listener to pick that entry.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String key(int id) {
        return context.getString(id);
    }

    @Test
    public void notificationSwitchesPersistAcrossVisits() {
        PreferenceFragment screen = open(NotificationPreferences.class);
        // The master notification switch starts checked before anything is touched.
        assertTrue(((TwoStatePreference) find(screen, R.string.sett_notification_enable_key)).isChecked());

        click(screen, R.string.sett_notification_sound_enable_key);

        // The default passed here is true, so reading false proves that a false value was written.
        assertFalse(settings.getBoolean(key(R.string.sett_notification_sound_enable_key), true));
        // The default passed here is false, so reading true proves the master switch holds a
        // stored true.
        assertTrue(settings.getBoolean(key(R.string.sett_notification_enable_key), false));
        PreferenceFragment again = open(NotificationPreferences.class);
        assertFalse(((TwoStatePreference) find(again, R.string.sett_notification_sound_enable_key)).isChecked());
        // With sound off, the ringtone row's summary shows the "silent" string instead of a
        // ringtone name.
        assertEquals(context.getString(R.string.silent), find(again, R.string.sett_notification_ringtone_key).getSummary());
    }

    @Test
    public void printSettingsPersistAcrossVisits() {
        PreferenceFragment screen = open(PrintPreferences.class);
        click(screen, R.string.sett_auto_print_enabled);
        // Index 2 is stored as the string "2" (see below), so the list saves the chosen value as
        // text.
        choose(screen, R.string.sett_paper_size_key, 2);
        choose(screen, R.string.sett_font_size_key, 0);
        // Opens the copies dialog; its EditText is filled and confirmed with the positive button
        // on the next lines.
        click(screen, R.string.sett_copies_key);
        ((EditTextPreference) find(screen, R.string.sett_copies_key)).getEditText().setText("3");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.getBoolean(key(R.string.sett_auto_print_enabled), false));
        assertEquals("2", settings.getString(key(R.string.sett_paper_size_key), null));
        // Copies are read as an int with default 1, so 3 proves the text "3" was stored as a
        // number.
        assertEquals(3, settings.getInt(key(R.string.sett_copies_key), 1));
        // a cleared field is refused and the copies stay
        click(screen, R.string.sett_copies_key);
        ((EditTextPreference) find(screen, R.string.sett_copies_key)).getEditText().setText("");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 3 after confirming an empty field.
        assertEquals(3, settings.getInt(key(R.string.sett_copies_key), 1));

        // the second visit reads the copies as a number and the paper size back as an index
        PreferenceFragment again = open(PrintPreferences.class);
        assertEquals("3", find(again, R.string.sett_copies_key).getSummary());
        assertEquals("2 inch (58 mm)", find(again, R.string.sett_paper_size_key).getSummary());
        assertEquals("Small", find(again, R.string.sett_font_size_key).getSummary());
        assertTrue(((TwoStatePreference) find(again, R.string.sett_auto_print_enabled)).isChecked());
        // The tax switch was never touched and stays unchecked.
        assertFalse(((TwoStatePreference) find(again, R.string.sett_bill_show_tax)).isChecked());
    }

    @Test
    public void reminderSwitchArmsAndCancelsTheDailyAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PreferenceFragment screen = open(ReminderPreferences.class);
        // Index 3 in the time list saves the text "18:00".
        choose(screen, R.string.sms_reminder_time, 3);
        assertEquals("18:00", settings.getString(key(R.string.sms_reminder_time), null));

        // on by default, so the first tap turns it off
        click(screen, R.string.enable_sms_reminders);
        assertFalse(settings.getBoolean(key(R.string.enable_sms_reminders), true));
        // Switching reminders off leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        click(screen, R.string.enable_sms_reminders);
        assertTrue(settings.getBoolean(key(R.string.enable_sms_reminders), false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // The trigger lies in the future, so only its hour is compared, whichever day it falls on.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm's pending intent carries the receiver's due-reminder action and names
        // AlarmReceiver as its component.
        assertEquals(AlarmReceiver.ACTION_DUE_REMINDER, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        click(screen, R.string.enable_sms_reminders);
        // A third tap turns reminders off again and cancels the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anotherTimeMovesTheDailyReminderWhileItIsOn() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Reminders are on by default, so picking a time alone schedules the alarm.
        choose(open(ReminderPreferences.class), R.string.sms_reminder_time, 3);
        // Exactly one alarm is scheduled, at the chosen hour of 18.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
    }
}
