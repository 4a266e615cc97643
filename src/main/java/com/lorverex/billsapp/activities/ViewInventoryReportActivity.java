package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * The stock entries dated in a range (extras EXTRA_START_DATE, EXTRA_END_DATE; null leaves an end
 * open): report type 1 sums them per product (stock in, out and the change), type 2 lists each.
 */
public class ViewInventoryReportActivity extends BaseActivity {
    public static final String EXTRA_START_DATE = "start_date";
    public static final String EXTRA_END_DATE = "end_date";
    public static final String EXTRA_REPORT_TYPE = "report_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_report);
        String from = getIntent().getStringExtra(EXTRA_START_DATE);
        String to = getIntent().getStringExtra(EXTRA_END_DATE);
        boolean summary = getIntent().getIntExtra(EXTRA_REPORT_TYPE, 1) == 1;
        setTitle(summary ? R.string.inventory_summary_title : R.string.inventory_detail_title);
        ((TextView) findViewById(R.id.inventory_report_period)).setText(getString(R.string.report_period,
                from != null ? AppUtils.formatDisplay(from, "dd MMM yyyy") : "-",
                to != null ? AppUtils.formatDisplay(to, "dd MMM yyyy") : "-"));

        ProductRepository products = ProductRepository.getInstance(this);
        ArrayList<String> rows = new ArrayList<>();
        Map<String, double[]> perProduct = new LinkedHashMap<>();
        for (InventoryItem entry : InventoryStore.getInstance(this).getItemsBetween(from, to)) {
            LineItem product = entry.getProductToken() != null ? products.getItem(entry.getProductToken()) : null;
            String name = product != null ? product.getName() : entry.getProductToken();
            if (summary) {
                double[] sums = perProduct.get(name);
                if (sums == null) {
                    perProduct.put(name, sums = new double[2]);
                }
                sums[entry.getQuantity() >= 0 ? 0 : 1] += Math.abs(entry.getQuantity());
            } else {
                rows.add(getString(R.string.inventory_detail_row, AppUtils.formatDisplay(entry.getInventoryDate(), "dd MMM yyyy"),
                        name, entry.getQuantity(), entry.getDescription() != null ? entry.getDescription() : ""));
            }
        }
        for (Map.Entry<String, double[]> sums : perProduct.entrySet()) {
            rows.add(getString(R.string.inventory_summary_row, sums.getKey(), sums.getValue()[0], sums.getValue()[1],
                    sums.getValue()[0] - sums.getValue()[1]));
        }
        ListView list = findViewById(R.id.inventory_report_list);
        list.setEmptyView(findViewById(R.id.inventory_report_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
