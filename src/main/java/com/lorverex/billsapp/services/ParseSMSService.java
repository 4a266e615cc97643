/*
 * Turns one incoming SMS text into either an OTP hand-off or a bill action. onHandleIntent first
 * asks SmsTemplate for an OTP; a found code goes to the caller's ResultReceiver and out as a local
 * broadcast. Otherwise each saved PendingBill pattern is tried, and the first one that matches
 * either creates a bill through createBillFromSms or marks an existing bill paid.
 * createBillFromSms builds the bill JSON from the saved company profile and bill format, stores it
 * locally, queues an upload task and starts the sync and notification services. The prefs field is
 * set in onHandleIntent, which must happen before createBillFromSms reads it.
 */
package com.lorverex.billsapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorverex.billsapp.R;
import app.invoice.BillContent;
import app.invoice.CustomerChangeEvent;
import app.invoice.BillLineItem;
import app.invoice.Bill;
import app.invoice.Profile;
import com.lorverex.billsapp.model.FormatPayload;
import app.invoice.CustomerInfo;
import com.lorverex.billsapp.model.PendingBill;
import app.storage.BillDatabase;
import app.storage.EventRepository;
import app.storage.CustomerRepository;
import com.lorverex.billsapp.storage.PendingStore;
import app.storage.SettingsStore;
import app.storage.ProfileStore;
import app.util.AppUtils;
import com.lorverex.billsapp.util.SmsTemplate;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ParseSMSService extends IntentService {

    /**
     * Assigned at the start of every onHandleIntent call; createBillFromSms reads it for the
     * inventory flag and the rating counter.
     */
    private SettingsStore prefs;

    /**
     * Returns 0 rather than throwing when the text cannot be parsed, so a bad amount still yields
     * a line item priced 0.
     */
    private Double parseAmount(String amountStr) {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setRoundingMode(RoundingMode.HALF_UP);

        Double amount = 0d;
        // Grouping commas are dropped first, e.g. "1,234.50" becomes "1234.50" and parses to
        // 1234.5.
        String cleanString = amountStr.replaceAll(",", "");

        try {
            // NumberFormat.parse reads the longest valid leading number, so trailing text such as
            // "250.00 Dr" still yields 250.0; only text with no leading number lands in the catch.
            amount = format.parse(cleanString).doubleValue();
        } catch (ParseException pe) {
            if (AppUtils.DEBUG) pe.printStackTrace();
        }

        return amount;
    }

    /**
     * Direction "1" makes an unpaid bill and "3" a paid one. A bill is saved only when both
     * companyId and formatId resolve to stored records; otherwise the method logs an error and
     * returns without side effects.
     */
    private void createBillFromSms(String billDate, String amount, String dueDate, String companyId,
                                   String direction, String notes, String itemName, String mobile,
                                   String formatId, String dateFormat) {
        AppUtils.getUserTelephone(this);
        ProfileStore profileStore = ProfileStore.getInstance(this);
        EventRepository formatStore = EventRepository.getInstance(this);

        Profile companyProfile = profileStore.getProfile(companyId);
        CustomerChangeEvent formatProfile = formatStore.getEvent(formatId);

        boolean useInventory = this.prefs.getBoolean(getString(R.string.pref_enable_inventory), false);

        // Only a paid bill (direction "3") gets the current time as its money-received value;
        // every other direction leaves it empty.
        String moneyReceived = direction.equals("3") ? AppUtils.now() : direction.equals("1") ? "" : "";
        // The last stored bill number, or AppUtils.defaultBillNumber when none is stored, is run
        // through formatBillNumber. The result is written back only after a successful save.
        String lastBillNo = SettingsStore.getInstance(this).getString(getString(R.string.pref_bill_no), AppUtils.defaultBillNumber());
        String billNo = AppUtils.formatBillNumber(lastBillNo);

        // create items list
        ArrayList<BillLineItem> items = new ArrayList<>();
        // The SMS describes one charge, so the bill has a single line of quantity 1 priced at the
        // parsed amount.
        BillLineItem item = new BillLineItem(null, itemName, 1d, parseAmount(amount), null, null, null, null, null, null, false, false, null);
        items.add(item);

        JSONArray itemsArray = AppUtils.toJsonArray(items);
        JSONArray companyArray = null;

        // Without a saved profile companyArray stays null, and a JSON failure also resets it to
        // null instead of leaving a half-built array.
        if (companyProfile != null) { // fetch from saved profile
            companyArray = new JSONArray();
            try {
                JSONObject company = new JSONObject();
                company.put("name", companyProfile.getBusinessName());
                company.put("addr1", companyProfile.getAddress1());
                company.put("addr2", companyProfile.getAddress2());
                company.put("city", companyProfile.getCity());
                company.put("state", companyProfile.getState());
                company.put("pin", companyProfile.getPin());
                company.put("tin", companyProfile.getTin());
                company.put("email", companyProfile.getEmail());
                company.put("phone", companyProfile.getContact());
                companyArray.put(company);
            } catch (JSONException je) {
                companyArray = null;
                if (AppUtils.DEBUG) je.printStackTrace();
            }
        }

        // fetch currency symbol
        JSONArray currencyArray = null;
        String currencySymbol = null;
        // The currency comes from the customer's phone, e.g. "+91…" gives region "IN", locale
        // en_IN and the INR symbol; no region means no currency entry.
        String regionCode = detectRegionCode(mobile);
        if (regionCode != null) {
            try {
                Locale locale = new Locale("en", regionCode);
                // Currency.getInstance throws IllegalArgumentException for a region with no known
                // currency; that case is caught and leaves the symbol null.
                Currency currency = Currency.getInstance(locale);
                currencySymbol = currency.getSymbol();
            } catch (IllegalArgumentException iae) {
                if (AppUtils.DEBUG) iae.printStackTrace();
            }
        }

        if (currencySymbol != null) {
            try {
                currencyArray = new JSONArray();
                JSONObject currency = new JSONObject();
                currency.put("symbol", currencySymbol);
                currencyArray.put(currency);
            } catch (JSONException je) {
                currencyArray = null;
                if (AppUtils.DEBUG) je.printStackTrace();
            }
        }

        // number of decimal places
        int decimalPlaces = AppUtils.getDecimalPlaces(this);

        // create bill content for JSON payload
        BillContent billContent = new BillContent(
                itemsArray,
                null,
                null,
                companyArray,
                currencyArray,
                null,
                null,
                null,
                null,
                null,
                null,
                useInventory,
                decimalPlaces,
                3,
                billDate
        );

        // create company info from saved profile
        Profile companyInfo = null;
        // A second Profile copy is built here to serialise as the bill's stored company detail,
        // separate from the companyArray inside the content JSON.
        if (companyProfile != null) {
            companyInfo = new Profile(companyProfile.getToken(), companyProfile.getStateCode(),
                    companyProfile.getBusinessName(), companyProfile.getAddress1(), companyProfile.getAddress2(),
                    companyProfile.getCity(), companyProfile.getState(), companyProfile.getPin(),
                    companyProfile.getTin(), companyProfile.getCountry(), companyProfile.getEmail(),
                    companyProfile.getContact(), companyProfile.getWebsite(), companyProfile.getFax());
        }

        // add bill format settings payload
        FormatPayload formatPayload = null;
        if (formatProfile != null) {
            formatPayload = new FormatPayload(formatProfile.getToken(), formatProfile.getTitle(),
                    formatProfile.getNotes(), formatProfile.getTerms());
        }

        // generate bill content
        JSONObject companyJson = companyInfo != null ? companyInfo.toJson() : null;
        JSONObject formatJson = formatPayload != null ? formatPayload.toJson() : null;

        BillDatabase billRepository = BillDatabase.getInstance(this);
        billDate = AppUtils.normalizeText(billDate);
        dueDate = AppUtils.normalizeText(dueDate);

        Bill bill = null;
        // Both the company profile and the bill format are required; if either lookup returned
        // null, bill stays null and the next check aborts.
        if (companyJson != null && formatJson != null) {
            bill = new Bill(
                    AppUtils.generateId(),
                    notes,
                    billDate,
                    amount,
                    dueDate,
                    direction,
                    billContent.toJson(),
                    moneyReceived,
                    billNo,
                    "",
                    "1",
                    "0",
                    null,
                    null,
                    "1",
                    AppUtils.generateId(),
                    AppUtils.now(),
                    dateFormat,
                    true,
                    companyJson.toString(),
                    formatJson.toString(),
                    null
            );
        }

        // This early return skips saving, the bill-number update and the notification, so a
        // missing profile or format consumes no bill number.
        if (bill == null) {
            Log.e("ParseSMSService", "Failed to generate bill content");
            return;
        }

        // generate new bill
        String rowId = billRepository.saveLocalBill(bill);
        // An empty row id means the local save failed; only a saved bill gets a sync task, a new
        // bill number and a notification.
        if (!rowId.isEmpty()) {
            // The task is queued even when offline, so a later sync run can still upload the bill.
            billRepository.enqueueTask(rowId, getString(R.string.task_generatebill));

            // start sync service to upload generated bill
            if (isNetworkConnected()) {
                // Sync is started now only when a network is connected; otherwise the queued task
                // waits for a later sync.
                Intent intent = new Intent(this, SyncDataService.class);
                intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                SyncDataService.startSync(this, intent);
            }

            if (AppUtils.DEBUG) {
                Log.i("ParseSMSService", "Bill generated successfully");
            }

            // Saving billNo here makes it the base that formatBillNumber works from for the next
            // bill.
            SettingsStore.getInstance(this).putString(getString(R.string.pref_bill_no), billNo); // save latest bill number

            // increment bill creation count for app ratings
            int count = this.prefs.getInt(getString(R.string.pref_rate_count), 0);
            // Pre-increment stores the new value, e.g. a stored 4 becomes 5.
            this.prefs.putInt(getString(R.string.pref_rate_count), ++count);

            // show notification for the generated bill
            String description = getString(R.string.txt_sms_bill_notification);
            // The notification service gets the new row id so the notice can refer to this bill.
            Intent notificationService = new Intent(this, NotificationManagerService.class);
            notificationService.putExtra("type", description);
            notificationService.putExtra("rowid", rowId);
            startService(notificationService);
        } else {
            Log.e("ParseSMSService", "Failed to generate bill");
        }
    }

    public ParseSMSService() {
        super("ParseSMSService");
    }

    /**
     * Returns false when there is no active network at all, where getActiveNetworkInfo gives null.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }

    /**
     * Parsing without a default region only succeeds for numbers in international form with a
     * leading "+", so a local number like "9876543210" gives null.
     */
    private String detectRegionCode(String phone) {
        String regionCode = null;
        if (phone != null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = null;
            try {
                // parse number without a default region
                phoneNumber = phoneUtil.parse(phone, null);
            } catch (NumberParseException ne) {
                // no region code available
            }

            if (phoneNumber != null) {
                // get region code from parsed phone number
                String code = phoneUtil.getRegionCodeForNumber(phoneNumber);
                // libphonenumber reports "ZZ" when a number belongs to no single region; that case
                // is treated like having no region.
                if (code != null && !code.equals("ZZ")) {
                    regionCode = code;
                }
            }
        }
        return regionCode;
    }

    /**
     * Intents without a body or with non-matching text end without any effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Must run before any createBillFromSms call, which reads prefs.
        this.prefs = SettingsStore.getInstance(this);
        ResultReceiver receiver = intent.getParcelableExtra("Receiver");

        String smsBody = intent.getStringExtra("com.lorverex.billsapp.services.extra.SMS");
        SmsTemplate template = new SmsTemplate();

        /*
         * Check if message is an OTP
         */
        String otp = template.extractOtp(smsBody);
        // A null result from extractOtp is taken to mean the text is not an OTP; only then are the
        // bill patterns tried.
        if (otp == null) {
            // not an OTP, try matching SMS patterns

            // fetch list of pending SMS
            PendingStore pendingStore = PendingStore.getInstance(this);
            // The list is walked from last entry to first, so the entry added most recently wins
            // when several patterns match.
            ArrayList<PendingBill> pendingList = pendingStore.getAll();

            // fetch parties
            CustomerRepository partyStore = CustomerRepository.getInstance(this);

            // start parsing incoming message using pending list
            for (int i = pendingList.size() - 1; i >= 0; i--) {
                // get pending SMS object
                PendingBill pending = pendingList.get(i);

                String sender = pending.getSender();
                String reference = pending.getIdentifier();
                String pattern = pending.getPattern();
                String companyId = pending.getCompanyId();
                String formatId = pending.getFormatId();
                String stage = pending.getDirection();
                String title = pending.getTitle();
                String name = pending.getItemName();
                String mobile = pending.getPhone();
                // The customer is found by the pending entry's phone; without one, no existing
                // bill can be looked up and rowId stays null.
                CustomerInfo party = partyStore.getByPhone(mobile);

                template = new SmsTemplate(sender, reference, pattern);
                // A null map means this entry's sender, identifier or pattern did not fit the
                // text, so the next entry is tried.
                HashMap<String, String> matchMap = template.match(smsBody);

                if (matchMap == null) {
                    continue;
                }

                String billDate = matchMap.get("bill_date");
                String amount = matchMap.get("amount");
                String dueDate = matchMap.get("due_date");

                BillDatabase billRepository = BillDatabase.getInstance(this);
                String rowId = null;
                // The match is by amount, due date and customer token, so a repeat of the same SMS
                // finds the bill made earlier.
                if (party != null) {
                    rowId = billRepository.findExisting(amount, dueDate, party.getCustomerToken());
                }

                // Stage "1" creates an unpaid bill unless one already exists, and stops after the
                // first matching entry either way.
                if ("1".equals(stage)) { // generate bills
                    // generate bill from sms
                    if (rowId == null) {
                        createBillFromSms(billDate, amount, dueDate, companyId, "1",
                                title, name, mobile, formatId, null);
                    }
                    return;
                } else if ("0".equals(stage)) { // mark bills as paid
                    // Stage "0" means a payment SMS; with no matching bill the bill is still
                    // recorded, created directly as paid with direction "3".
                    if (rowId == null) {
                        // bill doesn't exist, generate as paid
                        createBillFromSms(billDate, amount, dueDate, companyId, "3",
                                title, name, mobile, formatId, null);
                        return;
                    }

                    if (AppUtils.DEBUG) {
                        Log.i("ParseSMSService", "Marking bill as paid");
                    }
                    // Status "3" is the same value createBillFromSms uses for a paid bill.
                    billRepository.updateBillStatus(rowId, "3");
                    return;
                }
                // A matching entry with any other stage ends the search without action, so later
                // entries are not tried.
                break;
            }
        } else {
            // it is an OTP
            if (receiver != null) {
                // The code goes back under the key "otp" with result code 1 to the ResultReceiver
                // passed in the "Receiver" extra.
                Bundle otpBundle = new Bundle();
                otpBundle.putString("otp", otp);
                receiver.send(1, otpBundle);
            }
            // the verification screen fills the code in from this broadcast
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lorverex.billsapp.OTP_RECEIVED").putExtra("otp", otp));
        }
    }
}
