/*
 * Handles the payment action on a bill notification. Relay receives the action's broadcast and
 * enqueues it as job id 3. onHandleWork parses the amount, records a payment on the bill, and
 * cancels the notification. recordPayment appends to the bill's payment JSON and saves it. It sets
 * status "3" when the paid total matches the bill total to two decimals and "1" otherwise, then
 * marks the bill updated and starts an upload sync when online. An already paid bill gets only a
 * toast.
 */
package com.lorverex.billsapp.services;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.lorverex.billsapp.R;

import app.invoice.Bill;
import app.invoice.Payment;

import app.storage.BillDatabase;
import app.storage.SettingsStore;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionService extends JobIntentService {

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns false when the bill is not found, its payment JSON cannot be parsed, or it is
     * already paid; onHandleWork does not use the result.
     */
    private boolean recordPayment(String bill_id, double amount, String opmode) {
        BillDatabase db = BillDatabase.getInstance(this);
        Payment payments;
        String now = AppUtils.now();
        Bill bill = db.findBill(bill_id, false);
        if (bill != null) {
            String payment_json = bill.getPaymentsJson();
            // A bill with no payment JSON starts from an empty Payment.
            if (payment_json == null) {
                payments = new Payment();
            } else {
                try {
                    payments = new Payment(new JSONObject(payment_json));
                } catch (JSONException e) {
                    if (AppUtils.DEBUG)
                        e.printStackTrace();
                    return false;
                }
            }
            String currency = SettingsStore.getInstance(this).getString(getString(R.string.pref_billprint_key2),
                    AppUtils.getDefaultTime());
            payments.addPayment(opmode, now, amount, null, false, -1, AppUtils.parseAmount(currency));
            bill.setPaymentsJson(payments.toJson());

            if (!bill.isPaid()) {
                db.updateBillPayments(bill_id, payments.toJson());

                // Set payment status depending upon whether the total amount has been paid.
                NumberFormat format = NumberFormat.getInstance(Locale.US);
                format.setRoundingMode(RoundingMode.HALF_UP);
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                double amount_paid = payments.getAmountPaid();

                // Both sides are formatted with HALF_UP to two decimals before comparing. A total
                // of 100.004 and 100.00 paid both give "100.00", so the status is "3"; 99.99 paid
                // gives "1". Locale.US grouping such as "1,000.00" is applied to both sides alike.
                db.updateBillStatus(bill_id, (format.format(bill.getTotal()).equals(format.format(amount_paid)) ?
                        "3" : "1"));

                // Stamped with the same time used for the payment entry.
                db.markUpdated(bill_id, now);
                db.updateBillMessage(bill_id, getString(R.string.new_bill));

                // Offline changes are not uploaded here; NetworkStateReceiver starts an upload
                // sync on the next connectivity broadcast that has extras and finds a network.
                if (isOnline()) {
                    Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.startSync(this, intent);
                }

                return true;
            } else {
                final String message = getString(R.string.bill_already_paid);
                // The work runs on a background thread, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
            }
        }

        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        NotificationManager theNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Action 1 is the only one handled; any other value does nothing and the notification
            // stays.
            int action = bundle.getInt("action", -1);
            String id = bundle.getString("id"); // Notification ID
            String bill_id = null;
            double amount = 0;
            String amountText = null;
            String payment_opmode = bundle.getString("type");

            switch (action) {
                case 1:
                    bill_id = bundle.getString("row_id");
                    amountText = bundle.getString("amount");
                    try {
                        // Locale.US makes "1,234.50" parse as 1234.5. A ParseException leaves the
                        // amount at 0, so no payment is recorded, but the notification is still
                        // cancelled.
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        format.setRoundingMode(RoundingMode.HALF_UP);
                        amount = format.parse(amountText).doubleValue();
                    } catch (ParseException e) {
                        if (AppUtils.DEBUG)
                            e.printStackTrace();
                    }

                    // A missing bill id or a zero or negative amount skips the payment.
                    if ((bill_id != null) && (amount > 0)) {
                        recordPayment(bill_id, amount, payment_opmode);
                    }

                    // The notification id arrives as a string extra and must be numeric for
                    // parseInt.
                    theNotificationManager.cancel(Integer.parseInt(id));
                    break;
                default:
            }
        }
    }

    /** Hands a notification's action (a broadcast) to this job. */
    public static class Relay extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Job id 3 keeps this work separate from the registration job, which uses id 2.
            enqueueWork(context, NotificationActionService.class, 3, intent);
        }
    }
}
