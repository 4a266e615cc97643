/*
 * Checks the privacy screen's PIN flows by clicking its preferences and typing into the PIN dialog
 * that it shows under the tag "pin". Each test starts from reset singletons and a freshly built
 * PrivacyPreferences whose preference fragment sits in android.R.id.content. The helpers read
 * state two ways: the stored PIN strings and on/off flags in SettingsStore, and the checkbox the
 * screen displays. Tests assert both, so the stored setting and the UI have to agree.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.SettingsStore;
import testsupport.Singletons;

/** Setting, checking and resetting the invoice and app PINs through the privacy screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPreferencesTest {
    private Context context;
    private SettingsStore settings;
    private PrivacyPreferences activity;
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(context);
        activity = Robolectric.buildActivity(PrivacyPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle before this lookup lets the preference fragment attach, so it is found in the
        // content container.
        screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private CheckBoxPreference box(int key) {
        return screen.findPreference(context.getString(key));
    }

    private void tap(String key) {
        // The click runs the preference's handler, and the idle lets the PIN dialog fragment show
        // before enter looks for it.
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog pinDialog() {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pin");
        // Returns null once the dialog fragment is gone, which lets tests tell a closed dialog
        // from one still open.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Types into the open PIN dialog (one or two fields) and presses OK. */
    private void enter(String pin, String confirmation) {
        AlertDialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        // Pass null for single-field dialogs, such as the check of the current PIN; the confirm
        // field is then left alone.
        if (confirmation != null) {
            ((EditText) dialog.findViewById(R.id.pin_confirm_input)).setText(confirmation);
        }
        // On a refused PIN the dialog stays showing, so the next call types into that same dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(int key) {
        // With a null default an unset PIN reads as null, which the refused-PIN test asserts.
        return settings.getString(context.getString(key), null);
    }

    private boolean flag(int key) {
        return settings.getBoolean(context.getString(key), false);
    }

    @Test
    public void invoicePinIsSetVerifiedAndReset() {
        tap(context.getString(R.string.sett_invoice_pin_key));
        // Checking the box asks for the new PIN twice; matching entries store it and turn on both
        // the flag and the box.
        enter("1234", "1234");
        assertEquals("1234", stored(R.string.sett_invoice_pin));
        assertTrue(flag(R.string.sett_invoice_pin_key));
        assertTrue(box(R.string.sett_invoice_pin_key).isChecked());

        tap("reset_invoice_pin");
        // Reset first checks the current PIN in one field, then opens a two-field dialog for the
        // new PIN.
        enter("1234", null);
        enter("5678", "5678");
        assertEquals("5678", stored(R.string.sett_invoice_pin));

        // turning it off asks for the PIN in force; the old one is refused and the dialog stays
        tap(context.getString(R.string.sett_invoice_pin_key));
        enter("1234", null);
        // After the wrong PIN the same dialog is still showing and the lock flag is untouched.
        assertTrue(pinDialog().isShowing());
        assertTrue(flag(R.string.sett_invoice_pin_key));
        enter("5678", null);
        assertFalse(flag(R.string.sett_invoice_pin_key));
        // Only the PIN in force turns the flag off and closes the dialog.
        assertNull(pinDialog());
    }

    @Test
    public void appPinIsSetCheckedAndTurnedOff() {
        tap(context.getString(R.string.sett_app_pin_key));
        enter("4321", "4321");
        assertEquals("4321", stored(R.string.sett_app_pin));
        assertTrue(flag(R.string.sett_app_pin_key));
        // The app PIN has its own keys, so setting it leaves the invoice lock off.
        assertFalse(flag(R.string.sett_invoice_pin_key));

        tap("reset_app_pin");
        // A wrong current PIN keeps the reset dialog open; the correct one then leads on to the
        // new-PIN dialog.
        enter("0000", null);
        assertTrue(pinDialog().isShowing());
        enter("4321", null);
        enter("2468", "2468");
        assertEquals("2468", stored(R.string.sett_app_pin));

        tap(context.getString(R.string.sett_app_pin_key));
        enter("2468", null);
        assertFalse(flag(R.string.sett_app_pin_key));
        assertFalse(box(R.string.sett_app_pin_key).isChecked());
    }

    @Test
    public void aRefusedOrAbandonedPinLeavesTheLockOff() {
        tap(context.getString(R.string.sett_invoice_pin_key));
        // Neither the two-digit PIN nor the mismatched confirmation is stored, and the dialog
        // stays open for another try.
        enter("12", "12");
        enter("1234", "4321");
        assertTrue(pinDialog().isShowing());
        assertNull(stored(R.string.sett_invoice_pin));

        pinDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the setup dialog leaves both the stored flag and the checkbox off.
        assertFalse(flag(R.string.sett_invoice_pin_key));
        assertFalse(box(R.string.sett_invoice_pin_key).isChecked());

        // backing out of the check keeps a lock that is on
        tap(context.getString(R.string.sett_invoice_pin_key));
        enter("1234", "1234");
        tap(context.getString(R.string.sett_invoice_pin_key));
        pinDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel both the stored flag and the checkbox are still on.
        assertTrue(flag(R.string.sett_invoice_pin_key));
        assertTrue(box(R.string.sett_invoice_pin_key).isChecked());
    }
}
