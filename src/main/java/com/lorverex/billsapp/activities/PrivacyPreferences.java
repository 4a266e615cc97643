/*
 * Manages two PIN locks, one for invoices and one for the app, on an AndroidX preference screen.
 * Turning a lock on with no stored PIN opens the set-PIN dialog, and the fragment gets the result
 * through onPinResult. Turning a lock off, or resetting its PIN, opens the verify dialog, whose
 * listener applies the action it reports. The on/off flags live in SettingsStore, and in some
 * outcomes the checkboxes are reset from there. The store comes from the context saved in
 * onAttach.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.PinVerifyDialogFragment;

import app.storage.SettingsStore;

import dialogs.PinSetDialogFragment;

public class PrivacyPreferences extends BaseActivity {

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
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
        getSupportFragmentManager().beginTransaction().
                replace(android.R.id.content, new PrivacySettingsFragment()).
                commit();
    }

    public static class PrivacySettingsFragment extends PreferenceFragmentCompat implements PinSetDialogFragment.PinSetListener {
        SettingsStore settingsStore;
        Context context;
        private CheckBoxPreference invoicePinCheckbox;
        private CheckBoxPreference appPinCheckbox;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_privacy_settings);

            invoicePinCheckbox = (CheckBoxPreference) findPreference(getString(R.string.sett_invoice_pin_key));
            appPinCheckbox = (CheckBoxPreference) findPreference(getString(R.string.sett_app_pin_key));
            // These two keys are literal strings, unlike the others, which come from string
            // resources; they must match the XML.
            Preference resetInvoicePin = findPreference("reset_invoice_pin");
            Preference resetAppPin = findPreference("reset_app_pin");

            // onAttach runs before onCreatePreferences, so context is already set here.
            settingsStore = SettingsStore.getInstance(context);

            invoicePinCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The true returned below lets the box change at once; the stored flag is
                    // written now only when a PIN already exists, otherwise later in onPinResult.
                    if ((boolean) o) {
                        // The PIN itself is kept under a different key from the on/off flag; null
                        // means none is stored.
                        if (settingsStore.getString(getString(R.string.sett_invoice_pin), null) == null) {
                            // Intent 1 with set-for 1 is the pair onPinResult treats as turning
                            // the invoice lock on.
                            showPinSetDialog(1, 1);
                        } else {
                            settingsStore.putBoolean(getString(R.string.sett_invoice_pin_key), true);
                        }
                    } else {
                        // The invoice flag is cleared in this fragment only if the verify listener
                        // later receives intent 1 with action 1.
                        showPinVerifyDialog(1, 1);
                    }
                    return true;
                }
            });
            appPinCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if ((boolean) o) {
                        if (settingsStore.getString(getString(R.string.sett_app_pin), null) == null) {
                            // Set-for 2 makes onPinResult act on the app lock.
                            showPinSetDialog(1, 2);
                        } else {
                            settingsStore.putBoolean(getString(R.string.sett_app_pin_key), true);
                        }
                    } else {
                        // The app flag is cleared here only if the verify listener later receives
                        // intent 1 with action 3.
                        showPinVerifyDialog(2, 3);
                    }
                    return true;
                }
            });
            resetInvoicePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset path: if the listener receives intent 1 with action 2, it opens a
                    // set-PIN dialog for the invoice lock.
                    showPinVerifyDialog(1, 2);
                    return true;
                }
            });
            resetAppPin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPinVerifyDialog(2, 4);
                    return true;
                }
            });
            // Both flags default to off; setChecked does not call the change listeners, so no
            // dialog opens here.
            boolean isInvoicePinOn = settingsStore.getBoolean(getString(R.string.sett_invoice_pin_key), false);
            invoicePinCheckbox.setChecked(isInvoicePinOn);
            boolean isAppPinOn = settingsStore.getBoolean(getString(R.string.sett_app_pin_key), false);
            appPinCheckbox.setChecked(isAppPinOn);
        }

        /**
         * Both arguments go to the dialog unchanged; the listener below uses only the intent and
         * action it gets back and ignores the target.
         */
        private void showPinVerifyDialog(int intentFor, int pinTarget) {
            PinVerifyDialogFragment pinVerifyDialog = PinVerifyDialogFragment.newInstance(intentFor, pinTarget);
            pinVerifyDialog.setListener(new PinVerifyDialogFragment.PinVerifyListener() {
                @Override
                public void onPinAction(int intent, int target, int action) {
                    // Apply the outcome reported by the verification dialog
                    if (intent == 1) {
                        // Actions 1 and 3 clear the invoice and app flags, and actions 2 and 4
                        // open a set-PIN dialog with intent 2 for invoice or app; any other action
                        // does nothing.
                        switch (action) {
                            case 1:
                                settingsStore.putBoolean(getString(R.string.sett_invoice_pin_key), false);
                                break;
                            case 2:
                                showPinSetDialog(2, 1);
                                break;
                            case 3:
                                settingsStore.putBoolean(getString(R.string.sett_app_pin_key), false);
                                break;
                            case 4:
                                showPinSetDialog(2, 2);
                                break;
                        }
                    } else if (intent == 3) {
                        // Intent 3 sets a checkbox back to its stored flag, so the box again
                        // matches the store; any other intent is ignored.
                        switch (action) {
                            case 1:
                                invoicePinCheckbox.setChecked(settingsStore.getBoolean(getString(R.string.sett_invoice_pin_key), false));
                                break;
                            case 3:
                                appPinCheckbox.setChecked(settingsStore.getBoolean(getString(R.string.sett_app_pin_key), false));
                                break;
                        }
                    }
                }
            });
            FragmentManager fm = getFragmentManager();
            // This is null when the fragment has no manager, and then no dialog is shown.
            if (fm != null)
                pinVerifyDialog.show(fm, "pin");
        }

        private void showPinSetDialog(int intent, int setFor) {
            PinSetDialogFragment pinSetDialog = PinSetDialogFragment.newInstance(intent, setFor);
            // The fragment itself receives the result in onPinResult.
            pinSetDialog.setListener(this);
            FragmentManager fm = getFragmentManager();
            if (fm != null)
                pinSetDialog.show(fm, "pin");
        }

        @Override
        public void onPinResult(int intent, int setFor) {
            // setFor picks the lock: 1 is invoice and 2 is app. Intent 1 stores the flag as true
            // and ticks the box, while any other intent, such as the 2 used after a reset, only
            // sets the box back to the stored flag.
            if (setFor == 1) {
                if (intent == 1) {
                    settingsStore.putBoolean(getString(R.string.sett_invoice_pin_key), true);
                    invoicePinCheckbox.setChecked(true);
                } else {
                    boolean isChecked = settingsStore.getBoolean(getString(R.string.sett_invoice_pin_key), false);
                    invoicePinCheckbox.setChecked(isChecked);
                }
            } else if (setFor == 2) {
                if (intent == 1) {
                    settingsStore.putBoolean(getString(R.string.sett_app_pin_key), true);
                    appPinCheckbox.setChecked(true);
                } else {
                    boolean isChecked = settingsStore.getBoolean(getString(R.string.sett_app_pin_key), false);
                    appPinCheckbox.setChecked(isChecked);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Only calls through; the screen is built in onCreatePreferences.
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Kept for SettingsStore.getInstance in onCreatePreferences.
            this.context = context;
        }
    }
}
