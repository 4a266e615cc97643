package com.lorverex.billsapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.invoice.Bill;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Shows a saved bill (extra "_id", its row id): number and dates, its lines, the totals and what
 * was paid; Edit opens it in GenerateBillActivity. The menu's Delete, after asking, marks the bill
 * deleted and queues its deletion on the server (task_bill_delete, UPLOADTASK).
 */
public class ViewBillActivity extends BaseActivity {

    private String amount(int label, double value) {
        return getString(R.string.view_bill_amount, getString(label), value) + "\n";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bill);
        final String id = getIntent().getStringExtra("_id");
        Bill bill = id != null ? BillDatabase.getInstance(this).findBill(id, false) : null;
        if (bill == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.view_bill_number)).setText(getString(R.string.view_bill_title,
                AppUtils.getInvoiceTitle(this), bill.getBillNumber()));
        ((TextView) findViewById(R.id.view_bill_dates)).setText(getString(R.string.view_bill_dates,
                AppUtils.formatDisplay(bill.getDate(), "dd MMM yyyy"),
                AppUtils.formatDisplay(bill.getDueDate(), "dd MMM yyyy")));
        StringBuilder lines = new StringBuilder();
        StringBuilder totals = new StringBuilder();
        try {
            JSONObject detail = new JSONObject(bill.getDetail());
            JSONArray items = detail.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                lines.append(getString(R.string.view_bill_line, item.optString("name"), item.optDouble("quantity"),
                        item.optDouble("rate"), item.optDouble("total"))).append('\n');
            }
            totals.append(amount(R.string.label_subtotal, detail.optDouble("subtotal")));
            JSONObject discount = detail.optJSONObject("discount");
            if (discount != null && discount.optDouble("amount") > 0) {
                totals.append(amount(R.string.label_discount, -discount.optDouble("amount")));
            }
            JSONArray taxes = detail.optJSONArray("taxes");
            for (int i = 0; taxes != null && i < taxes.length(); i++) {
                JSONObject tax = taxes.getJSONObject(i);
                totals.append(getString(R.string.view_bill_amount, tax.optString("name"),
                        AppUtils.parseAmount(tax.optString("value")))).append('\n');
            }
            JSONObject charges = detail.optJSONObject("charges");
            if (charges != null) {
                totals.append(amount(R.string.label_charges, charges.optDouble("total")));
            }
            double roundup = AppUtils.parseAmount(detail.optString("roundup"));
            if (roundup != 0) {
                totals.append(amount(R.string.label_roundup, roundup));
            }
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        totals.append(amount(R.string.label_total, bill.getTotal()));
        try {
            if (bill.getPayments() != null) {
                double paid = new Payment(new JSONObject(bill.getPayments())).getAmountPaid();
                totals.append(amount(R.string.label_paid, paid));
            }
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        ((TextView) findViewById(R.id.view_bill_lines)).setText(lines.toString().trim());
        ((TextView) findViewById(R.id.view_bill_totals)).setText(totals.toString().trim());
        // the signature drawn in the settings, as the authorised signatory's
        File signature = new File(getFilesDir(), FingerPaintActivity.SIGNATURE_FILE);
        if (signature.exists()) {
            ((ImageView) findViewById(R.id.view_bill_signature)).setImageBitmap(BitmapFactory.decodeFile(signature.getPath()));
            findViewById(R.id.view_bill_signature).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.view_bill_edit).setOnClickListener(v -> {
            startActivity(new Intent(this, GenerateBillActivity.class).putExtra("_id", id));
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_delete) {
            return super.onOptionsItemSelected(item);
        }
        final String id = getIntent().getStringExtra("_id");
        new AlertDialog.Builder(this).setMessage(R.string.bill_delete_message)
                .setPositiveButton(R.string.tax_edit_delete, (dialog, which) -> {
                    BillDatabase bills = BillDatabase.getInstance(this);
                    bills.markDeleted(id);
                    bills.enqueueTask(id, getString(R.string.task_bill_delete));
                    SyncDataService.startSync(this, new Intent(this, SyncDataService.class)
                            .setAction("com.lorverex.billsapp.services.action.UPLOADTASK"));
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }
}
