/*
 * Checks the typed description and amount, then stores the expense as a local bill and starts an
 * upload sync. The bill's JSON detail has billtype 3 and a single line of quantity 1 priced at the
 * amount, and it carries one cash payment for the whole amount, so it is stored already paid. The
 * screen closes once the bill is saved.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.invoice.Bill;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Records an expense (extra "action" 1: a new one): what it was for and how much, kept as a paid
 * purchase bill of one line, whose upload is queued like any bill's.
 */
public class AddExpenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        EditText description = findViewById(R.id.expense_description);
        EditText amount = findViewById(R.id.expense_amount);
        findViewById(R.id.expense_save).setOnClickListener(v -> {
            double value = AppUtils.parseAmount(amount.getText().toString());
            // An empty description, or an amount of zero or less as parseAmount returns it, stops
            // here with a toast and keeps the screen open for correction.
            if (TextUtils.isEmpty(description.getText()) || value <= 0) {
                Toast.makeText(this, R.string.expense_invalid, Toast.LENGTH_LONG).show();
                return;
            }
            save(description.getText().toString(), value);
            Toast.makeText(this, R.string.expense_saved, Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void save(String what, double value) {
        String now = AppUtils.now();
        Payment payment = new Payment();
        // The payment is dated now and its note is the description, matching the bill's remarks
        // and line name.
        payment.addPayment(getString(R.string.payment_mode_cash), now, value, what, false, -1, 0);
        JSONObject detail = new JSONObject();
        try {
            detail.put("billtype", 3).put("subtotal", value).put("total", value).put("remarks", what)
                    .put("items", new JSONArray().put(new JSONObject().put("name", what).put("quantity", 1)
                            .put("price", value).put("rate", value).put("total", value)));
        } catch (JSONException e) {
            // Rethrown unchecked, so no bill is ever saved without its detail.
            throw new IllegalStateException(e);
        }
        Bill bill = new Bill(AppUtils.generateId(), what, now, String.valueOf(value), now, "3", detail.toString(), now,
                null, null, "1", null, null, null, "3", AppUtils.generateId(), now, payment.toJson(), true, "{}", "{}",
                null);
        // Saved before the sync starts, so the upload task started next can find the new bill
        // among the local ones.
        BillDatabase.getInstance(this).saveLocalBill(bill);
        Intent upload = new Intent(this, SyncDataService.class);
        upload.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.startSync(this, upload);
    }
}
