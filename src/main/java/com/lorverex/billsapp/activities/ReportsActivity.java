/*
 * Routes a report request from its Intent extras: a customer token or mode 17 forwards to another
 * screen, mode 33 builds and shares a CSV file, and both then finish this activity. Any other mode
 * goes to show(), which lays out rows and a total on this screen when it knows the mode and
 * otherwise returns false, so the chart screen opens. The range ends `from` and `to` are kept in
 * fields because inRange, paidInRange and shareBills all read them. The helpers payments and
 * detail turn missing or unparsable bill JSON into empty objects, so the sums skip bad data
 * instead of failing.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Opens the report the date range dialog asked for, with its dates: a customer's ledger when a
 * customer is picked, the stock summary for mode 17, the range's bills as a shared spreadsheet
 * (CSV) for mode 33; the reports of Home's tiles and export options (modes 0, 1, 3, 4-7, 13, 16)
 * it shows itself, as rows and a total over the company's own bills; else the payables and
 * receivables chart. The date extras are the keys the report screens read (null: that end open).
 */
public class ReportsActivity extends BaseActivity {
    /**
     * inRange compares the date values as plain strings, so the range works only when dates sort
     * as text in date order, as a year-first format does.
     */
    public static final String EXTRA_CUSTOMER_TOKEN = "customertoken";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_START_DATE = "from_date";
    public static final String EXTRA_END_DATE = "from_to";

    /**
     * Null for an open end; inRange then lets every date through on that side.
     */
    private String from;
    private String to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String customerToken = request.getStringExtra(EXTRA_CUSTOMER_TOKEN);
        from = request.getStringExtra(EXTRA_START_DATE);
        to = request.getStringExtra(EXTRA_END_DATE);
        // Absent, the mode is -1, which show() rejects, so the chart opens unless a customer was
        // given.
        int mode = request.getIntExtra(EXTRA_MODE, -1);
        Intent report;
        // A customer token wins over any mode: the ledger opens whatever mode was sent.
        if (customerToken != null) {
            report = new Intent(this, ViewLedgerActivity.class).putExtra(ViewLedgerActivity.EXTRA_CUSTOMER_TOKEN, customerToken)
                    .putExtra(ViewLedgerActivity.EXTRA_FROM_DATE, from).putExtra(ViewLedgerActivity.EXTRA_FROM_TO, to);
        } else if (mode == 17) {
            report = new Intent(this, ViewInventoryReportActivity.class)
                    .putExtra(ViewInventoryReportActivity.EXTRA_START_DATE, from)
                    .putExtra(ViewInventoryReportActivity.EXTRA_END_DATE, to)
                    .putExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 1);
        } else if (mode == 33) {
            // The share chooser is started before this screen finishes, so the user lands in the
            // chooser.
            shareBills();
            finish();
            return;
        } else if (show(mode)) {
            // show() has already set this screen's content, so the activity stays open and is not
            // finished.
            return;
        } else {
            report = new Intent(this, ReportActivity.class);
        }
        startActivity(report);
        // Forwarding screens finish, so Back from the report returns to the screen that asked for
        // it.
        finish();
    }

    /** Shows the report of the mode on this screen; false when it is none of these reports. */
    private boolean show(int mode) {
        ArrayList<String> rows = new ArrayList<>();
        BillDatabase db = BillDatabase.getInstance(this);
        // The range's sale bills, read by cases 0, 1, 5, 6, 7 and 13.
        ArrayList<Bill> sales = db.getBills(null, 1, 2, from, to);
        int title;
        // Cases 0 and 1 replace this label with their own.
        int totalLabel = R.string.label_total;
        double total = 0;
        switch (mode) {
            case 0: {
                // Expenses are the purchases kept without a bill number (AddExpenseActivity).
                double bought = 0, spent = 0;
                for (Bill bill : db.getBills(null, 1, 1, from, to)) {
                    if (bill.getBillNumber() == null) {
                        spent += bill.getTotal();
                    } else {
                        bought += bill.getTotal();
                    }
                }
                double sold = 0, due = 0;
                for (Bill bill : sales) {
                    sold += bill.getTotal();
                    // Due adds each bill's unpaid part: a bill of 100 with 30 paid and an unpaid
                    // bill of 50 give 70 + 50 = 120, shown as the total.
                    due += bill.getTotal() - payments(bill).getAmountPaid();
                }
                rows.add(getString(R.string.report_row, getString(R.string.sales_report), sold));
                rows.add(getString(R.string.report_row, getString(R.string.report_purchases), bought));
                rows.add(getString(R.string.report_row, getString(R.string.txt_expenses), spent));
                // These count payments dated in the range, even when the bill itself is dated
                // outside it, since paidInRange goes through every bill.
                rows.add(getString(R.string.report_row, getString(R.string.report_received), paidInRange(db, "0", null)));
                rows.add(getString(R.string.report_row, getString(R.string.report_paid), paidInRange(db, "1", null)));
                title = R.string.summary_report;
                totalLabel = R.string.report_due;
                total = due;
                break;
            }
            case 1: {
                ProductRepository products = ProductRepository.getInstance(this);
                double sold = 0, cost = 0;
                for (Bill bill : sales) {
                    sold += bill.getTotal();
                    // A detail without an "items" array gives null, and the loop below is skipped.
                    JSONArray lines = detail(bill).optJSONArray("items");
                    for (int i = 0; lines != null && i < lines.length(); i++) {
                        JSONObject line = lines.optJSONObject(i);
                        // A line with no item token, or whose token finds no product, adds nothing
                        // to cost.
                        LineItem product = line != null && !line.isNull("itemtoken")
                                ? products.getItem(line.optString("itemtoken")) : null;
                        // Cost uses the product's current getAmount() times the quantity, which is
                        // 1 when missing: 3 units at 40 add 120, and profit is sales minus that
                        // cost.
                        cost += product != null ? product.getAmount() * line.optDouble("quantity", 1) : 0;
                    }
                }
                rows.add(getString(R.string.report_row, getString(R.string.sales_report), sold));
                rows.add(getString(R.string.report_row, getString(R.string.report_cost), cost));
                title = R.string.reports_profit;
                totalLabel = R.string.reports_profit;
                total = sold - cost;
                break;
            }
            case 3: {
                // The quantity in hand at the end of the range, at the product's cost price.
                InventoryStore stock = InventoryStore.getInstance(this);
                for (LineItem product : ProductRepository.getInstance(this).getAll()) {
                    double quantity = 0;
                    // A null lower end sums every entry up to `to`, giving the quantity held at
                    // the end of the range.
                    for (InventoryItem entry : stock.getEntries(product.getItemToken(), null, to)) {
                        quantity += entry.getQuantity();
                    }
                    rows.add(getString(R.string.report_stock_row, product.getName(), quantity, product.getAmount(),
                            quantity * product.getAmount()));
                    total += quantity * product.getAmount();
                }
                title = R.string.stocK_value_report;
                break;
            }
            case 4: {
                // Sales add to the total, purchases and expenses take from it.
                for (Bill bill : db.getAll()) {
                    if (bill.isOwned() && inRange(bill.getDate()) && ("0".equals(bill.getType()) || "1".equals(bill.getType()))) {
                        // A sale of 500 and a purchase of 200 in the range give a total of 300.
                        double amount = "0".equals(bill.getType()) ? bill.getTotal() : -bill.getTotal();
                        rows.add(getString(R.string.report_bill_row, AppUtils.formatDate(bill.getDate()),
                                number(bill), bill.getDescription(), amount));
                        total += amount;
                    }
                }
                title = R.string.export_txn;
                break;
            }
            case 5: {
                // Keyed by line name, so lines with the same name merge even across bills;
                // LinkedHashMap keeps the order in which names first appear.
                Map<String, double[]> items = new LinkedHashMap<>();
                for (Bill bill : sales) {
                    JSONArray lines = detail(bill).optJSONArray("items");
                    for (int i = 0; lines != null && i < lines.length(); i++) {
                        JSONObject line = lines.optJSONObject(i);
                        if (line == null) {
                            continue;
                        }
                        double quantity = line.optDouble("quantity", 1);
                        double[] sums = items.get(line.optString("name"));
                        if (sums == null) {
                            items.put(line.optString("name"), sums = new double[2]);
                        }
                        sums[0] += quantity;
                        // The line's own total is preferred, else quantity times price: 2 at 15
                        // with no total adds 30.
                        sums[1] += line.optDouble("total", quantity * line.optDouble("price", 0));
                    }
                }
                for (Map.Entry<String, double[]> item : items.entrySet()) {
                    rows.add(getString(R.string.report_item_row, item.getKey(), item.getValue()[0], item.getValue()[1]));
                    total += item.getValue()[1];
                }
                title = R.string.export_item;
                break;
            }
            case 6:
            case 7: {
                Map<String, double[]> groups = new LinkedHashMap<>();
                for (Bill bill : sales) {
                    // Mode 6 groups by customer name and 7 by formatted date; bills without a
                    // customer name all fall into the "-" group.
                    String key = mode == 6 ? customer(bill) : AppUtils.formatDate(bill.getDate());
                    double[] sums = groups.get(key);
                    if (sums == null) {
                        groups.put(key, sums = new double[2]);
                    }
                    // The bill count is held as a double beside the sum and cast back to int for
                    // the row.
                    sums[0]++;
                    sums[1] += bill.getTotal();
                }
                for (Map.Entry<String, double[]> group : groups.entrySet()) {
                    rows.add(getString(R.string.sales_day_row, group.getKey(), (int) group.getValue()[0], group.getValue()[1]));
                    total += group.getValue()[1];
                }
                title = mode == 6 ? R.string.export_party : R.string.export_date;
                break;
            }
            case 13: {
                for (Bill bill : sales) {
                    rows.add(getString(R.string.report_bill_row, AppUtils.formatDate(bill.getDate()), number(bill),
                            customer(bill), bill.getTotal()));
                    total += bill.getTotal();
                }
                title = R.string.sales_report;
                break;
            }
            case 16: {
                // Passing the list makes paidInRange add one row per payment as well as returning
                // the sum.
                total = paidInRange(db, "0", rows);
                title = R.string.PAY001;
                break;
            }
            default:
                // False tells onCreate to open the chart instead.
                return false;
        }
        // The layout is set only here, so the forwarding paths never inflate it.
        setContentView(R.layout.activity_reports);
        setTitle(title);
        ((TextView) findViewById(R.id.report_period)).setText(getString(R.string.report_period,
                from != null ? AppUtils.formatDate(from) : "-", to != null ? AppUtils.formatDate(to) : "-"));
        ListView list = findViewById(R.id.report_list);
        list.setEmptyView(findViewById(R.id.report_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        ((TextView) findViewById(R.id.report_total)).setText(getString(R.string.report_row, getString(totalLabel), total));
        return true;
    }

    private boolean inRange(String date) {
        // A bill without a date is never in range; null ends are open, and both ends are
        // inclusive.
        return date != null && (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0);
    }

    /**
     * The payments dated in the range (a payment with no date takes its bill's) on the company's
     * own bills of the type ("0" sales, "1" purchases and expenses); with rows, one row each.
     */
    private double paidInRange(BillDatabase db, String type, ArrayList<String> rows) {
        double total = 0;
        for (Bill bill : db.getAll()) {
            JSONArray items = payments(bill).getPaymentArray();
            // The owner and type test sits in the loop condition, so a bill that fails it adds no
            // rows.
            for (int i = 0; bill.isOwned() && type.equals(bill.getType()) && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // A payment with no date counts on its bill's date.
                String date = item.isNull("date") ? bill.getDate() : item.optString("date");
                // Refunds subtract: a payment of 50 and a refund of 20 add 30 to the total.
                double amount = item.optBoolean("refund") ? -item.optDouble("amount", 0) : item.optDouble("amount", 0);
                if (inRange(date)) {
                    total += amount;
                    if (rows != null) {
                        rows.add(getString(R.string.report_bill_row, AppUtils.formatDate(date), number(bill),
                                customer(bill), amount));
                    }
                }
            }
        }
        return total;
    }

    private static Payment payments(Bill bill) {
        try {
            return bill.getPaymentsJson() == null ? new Payment() : new Payment(new JSONObject(bill.getPaymentsJson()));
        } catch (JSONException e) {
            return new Payment();
        }
    }

    private static JSONObject detail(Bill bill) {
        try {
            // A null or unparsable detail becomes an empty object, on which optJSONArray("items")
            // gives null.
            return new JSONObject(bill.getDetail() != null ? bill.getDetail() : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String number(Bill bill) {
        return bill.getBillNumber() != null ? bill.getBillNumber() : "-";
    }

    /** The bill's customer by name: the stored customer's, else the payer's in the detail. */
    private String customer(Bill bill) {
        CustomerInfo customer = bill.getCustomerToken() != null
                ? CustomerRepository.getInstance(this).findByToken(bill.getCustomerToken()) : null;
        // normalize() is run on the bill before its party name is read.
        bill.normalize();
        String name = customer != null ? customer.getName() : bill.getPartyName();
        return name != null ? name : "-";
    }

    private static String csv(Object value) {
        // Null becomes an empty field; a value with a comma, quote or line break is quoted with
        // inner quotes doubled, so He said "hi", ok becomes "He said ""hi"", ok".
        String text = value == null ? "" : String.valueOf(value);
        return text.contains(",") || text.contains("\"") || text.contains("\n")
                ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /** Writes the range's bills to a CSV file and shares it through the app's FileProvider. */
    private void shareBills() {
        StringBuilder text = new StringBuilder(getString(R.string.report_csv_header)).append('\n');
        String[] kinds = getResources().getStringArray(R.array.report_bill_kinds);
        for (Bill bill : BillDatabase.getInstance(this).getAll()) {
            if (bill.isOwned() && inRange(bill.getDate())) {
                // Type "1" picks entry 1, type "2" entry 2 and any other type entry 0 of
                // report_bill_kinds, which therefore needs at least three entries.
                int kind = "1".equals(bill.getType()) ? 1 : "2".equals(bill.getType()) ? 2 : 0;
                // Total and paid amount are numbers and are appended without quoting; text fields
                // go through csv().
                text.append(csv(bill.getDate())).append(',').append(csv(bill.getBillNumber())).append(',')
                        .append(kinds[kind]).append(',').append(csv(customer(bill))).append(',')
                        .append(csv(bill.getDescription())).append(',').append(bill.getTotal()).append(',')
                        .append(payments(bill).getAmountPaid()).append('\n');
            }
        }
        try {
            // A new file with a unique name is made in the cache directory on each export.
            File file = File.createTempFile("bills_", ".csv", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The authority string has to match the FileProvider configured for the app, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.lorverex.billsapp.fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/csv");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_xls));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app gets read access to the content URI only through this flag.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.export_xls)));
        } catch (IOException e) {
            // If writing fails, only the error message is shown and nothing is shared; onCreate
            // still closes the screen.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
