/*
 * Settings screen for the app, hosted in an activity that only enables Up navigation and places
 * SettingsFragment in the content area. The fragment finds its preferences by key in
 * onCreatePreferences and attaches click handlers there. Each handler opens another activity or
 * dialog, or writes a toggle to SettingsStore. onResume registers listeners on SettingsStore and
 * CompanyStore and redraws every summary from AppUtils and the stores; onPause removes those
 * listeners again. A company-name change runs through CompanyUpdater and CompanyStore back into
 * onCompaniesChanged, which refreshes the summary.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.remote.CompanyUpdater;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.RemarksDialogFragment;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.BillItem;

import app.storage.SettingsStore;
import app.storage.SmsPurchaseStore;

import app.dialogs.CountryPickerDialog;
import app.dialogs.CodeRedeemDialog;
import app.dialogs.CurrencyPickerDialog;
import app.dialogs.TermsDialogFragment;
import app.dialogs.CustomSpinnerFragment;

import app.account.CompanyStore;

import app.util.AppUtils;
import app.util.BillUrlEncoder;

import payment.CardPaymentController;
import subscription.SubscriptionLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity
{

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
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
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setupToolbar();
        // Runs on every create, including recreation, so a restored fragment in the content area
        // is replaced by a new one.
        getSupportFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();
	}

	/**
	 * Preference fragment that keeps summaries current and reacts to changes in the subscription
	 * code and the company list.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat
            implements SettingsStore.PreferenceChangeListener, RemarksDialogFragment.RemarksListener,
            CompanyStore.Listener
	{
        /**
         * Limits the automatic phone prompt to once per fragment instance; the flag is not saved,
         * so a recreated fragment can prompt again.
         */
        boolean telephonePromptShown = false;

		// Handles to the preferences
        SettingsStore appPrefs;
        /**
         * Company store; its changes reach onCompaniesChanged while the fragment is resumed.
         */
        CompanyStore dataManager;
		/**
		 * Set in onCreatePreferences; every helper below reads it, so they must run after that
		 * method.
		 */
		Context context;
		PreferenceScreen preferenceScreen;
        Preference mswipePref;
		Preference titlePref;
		Preference itemListPref;
		Preference profilesPref;
		Preference formatsPref;
		Preference taxPref;
        Preference remarksPref;
        Preference contactsPref;
        Preference cataloguePref;
        Preference smsPref;
		CheckBoxPreference emailCheckPref;
		CheckBoxPreference autoBackupCheckPref;
		Preference regionalPref;
		Preference dueDaysPref;
		Preference currencyPref;
		Preference signaturePref;
		Preference inventoryPref;
		Preference upiPref;
		Preference customerIdPref;
        Preference accountPref;
		Preference subscriptionPref;
        Preference companyNamePref;
        Preference telephonePref;
        PreferenceCategory accountCategory;
		PreferenceCategory paymentCategory;

        /**
         * The result listener is attached after show, and onPhoneVerified redraws the phone
         * summary only when the account was synced.
         */
        private void showTelephoneDialog() {
            CodeRedeemDialog dialog = new CodeRedeemDialog();
            dialog.show(getChildFragmentManager(), "update_telephone");
            dialog.setResultListener(this::onPhoneVerified);
        }

        private void showInvoiceTitleDialog() {
            CustomSpinnerFragment.newInstance().show(getParentFragmentManager(), "invoice_title");
        }

		@Override
        public void onResume()
		{
            super.onResume();
            // Only changes to the subscription status key are delivered. The Handler binds to the
            // looper of the thread running this method. Added here, as onPause removes them.
            appPrefs.addListener(this, getString(R.string.pref_subscription_code), new Handler());
            dataManager.addListener(this, new Handler());
            // Summaries are rebuilt on each resume, so changes made in the activities and dialogs
            // opened from here appear on return.
            updateTelephoneSummary();
            updateCustomerIdSummary();
            updateAccountSummary();
            updateSmsSummary();
			updateInventorySummary();
			updateSubscriptionSummary();
            updateRegionalSummary();
            updateCompanyNameSummary();
            updateMswipeSummary();
            updateEmailToggle();
            updateAutoBackupToggle();
            // Prompts for a phone number only when none is stored, the subscription status allows
            // it and this instance has not prompted yet.
            if (AppUtils.getUserTelephone(context) == null) {
                if (canShowSubscription()) {
                    if (!telephonePromptShown) {
                        showTelephoneDialog();
                        telephonePromptShown = true;
                    }
                }
            }
		}

		@Override
		public void onPause()
		{
            // Pairs with the registrations in onResume, so listeners are not added twice and no
            // callbacks arrive while paused.
            appPrefs.removeListener(this);
            dataManager.removeListener(this);
			super.onPause();
		}

        private void onPhoneVerified(boolean accountSynced) {
            if (accountSynced) {
                updateTelephoneSummary();
            }
        }

        private boolean onTelephoneClick(Preference preference) {
            showTelephoneDialog();
            return true;
        }

        /**
         * Returns false for statuses 2003, 2005, 2007, 2008, 2009 and 2010, and true for any other
         * value, including unknown ones. For example, 2001 gives true.
         */
        private boolean canShowSubscription() {
            int status = AppUtils.getSubscriptionStatus(context);
            boolean showSub;
            switch (status) {
                case 2003:
                case 2005:
                case 2007:
                case 2008:
                case 2009:
                case 2010:
                    showSub = false;
                    break;
                default:
                    showSub = true;
                    break;
            }
            return showSub;
        }

		@Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be loaded before findPreference, and every key below must exist in it,
            // because the fields are used later without null checks.
            addPreferencesFromResource(R.xml.settings_preferences);
            context = getContext();
            appPrefs = SettingsStore.getInstance(context);
            dataManager = CompanyStore.getInstance(context);
			preferenceScreen = (PreferenceScreen)findPreference("preference_screen");
            mswipePref = findPreference("mswipe_login");
			titlePref = findPreference("title");
			itemListPref = findPreference("item_list");
			profilesPref = findPreference("profiles");
			formatsPref = findPreference("formats");
			taxPref = findPreference("tax");
            remarksPref = findPreference("remarks");
            contactsPref = findPreference("contacts");
            cataloguePref = findPreference("product_catalogue");
            smsPref = findPreference("sms_updates");
			emailCheckPref = (CheckBoxPreference) findPreference("send_email");
			autoBackupCheckPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_backup));
			regionalPref = findPreference(getString(R.string.pref_language));
			dueDaysPref = findPreference("set_due_days");
			currencyPref = findPreference("set_currency");
			signaturePref = findPreference("set_signature");
			inventoryPref = findPreference("inventory");
			upiPref = findPreference("upi");
			customerIdPref = findPreference("customer_unique_id");
            accountPref = findPreference("user_account");
			subscriptionPref = findPreference("subscriptions");

			companyNamePref = findPreference("update_company_name");
            telephonePref = findPreference("update_telephone");
            accountCategory = (PreferenceCategory) findPreference("account");
			paymentCategory = (PreferenceCategory) findPreference("payment");

			// Removing the category hides its preferences, but the fields still hold them, so the
			// listeners set below are still attached.
			if (!AppUtils.isPaymentEnabled(context)) {
                preferenceScreen.removePreference(paymentCategory);
            }

            // SMS preference visibility is fixed here once; onResume only updates its summary.
            smsPref.setVisible(AppUtils.isSmsEnabled(context));

            // Shares the customer id once the country code has been fetched
            final ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result code and data are not read; any result triggers the share.
                    shareCustomerId();
                }
            };

            titlePref.setOnPreferenceClickListener((preference) -> {
                showInvoiceTitleDialog();
                return true;
            });
			
			itemListPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{	
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(context, ItemListActivity.class);
					// REORDER_TO_FRONT brings an existing instance of the target activity forward
					// instead of starting another; the other launch handlers below do the same.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				}
			});

			profilesPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(context, ViewProfileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				}
			});

			formatsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(context, ViewFormatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				}
			});

			taxPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{	
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(context, TaxListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				}
			});
			
			remarksPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// This fragment is passed as the remarks listener, and its refreshRemarks does
					// nothing.
					RemarksDialogFragment.newInstance(SettingsFragment.this)
                                         .show(getParentFragmentManager(), "remarks");
					return true;
				}
			});

            contactsPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(context, ViewContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            cataloguePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ProductCatalogueActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            smsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SmsSubscriptionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

			emailCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
                    // Mirrors the new value into SettingsStore under the send-email key, which
                    // updateEmailToggle reads back; returning true accepts the change.
                    appPrefs.putBoolean(getString(R.string.pref_send_email_key), (Boolean) newValue);
					return true;
				}

			});

			autoBackupCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
                    // Written under the same key the checkbox was found by; updateAutoBackupToggle
                    // reads it back with a default of false.
                    appPrefs.putBoolean(getString(R.string.pref_auto_backup), (Boolean) newValue);
					return true;
				}
			});
			
			regionalPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
                    // The dialog's dismiss listener redraws the region summary.
                    showRegionalDialog();
					return true;
				}
				
			});

			dueDaysPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					TermsDialogFragment.newInstance().show(getParentFragmentManager(), "select_due_date");
					return true;
				}
			});

			currencyPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					CurrencyPickerDialog.newInstance().show(getParentFragmentManager(), "select_currency");
					return true;
				}
			});
			
			signaturePref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(context, FingerPaintActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					return true;
				}
			});

			upiPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
				    Intent intent = new Intent(context , SetPaymentMethodsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    startActivity(intent);
				    return true;
				}
			});

			subscriptionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    // A new launcher is built for each click.
                    SubscriptionLauncher launcher = new SubscriptionLauncher(context);
                    launcher.launch();
					return true;
				}
			});

            customerIdPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // When online, SyncDataService is asked to force-refresh the country code, and
                    // the receiver shares once it replies. When offline, the stored values are
                    // shared at once.
                    if (isNetworkConnected()) {
                        Intent intent = new Intent(context, SyncDataService.class);
                        intent.putExtra("Receiver", receiver);
                        intent.setAction("com.lorverex.billsapp.services.action.GET_COUNTRY_CODE");
                        intent.putExtra("force_refresh", true);
                        SyncDataService.startSync(context, intent);

                        Toast.makeText(context, getString(R.string.alert_please_wait), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        shareCustomerId();
                    }
                    return true;
                }
            });

            companyNamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    showCompanyNameDialog();
                    return true;
                }
            });

            // Uses the same prompt as the automatic one in onResume.
            telephonePref.setOnPreferenceClickListener(this::onTelephoneClick);
			
			mswipePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
			    public boolean onPreferenceClick(Preference preference) {
                    // The anonymous listener overrides nothing, so it relies on the interface's
                    // default methods.
                    new CardPaymentController(context, getContext(),
                            new CardPaymentController.CardPaymentListener() {}).show(getParentFragmentManager());
			        return true;
			    }
			});
        }

        /**
         * Same test as the payment-methods screen: an active network that reports connected.
         */
        private boolean isNetworkConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                      context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        /**
         * Sends the entered company name with the account token. On success with a token,
         * CompanyStore is updated and then calls onCompaniesChanged, which refreshes the summary;
         * otherwise an alert about the phone number is shown.
         */
        private void verifyPhone(String name) {
            String [] params = {name, AppUtils.getAccountToken(context)};
            CompanyUpdater updater = new CompanyUpdater(context, new CompanyUpdater.CompanyUpdateListener() {
                @Override
                public void onCompanyUpdated(boolean success, String updatedName, String accountToken) {
                    if (success && accountToken != null) {
                        dataManager.updateCompanyNameByToken(accountToken, updatedName);
                    }
                    else {
                        Toast.makeText(context, getString(R.string.alert_check_phone_number), Toast.LENGTH_LONG).show();
                    }
                }
            });
            updater.execute(params);
        }

        /**
         * Empty input shows a toast and sends nothing. Either button closes the dialog.
         */
        private void showCompanyNameDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.action_update_company_name));
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_set_company_name, null);
            builder.setView(dialogView);
            EditText editText = dialogView.findViewById(R.id.EDIT_SET_COMPANY_NAME);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String enteredText = editText.getText().toString();
                    if (!enteredText.isEmpty()) {
                        verifyPhone(enteredText);
                    }
                    else {
                        Toast.makeText(context, getString(R.string.alert_enter_new_company_name), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        private void updateCompanyNameSummary()
        {
            String companyName = AppUtils.getCompanyName(context);
            companyNamePref.setSummary(companyName);
        }

        private void updateTelephoneSummary() {
            String phoneNumber = AppUtils.getUserTelephone(context);
            String summary;
            if (phoneNumber != null) {
                // Falls back to the raw number when the formatter returns null.
                summary = BillUrlEncoder.formatPhone(phoneNumber, context);
                if (summary == null) {
                    summary = phoneNumber;
                }
            }
            else {
                summary = getString(R.string.summary_not_available);
            }
            telephonePref.setSummary(summary);
        }

        /**
         * Shows the account name when a token and a name are stored, and a literal fallback
         * otherwise. The icon changes only for the two provider values matched below; any other
         * provider keeps the current icon.
         */
        private void updateAccountSummary() {
            String accessToken = AppUtils.getAccountToken(context);
            String provider = AppUtils.getAccountProvider(context);
            String summary;
            if (accessToken != null) {
                // We have some data for the user
                String userName = AppUtils.getAccountName(context);
                if (userName != null) {
                    summary = getString(R.string.summary_account_for_user, userName);
                }
                else {
                    summary = getString(R.string.summary_account_for_user, "facebook");
                }
            }
            else {
                // We have no data for this user
                summary = getString(R.string.summary_account_for_user, "Not available");
            }
            accountPref.setSummary(summary);
            if (provider != null) {
                if (provider.equals("gmail")) {
                    accountPref.setIcon(R.drawable.ic_email_gradient);
                }
                else if (provider.equals("facebook")) {
                    accountPref.setIcon(R.drawable.ic_content_facebook_gradient);
                }
            }
        }

        @Override
        public void refreshRemarks() {}

        /**
         * Copies the customer number to the clipboard, then opens a share chooser whose text
         * contains the customer id string.
         */
        private void shareCustomerId() {
            String customerId = AppUtils.getCustomerId(context);
            long customerNumber = AppUtils.getCustomerNumber(context);
            String messageBody = "Hello, " +
                    "My customer id is: " + String.format("%s", customerId);
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("help_text", String.valueOf(customerNumber));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, getString(R.string.alert_customer_id_copied), Toast.LENGTH_SHORT)
                    .show();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Customer ID");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            startActivity(Intent.createChooser(sendIntent, "Share Customer ID"));
        }

		private void updateEmailToggle()
		{
            // Unset means send by email (default true); auto-backup below defaults to false.
            boolean sendAsEmail = appPrefs.getBoolean(getString(R.string.pref_send_email_key), true);
			emailCheckPref.setChecked(sendAsEmail);
		}
		
		private void updateAutoBackupToggle()
		{
            boolean sync = appPrefs.getBoolean(getString(R.string.pref_auto_backup), false);
			autoBackupCheckPref.setChecked(sync);
		}
		
        private void updateCustomerIdSummary() {
            String customerId = AppUtils.getCustomerId(context);
            customerIdPref.setSummary(customerId);
        }
		
		private void updateInventorySummary()
		{
			Preference preference = inventoryPref;
            // Read from a fresh store lookup under the inventory-all key; unset counts as
            // disabled.
            boolean iventoryEnabled = SettingsStore.getInstance(context)
                    .getBoolean(getString(R.string.pref_key_inventory_all), false);
			if (iventoryEnabled) {
				preference.setSummary("Enabled");
			}
			else {
				preference.setSummary("Disabled");
			}
		}
		
		private void showRegionalDialog() {
            CountryPickerDialog dialog = CountryPickerDialog.newInstance();
            dialog.show(getParentFragmentManager(), "regional_dialog");
            dialog.setDismissListener(new CountryPickerDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    updateRegionalSummary();
                    Toast.makeText(context, getString(R.string.alert_restart_proposed),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
		
		/**
		 * Builds "country, language". The country is the display name of the stored code in the
		 * device locale. The language is the stored preference, or the device language, looked up
		 * by index in the parallel code and name arrays. For example, if "fr" is at index 3 in
		 * language_codes, the name at index 3 in language_names is shown. An unknown code uses the
		 * name at index 1, and a missing country leaves only the language.
		 */
		private void updateRegionalSummary() {
            String countryCode = AppUtils.getCountryCode(context, null);
            String countryName = null;
            String placeData = "";
            if (countryCode != null) {
                Locale countryLocale = new Locale("", countryCode);
                countryName = countryLocale.getDisplayCountry().trim();
            }
            String language = SettingsStore.getInstance(context)
                    .getString(getString(R.string.pref_language), Locale.getDefault().getLanguage());
            List<String> languageCodesList = Arrays
                    .asList(getResources().getStringArray(R.array.language_codes));
            List<String> languageNamesList = Arrays
                    .asList(getResources().getStringArray(R.array.language_names));
            int n = languageCodesList.indexOf(language);
            if (n >= 0) {
                placeData = (countryName != null ? countryName + ", " : placeData);
                placeData += languageNamesList.get(n);
            }
            else {
                placeData = (countryName != null ? countryName + ", " : placeData);
                placeData += languageNamesList.get(1);
            }
			regionalPref.setSummary(placeData);
		}
		
		private void updateMswipeSummary()
		{
            // Visibility depends on the string resource pref_payment_options equalling "cloud",
            // not on a stored setting.
            boolean mswipeEnabled = "cloud".equals(getString(R.string.pref_payment_options));
            mswipePref.setVisible(mswipeEnabled);
		}

        /**
         * Without an SMS subscription it shows the ready text, and plan 9001 shows the
         * free-balance text. Otherwise it sums SMS and used counts over the active purchases. For
         * example, purchases of 100/30 and 50/10 give total 150 and spent 40, so 110 of 150 is
         * shown.
         */
        private void updateSmsSummary() {
            int status = AppUtils.getSubscriptionPlan(context);
            Preference preference = smsPref;
            int resId;
            if (AppUtils.hasSmsSubscription(context)) {
                if (status != 9001) {
                    ArrayList<BillItem> purchaseData = SmsPurchaseStore.getInstance(requireContext()).getActivePurchases();
                    int total = 0;
                    int spent = 0;
                    for (BillItem billItem : purchaseData) {
                        total += billItem.getSmsCount();
                        spent += billItem.getUsedCount();
                    }
                    preference.setSummary(getString(R.string.summary_sms_balance, total - spent, total));
                    return;

                }
                else {
                    resId = R.string.summary_free_sms_balance;
                }
            }
            else {
                resId = R.string.summary_ready_sms_auto_updates;
            }
            preference.setSummary(getString(resId));
        }

		private void updateSubscriptionSummary()
		{
			// -1 when the fragment is not attached, which falls through to the no-subscription
			// summary.
			int expiry;
			if (isAdded())
			{
                expiry = AppUtils.getSubscriptionStatus(getContext());
            }
			else
			{
				expiry = -1;
			}
            // An unset timestamp defaults to -1. The formatted date appears only in the 2001
            // summary.
            long expires = SettingsStore.getInstance(context).getLong(getString(R.string.pref_subscription_expiration_ts), -1L);
            String formattedDate;
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.setTimeInMillis(expires);
            formattedDate = AppUtils.formatDate(expiryDate.getTime(), "dd-MMM-yyyy");
            Preference preferenceToUpdate = subscriptionPref;
            // Maps each status code to its summary text; codes 2002/2008 and 2005/2007 share a
            // text, and unlisted codes show no subscription.
            switch (expiry) {
                case 2001: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_subscription_valid, formattedDate));
                    break;
                }
                case 2002:
                case 2008: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_failed_payment));
                    break;
                }
                case 2003: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_subscribe_bronze_or_above));
                    break;
                }
                case 2004: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_renew_subscriptions));
                    break;
                }
                case 2005:
                case 2007: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_subscription_pending));
                    break;
                }
                case 2006: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_rejected_payment));
                    break;
                }
                case 2009: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_payment_reupload));
                    break;
                }
                case 2011: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_payment_upgrade));
                    break;
                }
                default: {
                    preferenceToUpdate.setSummary(getString(R.string.summary_no_subscription));
                }
            }
		}

        @Override
        public void onPreferenceChanged(String key) {
            // Matches the single key registered in onResume; other keys are ignored.
            if (key != null  && key.equals(getString(R.string.pref_subscription_code))) {
                updateSubscriptionSummary();
            }
        }

        @Override
        public void onCompaniesChanged(int status, HashMap<String, Object> args) {
            if (status == 1) {
                String accountToken = (String) args.get("token");
                String currentToken = AppUtils.getAccountToken(context);
                if (accountToken != null && accountToken.equals(currentToken)) {
                    updateCompanyNameSummary();
                }
            }
        }
    }
}
