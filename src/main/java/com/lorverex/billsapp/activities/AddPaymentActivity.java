/*
 * Lists the unpaid bills of type "0" with what each still owes, and on save adds a cash payment to
 * the chosen bill. It then rewrites that bill's payments JSON, status and update time, and starts
 * an upload sync. The spinner labels and the bills list are filled in the same loop, so spinner
 * position i is element i of the list. What is owed is recomputed from the stored payments JSON
 * each time rather than kept.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import app.invoice.Bill;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Records a payment received on an unpaid sale: the bill is picked from a list, the amount is
 * typed; the bill counts as paid once its payments reach its total, and the payment's upload is
 * queued.
 */
public class AddPaymentActivity extends BaseActivity {
    /**
     * Holds the bills in the same order as the spinner labels; the save handler indexes it with
     * the spinner's selected position.
     */
    private final ArrayList<Bill> bills = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        ArrayList<String> labels = new ArrayList<>();
        for (Bill bill : BillDatabase.getInstance(this).getBills(false)) {
            if ("0".equals(bill.getType()) && !bill.isPaid()) {
                bills.add(bill);
                // The balance shown is the total minus the payments so far, e.g. a total of 500
                // with 200 paid shows 300.
                labels.add(String.format(Locale.getDefault(), getString(R.string.payment_bill_row),
                        bill.getBillNumber(), bill.getDescription(), bill.getTotal() - paid(bill)));
            }
        }
        Spinner billSpinner = findViewById(R.id.payment_bill);
        billSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        EditText amount = findViewById(R.id.payment_amount);
        findViewById(R.id.payment_save).setOnClickListener(v -> {
            double value = AppUtils.parseAmount(amount.getText().toString());
            // Refused when there is no bill to pick, since get() below would have no element, or
            // when the amount is not above zero.
            if (bills.isEmpty() || value <= 0) {
                Toast.makeText(this, R.string.payment_invalid, Toast.LENGTH_LONG).show();
                return;
            }
            record(bills.get(billSpinner.getSelectedItemPosition()), value);
            Toast.makeText(this, R.string.payment_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * A missing or unparseable payments JSON gives an empty Payment, so recording on such a bill
     * writes back only the new payment.
     */
    private static Payment payments(Bill bill) {
        try {
            return bill.getPaymentsJson() == null ? new Payment() : new Payment(new JSONObject(bill.getPaymentsJson()));
        } catch (JSONException e) {
            return new Payment();
        }
    }

    private static double paid(Bill bill) {
        return payments(bill).getAmountPaid();
    }

    private void record(Bill bill, double value) {
        BillDatabase db = BillDatabase.getInstance(this);
        String now = AppUtils.now();
        Payment payment = payments(bill);
        payment.addPayment(getString(R.string.payment_mode_cash), now, value, null, false, -1, 0);
        db.updateBillPayments(bill.getId(), payment.toJson());
        // Both sides are rounded to two decimals before comparing, so payments summing to
        // 99.999999 against a total of 100 round to 100.00 and count as paid.
        boolean paid = AppUtils.round(payment.getAmountPaid(), 2) >= AppUtils.round(bill.getTotal(), 2);
        // Status "3" when fully paid, "1" when partly paid.
        db.updateBillStatus(bill.getId(), paid ? "3" : "1");
        // The same timestamp as the payment is used as the bill's update time.
        db.markUpdated(bill.getId(), now);
        Intent upload = new Intent(this, SyncDataService.class);
        upload.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.startSync(this, upload);
    }
}
