/*
 * Tests the SMS setting as a checkbox preference. Tapping it off takes effect at once. Turning it
 * on needs a confirmation dialog and, while permissions are missing, a request with code 100 for
 * READ_PHONE_STATE and SEND_SMS. The flag read back through PreferenceStore is set only once both
 * are granted, and the tests deliver results by calling onRequestPermissionsResult directly. A
 * refused confirmation, a denied permission, an interrupted request or a declined rationale each
 * leave the box unchecked and the flag false.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.account.PreferenceStore;
import testsupport.Singletons;

/** The "send bills by SMS" setting, the flag the bill screen's SMS switch also keeps. */
@RunWith(RobolectricTestRunner.class)
public class SendSMSPreferencesTest {
    /**
     * Order matters: assertArrayEquals compares the requested permissions in exactly this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS};
    private Context context;
    private SendSMSPreferences activity;
    private PreferenceFragment screen;
    private CheckBoxPreference box;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SendSMSPreferences.class).setup().get();
        idle();
        // The preference fragment sits in android.R.id.content; the looper was idled first so it
        // is attached.
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        box = (CheckBoxPreference) screen.findPreference(context.getString(R.string.pref_send_sms));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap() {
        // performClick on the preference screen toggles the box and runs its change handling, as a
        // user tap would.
        box.performClick(screen.getPreferenceScreen());
        idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private boolean stored() {
        // Reads under pref_send_sms_key with false as the default, so an unset flag counts as off.
        return PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.pref_send_sms_key), false);
    }

    @Test
    public void turningItOffAndOnAsksForTheSmsPermissions() {
        // on until set; off stores false
        assertTrue(box.isChecked());
        // A true value is stored under pref_send_sms before the first tap turns the box off.
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.pref_send_sms), true);
        tap();
        assertFalse(box.isChecked());
        assertFalse(stored());

        // on: confirmed, then the missing permissions are asked for; granted, the flag is stored
        tap();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the request without showing it; its result is delivered by hand
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Nothing is stored while the request is pending.
        assertFalse(stored());
        // Granting in the shadow application first makes any later permission check agree with the
        // result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(100, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(stored());
        assertTrue(box.isChecked());

        // with the permissions held, "yes" stores it at once
        tap();
        // Off is stored at once; turned back on with the permissions held, only the confirmation
        // is needed.
        assertFalse(stored());
        tap();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored());
    }

    @Test
    public void anInterruptedPermissionRequestLeavesItOff() {
        // The box starts checked, so the first tap turns it off and the second starts turning it
        // on.
        tap();
        tap();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Empty arrays are what Android delivers when a permission request is interrupted before
        // the user answers.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertFalse(box.isChecked());
        assertFalse(stored());
    }

    @Test
    public void aRefusalAtAnyStepLeavesItOff() {
        tap();
        tap();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box.isChecked());

        tap();
        answer(DialogInterface.BUTTON_POSITIVE);
        // One denied permission out of two is enough to leave the setting off.
        activity.onRequestPermissionsResult(100, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(box.isChecked());
        assertFalse(stored());

        // once refused, the reason is shown first; "no" there leaves it off too
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        tap();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.txt_sms_permission_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box.isChecked());
        assertFalse(stored());
    }
}
