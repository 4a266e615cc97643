/*
 * Lists a customer's bills that are not yet paid and are not of type "2", each with its number,
 * date and amount still due. A tap records a payment on that bill, either the whole remaining
 * amount or an amount typed into a dialog, depending on the "type" extra. A payment is recorded by
 * reading the bill's stored payments JSON into a Payment, appending a cash entry dated now, then
 * writing the payments, the new status and the update time before the upload sync starts and the
 * screen closes. `unpaid` and the displayed rows are filled together, so a list position indexes
 * `unpaid`.
 */
package com.lorverex.billsapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.invoice.Bill;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Records a payment on one of a customer's unpaid bills (extra "customer_token"): "type" 1 pays
 * what is still due, 2 a part typed in. The bill's payments and status are stored and its upload
 * is queued.
 */
public class MarkInvoicePaidActivity extends BaseActivity {
    /**
     * Kept parallel to the adapter's rows: the row at position n is the bill unpaid.get(n).
     */
    private final ArrayList<Bill> unpaid = new ArrayList<>();
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_invoice_paid);
        // With no extra the value is 1, so the screen pays in full by default.
        type = getIntent().getIntExtra("type", 1);
        setTitle(type == 1 ? R.string.mark_paid_full_title : R.string.mark_paid_partly_title);
        String customerToken = getIntent().getStringExtra("customer_token");
        ArrayList<String> rows = new ArrayList<>();
        // Without a customer token the loop sees no bills and the list shows its empty view.
        for (Bill bill : customerToken != null ? BillDatabase.getInstance(this).getCustomerBills(customerToken)
                : new ArrayList<Bill>()) {
            // estimates are not paid
            if (!bill.isPaid() && !"2".equals(bill.getType())) {
                unpaid.add(bill);
                rows.add(getString(R.string.mark_paid_row, bill.getBillNumber(),
                        AppUtils.formatDisplay(bill.getDate(), "dd MMM yyyy"), due(bill)));
            }
        }
        ListView list = findViewById(R.id.unpaid_bills);
        list.setEmptyView(findViewById(R.id.unpaid_bills_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Bill bill = unpaid.get(position);
            // Type 1 pays what is due; any other value asks for the amount.
            if (type == 1) {
                record(bill, due(bill));
            } else {
                askAmount(bill);
            }
        });
    }

    /**
     * A bill with no payments JSON, or JSON that fails to parse, gets an empty Payment, so it
     * counts as nothing paid instead of failing.
     */
    private static Payment payments(Bill bill) {
        try {
            return bill.getPaymentsJson() != null ? new Payment(new JSONObject(bill.getPaymentsJson())) : new Payment();
        } catch (JSONException e) {
            return new Payment();
        }
    }

    /** What is still to pay on the bill. */
    private static double due(Bill bill) {
        // For a total of 100 with 40 already paid this gives 60.0.
        return AppUtils.round(bill.getTotal() - payments(bill).getAmountPaid(), 2);
    }

    private void askAmount(final Bill bill) {
        final EditText amount = new EditText(this);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field starts at the amount due, so saving it unchanged pays off the bill.
        amount.setText(String.valueOf(due(bill)));
        new AlertDialog.Builder(this).setTitle(R.string.mark_paid_amount).setView(amount)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    double value = AppUtils.parseAmount(amount.getText().toString().trim());
                    // Zero or a negative amount only shows an error; the dialog closes and no
                    // payment is recorded.
                    if (value <= 0) {
                        Toast.makeText(this, R.string.error_amount, Toast.LENGTH_LONG).show();
                    } else {
                        record(bill, value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Adds the payment, marks the bill paid ("3") once nothing is due, else part paid ("1"), and queues the upload. */
    private void record(Bill bill, double amount) {
        BillDatabase bills = BillDatabase.getInstance(this);
        // Starting from the stored payments means the new entry is appended to the earlier ones
        // rather than replacing them.
        Payment payment = payments(bill);
        String now = AppUtils.now();
        // The entry is labelled with the cash payment mode and dated with the same `now` later
        // used as the bill's update time.
        payment.addPayment(getString(R.string.payment_mode_cash), now, amount, null, false, -1, 0);
        bills.updateBillPayments(bill.getId(), payment.toJson());
        // Both sides are rounded to two places before comparing: a total of 100 paid as 60 gives
        // "1", and a later 40 brings the sum to 100 and gives "3"; paying more than the total also
        // gives "3".
        bills.updateBillStatus(bill.getId(),
                AppUtils.round(payment.getAmountPaid(), 2) >= AppUtils.round(bill.getTotal(), 2) ? "3" : "1");
        bills.markUpdated(bill.getId(), now);
        Intent upload = new Intent(this, SyncDataService.class);
        upload.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        // The upload starts only after the payments, status and update time are all written, so it
        // sends the bill's final state.
        SyncDataService.startSync(this, upload);
        Toast.makeText(this, getString(R.string.mark_paid_done, bill.getBillNumber()), Toast.LENGTH_LONG).show();
        // One payment per visit; the screen closes after recording it.
        finish();
    }
}
