package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

/**
 * Opens the report the date range dialog asked for, with its dates: a customer's ledger when a
 * customer is picked, the stock summary for mode 17, else the payables and receivables chart.
 * The date extras are the keys the report screens read.
 */
public class ReportsActivity extends BaseActivity {
    public static final String EXTRA_CUSTOMER_TOKEN = "customertoken";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_START_DATE = "from_date";
    public static final String EXTRA_END_DATE = "from_to";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String customerToken = request.getStringExtra(EXTRA_CUSTOMER_TOKEN);
        String from = request.getStringExtra(EXTRA_START_DATE);
        String to = request.getStringExtra(EXTRA_END_DATE);
        Intent report;
        if (customerToken != null) {
            report = new Intent(this, ViewLedgerActivity.class).putExtra(ViewLedgerActivity.EXTRA_CUSTOMER_TOKEN, customerToken)
                    .putExtra(ViewLedgerActivity.EXTRA_FROM_DATE, from).putExtra(ViewLedgerActivity.EXTRA_FROM_TO, to);
        } else if (request.getIntExtra(EXTRA_MODE, -1) == 17) {
            report = new Intent(this, ViewInventoryReportActivity.class)
                    .putExtra(ViewInventoryReportActivity.EXTRA_START_DATE, from)
                    .putExtra(ViewInventoryReportActivity.EXTRA_END_DATE, to)
                    .putExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 1);
        } else {
            report = new Intent(this, ReportActivity.class);
        }
        startActivity(report);
        finish();
    }
}
