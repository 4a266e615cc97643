/*
 * Sends SMS messages on a worker thread in two modes: a ready-made text to a given number, or a
 * bill share message built from a stored bill whose row id is still in ReminderStore.
 * sendBillShareMessage reads the payer phone, company profile, payments and items from the bill's
 * JSON fields and picks a paid, due or estimate template from the bill status. sendSms splits and
 * submits the text and records any exception in the shared smsFailed flag, which
 * sendBillShareMessage resets before and reads after the call. A reminder is removed only after a
 * successful send or when its bill no longer exists.
 */
package com.lorverex.billsapp.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import app.invoice.Bill;
import app.invoice.BillContent;
import app.invoice.Payment;
import app.invoice.Profile;
import app.storage.BillDatabase;
import com.lorverex.billsapp.storage.ReminderStore;
import app.util.AppUtils;
import com.lorverex.billsapp.receivers.SmsDeliveredReceiver;
import com.lorverex.billsapp.receivers.SmsSentReceiver;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SendSMSService extends IntentService {

    /**
     * Set only by sendSms when submitting throws; it does not reflect delivery, whose outcome is
     * reported later to the sent and delivered receivers.
     */
    private boolean smsFailed;

    /**
     * On failure the exception is swallowed after setting smsFailed and showing a toast, so
     * callers must read smsFailed to learn the outcome.
     */
    private void sendSms(String telephone, String message) {
        // broadcast intents
        PendingIntent sendIntent, deliverIntent;
        ArrayList<PendingIntent> sendIntentList = new ArrayList<>();
        ArrayList<PendingIntent> deliverIntentList = new ArrayList<>();

        // Both PendingIntents use request code 0 but target different receiver classes, so they
        // stay distinct broadcasts.
        sendIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsSentReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        deliverIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsDeliveredReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        try {
            // Initiate send sms
            SmsManager sms = SmsManager.getDefault();
            // divideMessage splits text too long for one SMS into parts the carrier can carry.
            ArrayList<String> parts = sms.divideMessage(message);

            for (int j = 0; j < parts.size(); j++) {
                // sendMultipartTextMessage expects one sent and one delivered intent per part, so
                // the same pair is repeated once for each part.
                sendIntentList.add(j, sendIntent);
                deliverIntentList.add(j, deliverIntent);
            }

            sms.sendMultipartTextMessage(telephone, null, parts,
                    sendIntentList, deliverIntentList);
        } catch (Exception e) {
            if (AppUtils.DEBUG) {
                e.printStackTrace();
            }
            smsFailed = true;
            // the worker thread has no Looper: the toast is shown from the main thread
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getBaseContext(), "Failed to send SMS",
                    Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Returns true once a message has been built and sendSms did not fail. It returns false when
     * there is no payer phone, no own phone, the payer's phone is the user's own, the company JSON
     * is unreadable, or the status has no message type.
     */
    private boolean sendBillShareMessage(Bill bill) {
        // number format
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        // Amounts are shown with exactly two decimals and US grouping, e.g. 1234.5 becomes
        // "1,234.50".
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        // normalize bill data
        bill.normalize();

        // get bill amount
        // create formatted amount string
        String amount = numberFormat.format(bill.getAmount());

        Profile companyInfo = null;
        String telephone = getPayerPhone(bill);
        String msgBody = null;
        String ownMobile = AppUtils.getUserTelephone(this);

        // The user's own number is excluded so a bill on which the user is also the payer is never
        // texted to themselves.
        if (telephone != null && ownMobile != null && !ownMobile.equals(telephone)) {
            // fetch company information
            try {
                String companyJsonString = bill.getProfileDetail();
                JSONObject companyJson = new JSONObject(companyJsonString);
                companyInfo = new Profile(companyJson);
            } catch (JSONException je) {
                if (AppUtils.DEBUG) je.printStackTrace();
            }

            // Company JSON that cannot be parsed leaves companyInfo null and ends the method with
            // false.
            if (companyInfo == null) {
                return false;
            }

            // fetch company name
            String companyName = companyInfo.getFirmName();

            // fetch extra required inputs
            String status = bill.getStatus();
            String payerJson = bill.getDetail();
            String partyname = bill.getPartyName();
            double amountPaid = 0d;

            String paymentJson = bill.getPayments();
            // Missing or malformed payment JSON leaves amountPaid at 0, so the message then shows
            // 0.00 paid.
            if (paymentJson != null) {
                try {
                    Payment methods = new Payment(new JSONObject(paymentJson));
                    amountPaid = methods.getAmountPaid();
                } catch (JSONException ignored) {
                }
            }

            // create items string
            String itemsString;
            // The bill detail JSON also supplies the items summary inserted into every message
            // template.
            BillContent content = new BillContent(payerJson);
            itemsString = content.getSummary();

            // generate message based on type
            int type;
            // A non-numeric status becomes -1, which fits no range below and produces no message.
            try {
                type = Integer.parseInt(status);
            } catch (NumberFormatException nfe) {
                type = -1;
            }

            // Statuses 1 to 3 are bills and 101 to 103 are estimates; any other status leaves
            // msgBody null and returns false.
            if (type > 0 && type < 4) { // bill messages
                // Status "3" uses the paid template with the paid date; statuses 1 and 2 use the
                // due template with the due date.
                if (status.equals("3")) {
                    // fetch date
                    String date = AppUtils.formatDate(AppUtils.parseDate(bill.getPaidDate()));
                    msgBody = getString(R.string.txt_share_msg_paid, partyname, amount, numberFormat.format(amountPaid),
                            date, itemsString, companyName);

                } else {
                    // fetch due date
                    String date = AppUtils.formatDate(AppUtils.parseDate(bill.getDueDate()));
                    msgBody = getString(R.string.txt_share_msg_due, partyname, amount, numberFormat.format(amountPaid), date,
                            itemsString, companyName);
                }
            } else if (type > 100 && type < 104) { // estimate message
                String date = AppUtils.formatDate(AppUtils.parseDate(bill.getDueDate()));
                msgBody = getString(R.string.txt_share_msg_estimate, partyname, amount, date, itemsString, companyName);
            }

            // smsFailed is cleared first so a failure left over from an earlier send cannot mark
            // this one failed.
            if (msgBody != null) {
                smsFailed = false;
                sendSms(telephone, msgBody);
                return !smsFailed;
            }
        }
        return false;
    }

    /**
     * Returns the phone of the first entry in the "payerdetails" array, or null when the array,
     * the phone or the JSON itself is missing or unreadable.
     */
    private String getPayerPhone(Bill bill) {
        String phone = null;
        String payerJson = bill.getDetail();

        try {
            JSONObject payerObj = new JSONObject(payerJson);
            if (!payerObj.isNull("payerdetails")) { // valid payer

                JSONArray payerArray = payerObj.getJSONArray("payerdetails");
                // get payer details
                if (payerArray != null && payerArray.length() > 0) {
                    // get payer information
                    JSONObject payer = payerArray.getJSONObject(0);
                    // A present but JSON-null phone is treated the same as an absent one.
                    if (!payer.isNull("phone")) {
                        phone = payer.getString("phone");
                    }
                }
            }
        } catch (JSONException je) {
            if (AppUtils.DEBUG) je.printStackTrace();
        }

        return phone;
    }

    public SendSMSService() {
        super("SendSMSService");
    }

    /**
     * A direct message with a phone number takes precedence; a bill row id is used only when
     * either of those two extras is missing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("Receiver");
            String message = intent.getStringExtra("com.lorverex.billsapp.services.SMS_MESSAGE");
            String telephone = intent.getStringExtra("com.lorverex.billsapp.services.TELEPHONE");
            String rowId = intent.getStringExtra("com.lorverex.billsapp.services.BILL_ROW_ID");

            if (message != null && telephone != null) {
                sendSms(telephone, message);
            } else if (rowId != null) {
                ReminderStore reminderStore = ReminderStore.getInstance(this);
                // Only row ids still listed in ReminderStore are sent, so a reminder already
                // handled is not texted again.
                if (reminderStore.contains(rowId)) {
                    Bill bill = BillDatabase.getInstance(this).findBill(rowId, false);
                    if (bill != null) {
                        // A failed send keeps the reminder so a later request for the same row can
                        // try again.
                        if (sendBillShareMessage(bill)) {
                            reminderStore.remove(rowId);
                        }
                    } else {
                        // A reminder whose bill no longer exists is dropped, since it can never be
                        // sent.
                        reminderStore.remove(rowId);
                    }
                }
            }
        }
    }
}
