/*
 * Builds a GSTR-3B summary for a period inside one calendar year and shows it in a WebView page.
 * onCreate reads the period from intent extras, sets up number formatting and the WebView, then
 * calls loadReport. A background thread runs buildReportJson, which loads the GSTIN, checks the
 * period and sums outward and ITC amounts, while the page loads in parallel. The two meet on the
 * activity's monitor and the loadingData flag. When the page has finished, the UI thread waits for
 * the thread, then passes the escaped JSON to the page's loadGSTData function, or closes the
 * activity if no data was built.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import app.invoice.Bill;
import invoice.BillTaxSummary;
import app.invoice.Profile;

import app.storage.BillDatabase;
import app.storage.ProfileStore;
import app.storage.SettingsStore;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Gstr3bReportActivity extends BaseActivity {

    private BillDatabase billDatabase;

    private String fromDate = null;

    private String toDate = null;

    private String gstin = null;

    private String year = null;

    private String month = null;

    private String legalName = null;

    private boolean loadingData = false;

    private String reportData = null;

    /**
     * Set in onCreate to exactly two decimals, no grouping and HALF_UP, with US symbols so the
     * decimal mark is always '.'; for example 12345.678 becomes "12345.68" and 1234.5 becomes
     * "1234.50".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Bills whose summary came back null; they add nothing to any total and are only counted in
     * the debug log.
     */
    private ArrayList invalidOutwardBills = new ArrayList<>();

    private ArrayList invalidItcBills = new ArrayList<>();

    /**
     * The outward totals include every summarized outward bill, ITC-eligible ones too, not just
     * the inter-state ones.
     */
    private double totalOutwardTaxable;

    private double totalOutwardIgst;

    private double totalOutwardCgst;

    private double totalOutwardSgst;

    private double totalOutwardCess;

    private double totalOutwardNil;

    /**
     * Keyed by state name; each value holds total_taxable and total_igst as formatted strings plus
     * a fixed type of 1.
     */
    private JSONObject interStateOutwards = new JSONObject();

    /**
     * ITC totals only include bills whose summary reports isItcEligible.
     */
    private double totalItcIgst;

    private double totalItcCgst;

    private double totalItcSgst;

    private double totalItcCess;

    private ProgressDialog progressDialog;

    private WebView webView;

    /**
     * Prints whatever the WebView currently shows as an A4 job, so output made before loadGSTData
     * has run lacks the report figures.
     */
    private void printReport() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        String jobName = getString(R.string.gstr_3b) + " Document";

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);

        printManager.print(jobName, printAdapter, builder.build());

    }

    /**
     * Makes the toolbar's up arrow behave exactly like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Assumes progressDialog is non-null, which holds because onCreate creates it before
     * loadReport can call this.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity is destroyed mid-load, which avoids
        // Android's leaked-window error.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gstr);

        setupToolbar();

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            fromDate = extras.getString("from_date", null);
            // The end date comes from the "from_to" extra; without extras both dates stay null and
            // resolvePeriod rejects the period.
            toDate = extras.getString("from_to", null);
        }

        // Formatting must be set before loadReport, because the background thread formats every
        // amount with it.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        billDatabase = BillDatabase.getInstance(this);

        webView = findViewById(R.id.report_display);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript is required because the data reaches the page through a javascript: URL that
        // calls loadGSTData.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);

        if (AppUtils.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        FloatingActionButton fabPrint = findViewById(R.id.fab);
        FloatingActionButton fabShare = findViewById(R.id.fab_share);

        fabPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReport();
            }
        });

        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReport();
            }
        });

        // Runs last, once the dialog, the database and the WebView it relies on are ready.
        loadReport();

    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void loadReport() {
        showProgress();
        // Set before the thread starts, so a page that finishes loading first still waits for it.
        loadingData = true;
        // Summarizing every bill in the period reads the database, so the work runs off the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                JSONObject object = buildReportJson();
                if (object != null) {
                    String json = object.toString();
                    // Backslashes are doubled before quotes are escaped; the other order would
                    // double the backslashes just added in front of quotes. A name such as O'Neil
                    // then becomes O\'Neil inside the single-quoted literal built below.
                    json = escapeBackslashes(json);
                    json = json.replaceAll("'", "\\\\'");

                    reportData = "'"+json+"'";
                }
                // Notifying and clearing the flag under one lock means the waiting UI code either
                // sees loadingData false or is woken, and cannot resume before the flag is
                // cleared.
                synchronized (Gstr3bReportActivity.this) {
                    Gstr3bReportActivity.this.notify();
                    loadingData = false;
                }
            }
        }.start();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the background thread has built the report data
                        synchronized (Gstr3bReportActivity.this) {
                            // If the thread has already finished, the flag is false and the wait
                            // is skipped. Otherwise the UI thread blocks here until the data is
                            // ready.
                            if (loadingData) {
                                try {
                                    Gstr3bReportActivity.this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A null reportData means a GSTIN or period check failed and a toast was
                        // already queued, so the activity just closes.
                        if (reportData != null) {
                            dismissProgress();
                            // A literal '%' is written as %25 so that it survives the
                            // percent-decoding applied to javascript: URLs; "5%" would otherwise
                            // be read as an escape.
                            String script = "javascript:loadGSTData("+ reportData.replace("%", "%25") +")";
                            webView.loadUrl(script);
                        } else {
                            dismissProgress();
                            finish();
                        }
                    }
                });
            }
        });

        // The client is installed before this load so that onPageFinished cannot be missed.
        webView.loadUrl(getString(R.string.gstr_3b_url));
    }

    /**
     * Fetches the period's bills with the arguments shown and sums taxes only from bills that are
     * ITC-eligible.
     */
    private void calculateItc() {
        ArrayList bills = billDatabase.getBills(null, 1, 1, fromDate, toDate);
        for (int i = 0; i < bills.size(); i++) {
            Bill thisBill = (Bill) bills.get(i);

            BillTaxSummary summary = AppUtils.summarize(thisBill, null);

            if (summary == null) {
                invalidItcBills.add(thisBill);
                continue;
            }

            if (!summary.isItcEligible())
                continue;

            totalItcSgst += summary.getSgst();
            totalItcCgst += summary.getCgst();
            totalItcIgst += summary.getIgst();
            totalItcCess += summary.getCess();
        }

        if (AppUtils.DEBUG) {
            Log.d("GSTR3B", "Total ITC CGST: " + totalItcCgst);
            Log.d("GSTR3B", "Total ITC SGST: " + totalItcSgst);
            Log.d("GSTR3B", "Total ITC IGST: " + totalItcIgst);
            Log.d("GSTR3B", "Total ITC CESS: " + totalItcCess);
            Log.d("GSTR3B", "Invalid Invoices: " + invalidItcBills.size());
        }

    }

    /**
     * Adds every valid bill's taxable, tax, cess and nil-rated amounts to the outward totals. It
     * then groups inter-state bills by state, summing their taxable amount and IGST. It relies on
     * gstin having been set by loadGstinDetails first.
     */
    private void calculateOutwards() {
        ArrayList bills = billDatabase.getBills(null, 1, 2, fromDate, toDate);

        for (int i = 0; i < bills.size(); i++) {
            Bill thisBill = (Bill) bills.get(i);

            BillTaxSummary summary = AppUtils.summarize(thisBill, null);

            if (summary == null) {
                invalidOutwardBills.add(thisBill);
                continue;
            }

            HashMap postTax = summary.getItemTaxes();

            totalOutwardTaxable += summary.getTaxable();
            totalOutwardCgst += summary.getCgst();
            totalOutwardSgst += summary.getSgst();
            totalOutwardIgst += summary.getIgst();
            totalOutwardCess += summary.getCess();
            totalOutwardNil += summary.getNilTaxable();

            // Bills that are ITC-eligible, or have no item taxes and no positive cess, stay out of
            // the inter-state table.
            if (summary.isItcEligible() || ((postTax.isEmpty()) && (summary.getCess() <= 0.0)))
                continue;

            String[] stateList = getResources().getStringArray(R.array.indian_states);

            // Compared next with the first two GSTIN characters as a number; a GSTIN starting "27"
            // gives 27.
            int stateCode = summary.getStateCode();

            // Only bills to another state than the profile's GSTIN state count as inter-state
            if(stateCode == Integer.parseInt(gstin.substring(0, 2)))
                continue;

            try {

                double totalTaxable = summary.getTaxable();
                double totalIgst = summary.getIgst();

                // The fallback name carries the bill number, so each unmatched bill gets its own
                // entry unless bill numbers repeat.
                String stateName = "Unknown (Invoice:" + thisBill.getBillNumber()+ ")";

                for (String aStateList : stateList) {
                    // Takes the first state string that contains the zero-padded code anywhere;
                    // code 7 is searched for as "07".
                    if (aStateList.contains(String.format(Locale.US, "%02d", stateCode))) {
                        stateName = aStateList;
                        break;
                    }
                }

                JSONObject oldValues = null;
                // isNull is also true for a missing key, so the first bill for a state goes to the
                // else branch.
                if(!interStateOutwards.isNull(stateName))
                    oldValues = interStateOutwards.getJSONObject(stateName);

                if (oldValues != null) {

                    // getDouble parses the stored formatted strings back into numbers; a stored
                    // "100.00" plus a new 50.5 is saved as "150.50".
                    totalTaxable += oldValues.getDouble("total_taxable");
                    totalIgst += oldValues.getDouble("total_igst");

                    oldValues.put("total_taxable", numberFormat.format(totalTaxable));
                    oldValues.put("total_igst", numberFormat.format(totalIgst));

                } else {
                    JSONObject stateData = new JSONObject();
                    stateData.put("total_taxable", numberFormat.format(totalTaxable));
                    stateData.put("total_igst", numberFormat.format(totalIgst));
                    stateData.put("type", 1);
                    interStateOutwards.put(stateName, stateData);
                }
            } catch (JSONException e) {
                // skip this bill
            }
        }

        if (AppUtils.DEBUG) {
            Log.d("GSTR3B", "Total Outward Taxable: "+totalOutwardTaxable);
            Log.d("GSTR3B", "Total Outward CGST: "+totalOutwardCgst);
            Log.d("GSTR3B", "Total Outward SGST: "+totalOutwardSgst);
            Log.d("GSTR3B", "Total Outward IGST: "+totalOutwardIgst);
            Log.d("GSTR3B", "Total Outward CESS: "+totalOutwardCess);
            Log.d("GSTR3B", "Total Outward NIL: "+totalOutwardNil);
            Log.d("GSTR3B", "Invalid Invoices: " + invalidOutwardBills.size());
        }

    }

    /**
     * Doubles every backslash: the regex matches one backslash and the replacement writes two, so
     * a\b becomes a\\b.
     */
    private String escapeBackslashes(String str){
        if(str != null){
            str = str.replaceAll("\\\\","\\\\\\\\" );
        }
        return str;
    }

    /**
     * Returns null when the GSTIN or the period check fails, each having shown its own toast. The
     * GSTIN check must come first because calculateOutwards reads gstin.
     */
    private JSONObject buildReportJson() {

        if (!loadGstinDetails()) {
            return null;
        }

        if (!resolvePeriod()) {
            return null;
        }

        calculateOutwards();
        calculateItc();

        JSONObject object = new JSONObject();
        try {
            object.put("gstin", gstin);
            object.put("year", year);
            object.put("month", month);
            object.put("legal_name", legalName);
            object.put("outwards_taxable", "₹ "+numberFormat.format(totalOutwardTaxable));
            object.put("outwards_igst", "₹ "+numberFormat.format(totalOutwardIgst));
            object.put("outwards_cgst", "₹ "+numberFormat.format(totalOutwardCgst));
            object.put("outwards_sgst", "₹ "+numberFormat.format(totalOutwardSgst));
            object.put("outwards_cess", "₹ "+numberFormat.format(totalOutwardCess));
            object.put("outwards_nil_taxable", "₹ "+numberFormat.format(totalOutwardNil));
            // The total taxable value includes nil-rated amounts; 1000.00 taxable plus 200.00 nil
            // gives "₹ 1200.00".
            object.put("ttl_outwards_taxable", "₹ "+numberFormat.format(totalOutwardTaxable+totalOutwardNil));
            object.put("ttl_outwards_igst", "₹ "+numberFormat.format(totalOutwardIgst));
            object.put("ttl_outwards_cgst", "₹ "+numberFormat.format(totalOutwardCgst));
            object.put("ttl_outwards_sgst", "₹ "+numberFormat.format(totalOutwardSgst));
            object.put("ttl_outwards_cess", "₹ "+numberFormat.format(totalOutwardCess));

            object.put("itc_igst", "₹ "+numberFormat.format(totalItcIgst));
            object.put("itc_cgst", "₹ "+numberFormat.format(totalItcCgst));
            object.put("itc_sgst", "₹ "+numberFormat.format(totalItcSgst));
            object.put("itc_cess", "₹ "+numberFormat.format(totalItcCess));

            // The ttl_itc_* values are the same sums as the itc_* values.
            object.put("ttl_itc_igst", "₹ "+numberFormat.format(totalItcIgst));
            object.put("ttl_itc_cgst", "₹ "+numberFormat.format(totalItcCgst));
            object.put("ttl_itc_sgst", "₹ "+numberFormat.format(totalItcSgst));
            object.put("ttl_itc_cess", "₹ "+numberFormat.format(totalItcCess));

            object.put("inter_state_outwards", interStateOutwards);
        } catch (JSONException e) {
            // ignored, the partially filled report is returned
        }

        return object;
    }

    /**
     * Reads the default profile key from settings and copies that profile's GSTIN and business
     * name. It runs on the background thread, so the toast is posted with runOnUiThread.
     */
    private boolean loadGstinDetails() {

        SettingsStore settingsStore = SettingsStore.getInstance(this);

        String p_key = settingsStore.getString(getString(R.string.prefs_default_profile), null);
        Profile defaultProfile = null;

        if (p_key != null) {
            ProfileStore profileStore = ProfileStore.getInstance(this);
            defaultProfile = profileStore.getProfile(p_key);
        }

        if (defaultProfile != null) {
            gstin = defaultProfile.getGstin();
            legalName = defaultProfile.getBusinessName();
        }

        if (gstin == null || gstin.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gstr3bReportActivity.this, getString(R.string.gstin_not_available),
                            Toast.LENGTH_LONG).show();
                }
            });

            return false;
        }

        return true;
    }

    /**
     * Both dates must be present and in the same calendar year. year and month come from the start
     * date, so a range from March to June reports March, and a range from December to January is
     * rejected.
     */
    private boolean resolvePeriod() {

        if (toDate == null || fromDate == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gstr3bReportActivity.this, getString(R.string.invalid_start_end_date),
                            Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        Date dateFrom = AppUtils.parseDate(fromDate);
        Date dateTo = AppUtils.parseDate(toDate);

        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();

        calFrom.setTime(dateFrom);
        calTo.setTime(dateTo);

        if (calFrom.get(Calendar.YEAR) == calTo.get(Calendar.YEAR)) {
            year = String.valueOf(calFrom.get(Calendar.YEAR));

            int monthIndex = calFrom.get(Calendar.MONTH);

            // Uses the default locale's month names.
            DateFormatSymbols symbols = new DateFormatSymbols();
            String[] monthNames = symbols.getMonths();

            // Gregorian month indexes run from 0 to 11; for any other index month stays null.
            if (monthIndex <= 11) {
                month = monthNames[monthIndex];
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gstr3bReportActivity.this, getString(R.string.invalid_start_end_date),
                            Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Shows the up arrow, which onSupportNavigateUp handles.
     */
    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
