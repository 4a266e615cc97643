/*
 * Shows a settings screen with one checkbox that turns SMS sending on or off, backed by
 * PreferenceStore. Turning it on opens a confirmation dialog, then checks the SMS permissions. If
 * they are missing, it shows a rationale or requests them with code 100, and the activity's
 * onRequestPermissionsResult handles that code. The stored flag becomes true once every permission
 * is held or granted, and a refusal or denial unticks the box. The checkbox sits in a static field
 * so the activity's permission callback can reach the fragment's preference.
 */
package com.lorverex.billsapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import android.view.MenuItem;

import com.lorverex.billsapp.R;
import analytics.Analytics;
import app.account.PreferenceStore;
import base.BasePreferenceActivity;

public class SendSMSPreferences extends BasePreferenceActivity {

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
        // The fragment replaces the window's content view, so it fills the whole screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SmsPreferenceFragment()).commit();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home always returns true. If the superclass does not handle it, the activity goes
            // back instead.
            if(!super.onMenuItemSelected(featureId, item))
                onBackPressed();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // Starts false for an empty result array, so that case counts as a denial.
                boolean permissionsGranted = grantResults.length > 0;
                // One denied permission fails the whole request: [GRANTED, DENIED] gives false.
                for(int i : grantResults) {
                    if(i != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                if (permissionsGranted) {
                    // Besides requestSmsPermission's already-granted branch, this is the place
                    // where the SMS flag is stored as true.
                    PreferenceStore.getInstance(this).putBoolean(getString(R.string.pref_send_sms), true);
                    return;
                }
                // A denial unticks the checkbox through the static reference set in the fragment's
                // onCreate.
                SmsPreferenceFragment.smsPreference.setChecked(false);
                break;
        }
    }

    public static class SmsPreferenceFragment extends PreferenceFragment {
        /**
         * Static so the enclosing activity can reach it. It is reassigned each time a fragment is
         * created.
         */
        private static CheckBoxPreference smsPreference;
        Context context;
        PreferenceStore preferenceStore;

        /**
         * Not cancelable, so the user must press Yes or No, and No unticks the box.
         */
        private void showConfirmDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.send_sms_title));
            builder.setMessage(getString(R.string.send_sms_warning));
            builder.setCancelable(false);

            // Setting Positive "Yes" Button
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestSmsPermission();
                        }
                    });

            // Setting Negative "NO" Button
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            smsPreference.setChecked(false);
                            dialog.dismiss();
                        }
                    });

            // Showing Alert Message
            builder.show();
        }

        /**
         * On Android O and later, READ_PHONE_STATE is requested alongside SEND_SMS. If all
         * permissions are already granted, the flag is stored at once. Otherwise a rationale
         * dialog or a direct request follows, both with request code 100 so the activity's
         * callback receives the result.
         */
        private void requestSmsPermission() {
            String[] permissions = {Manifest.permission.SEND_SMS};
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                permissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS};
            }
            boolean permissionsGranted = true;
            for(String permission : permissions) {
                if(ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            if (!permissionsGranted) {
                boolean showRationale = false;
                // A single permission that needs a rationale is enough to show the explanation for
                // the whole set.
                for(String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        showRationale = true;
                        break;
                    }
                }
                if (showRationale) {
                    // Copied to a final local so the anonymous listener can use it.
                    final String[] finalPermissions = permissions;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.txt_sms_permission_title))
                            .setMessage(getString(R.string.txt_sms_permission_msg))
                            .setCancelable(false)
                            .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(getActivity(), finalPermissions, 100);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    smsPreference.setChecked(false);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                else {
                    // Without a rationale, the system permission dialog is shown directly.
                    ActivityCompat.requestPermissions(getActivity(), permissions, 100);
                }
            }
            else {
                Analytics.getInstance(getActivity()).logEvent("sms_settings_yes", null);
                preferenceStore.putBoolean(getString(R.string.pref_send_sms), true);
            }
        }

        @Override
        public void onAttach (Context context) {
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sms);
            // If pref_sms had no preference with this key, findPreference would return null and
            // the listener call below would throw.
            smsPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_send_sms));
            preferenceStore = PreferenceStore.getInstance(getActivity().getApplicationContext());

            smsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // newValue is the checkbox's new checked state, not a permission result.
                    boolean permissionsGranted = ((boolean) newValue);

                    if (permissionsGranted) {
                        // Ticking only opens the dialog. The stored flag is written later, once
                        // permissions are confirmed.
                        showConfirmDialog();
                    }
                    else {
                        Analytics.getInstance(getActivity()).logEvent("sms_settings_no", null);
                        preferenceStore.putBoolean(pref.getKey(), false);
                    }
                    // Returning true accepts the new checked state at once. The dialog and
                    // permission paths untick it again on refusal.
                    return true;
                }
            });
            // A missing stored value counts as true, so the box starts ticked when nothing has
            // been stored.
            if (preferenceStore.getBoolean(getString(R.string.pref_send_sms), true)) {
                smsPreference.setChecked(true);
            }
            else {
                smsPreference.setChecked(false);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from the fragment's menu goes back through the host activity.
                getActivity().onBackPressed();
                handled = true;
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }
    }
}
