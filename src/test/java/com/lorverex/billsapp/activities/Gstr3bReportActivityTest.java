/*
 * Robolectric tests of the GSTR-3B report screen. setUp clears the shared singletons and the Pages
 * and Prints shadows, then stores the bills that every test reads: four outward bills and two
 * purchase bills in March 2026, one outward bill from April and one estimate. Each test first
 * saves a default profile whose state code is "29". It then opens the activity for the whole of
 * March, fires the WebView's page-finished callback and idles the main looper. It checks one of
 * three results: the JSON the page receives through loadGSTData, the print job, or the toast shown
 * and the screen closing when the profile has no GSTIN.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Bills.line;
import static testsupport.Bills.tax;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.invoice.Profile;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import testsupport.Bills;
import testsupport.Pages;
import testsupport.Prints;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pages.class, Prints.class})
public class Gstr3bReportActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The reset steps run before any bill is added, so that stores, page calls and print jobs
        // left by an earlier test do not add to this test's figures. Prints.take() is called here
        // only for that side effect, and its result is thrown away.
        Singletons.reset();
        Pages.clear();
        Prints.take();
        context = RuntimeEnvironment.getApplication();
        // Adding one digit to this prefix gives days 10 to 16 of March, which all fall inside the
        // range that open() passes.
        String march = "2026-03-1";
        // outward: intra-state 200 + CGST 18 + SGST 18; inter-state 500 + IGST 90; nil-rated 50; 100 + SGST 2
        Bills.add(context, "1", "0", march + "0 10:00:00", 236, null, "Tea",
                Bills.detail("29AAACA1234A1Z5", line("Tea", 2, 100, tax("CGST", 9), tax("SGST", 9))), null);
        // The buyer's GSTIN starts with 27, not the profile's state 29, so this sale is
        // inter-state: 500 taxable at 18% IGST gives 90, shown under "27-Maharashtra".
        Bills.add(context, "2", "0", march + "1 10:00:00", 590, null, "Rice",
                Bills.detail("27AAACM1111A1Z1", line("Rice", 1, 500, tax("IGST", 18))), null);
        // With no tax lines this bill is nil-rated. Taxable is 200 + 500 + 100 = 800, and adding
        // the nil-rated 50 gives the 850 total. SGST is 18 + 2 = 20.
        Bills.add(context, "3", "0", march + "2 10:00:00", 50, null, "Milk", Bills.detail(null, line("Milk", 1, 50)), null);
        Bills.add(context, "4", "0", march + "3 10:00:00", 102, null, "Salt",
                Bills.detail("29AAACA1234A1Z5", line("Salt", 1, 100, tax("SGST", 2))), null);
        // input credit: 1000 with CGST 60, SGST 60 and cess 10; 500 with IGST 60
        Bills.add(context, "P1", "1", march + "4 10:00:00", 1130, null, "Stock",
                Bills.detail("29AAACB2222B1Z2", line("Stock", 1, 1000, tax("CGST", 6), tax("SGST", 6), tax("CESS", 1))), null);
        // Type "1" bills count as input credit. On 1000, 6% CGST and 6% SGST give 60 each and 1%
        // cess gives 10; on 500, 12% IGST gives another 60.
        Bills.add(context, "P2", "1", march + "5 10:00:00", 560, null, "Stock",
                Bills.detail("27AAACC3333C1Z3", line("Stock", 1, 500, tax("IGST", 12))), null);
        // outside the period, and an estimate
        Bills.add(context, "5", "0", "2026-04-01 10:00:00", 118, null, "Tea",
                Bills.detail(null, line("Tea", 1, 100, tax("IGST", 18))), null);
        // The expected totals in the summary test leave out both this type "2" estimate and the
        // April bill.
        Bills.add(context, "E1", "2", march + "6 10:00:00", 118, null, "Tea",
                Bills.detail(null, line("Tea", 1, 100, tax("IGST", 18))), null);
    }

    // Saves profile "p1" with state code "29" and makes it the default through the prefs key.
    // Passing an empty GSTIN takes the path that closes the report.
    private void defaultProfile(String gstin) {
        ProfileStore.getInstance(context).saveProfile(new Profile("p1", 1, "Ravi", "Ravi Traders", "1 Main St", null,
                "Mysuru", "Karnataka", "IN", "570001", gstin, null, null, null, null, "29", null, null, 0));
        SettingsStore.getInstance(context).putString(context.getString(R.string.prefs_default_profile), "p1");
    }

    /** The report for March 2026 as the date range dialog opens it, once its page has loaded. */
    private Gstr3bReportActivity open() {
        Intent intent = new Intent(context, Gstr3bReportActivity.class)
                .putExtra(ReportsActivity.EXTRA_START_DATE, "2026-03-01 00:00:00")
                .putExtra(ReportsActivity.EXTRA_END_DATE, "2026-03-31 23:59:59");
        // setup() drives the activity through its creation lifecycle. The page does not load under
        // Robolectric, so the test calls onPageFinished itself with the report URL and then idles
        // the looper, which lets posted work reach the Pages record before the assertions run.
        Gstr3bReportActivity activity = Robolectric.buildActivity(Gstr3bReportActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.report_display);
        shadowOf(page).getWebViewClient().onPageFinished(page, context.getString(R.string.gstr_3b_url));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void summaryForThePeriodHasEachTaxHeadAndTheInterStateSupplies() throws Exception {
        defaultProfile("29AAACR5678B1Z2");
        open();
        // Money in the summary comes as strings like "₹ 800.00". The inter-state entries below
        // carry no currency sign.
        JSONObject report = new JSONObject(Pages.lastCall("loadGSTData"));
        assertEquals("29AAACR5678B1Z2", report.getString("gstin"));
        assertEquals("Ravi Traders", report.getString("legal_name"));
        assertEquals("March", report.getString("month"));
        assertEquals("2026", report.getString("year"));
        assertEquals("₹ 800.00", report.getString("outwards_taxable"));
        assertEquals("₹ 18.00", report.getString("outwards_cgst"));
        assertEquals("₹ 20.00", report.getString("outwards_sgst"));
        assertEquals("₹ 90.00", report.getString("outwards_igst"));
        assertEquals("₹ 50.00", report.getString("outwards_nil_taxable"));
        assertEquals("₹ 850.00", report.getString("ttl_outwards_taxable"));
        assertEquals("₹ 60.00", report.getString("itc_cgst"));
        assertEquals("₹ 60.00", report.getString("itc_sgst"));
        assertEquals("₹ 60.00", report.getString("itc_igst"));
        assertEquals("₹ 10.00", report.getString("itc_cess"));
        JSONObject interState = report.getJSONObject("inter_state_outwards");
        assertEquals(1, interState.length());
        assertEquals("500.00", interState.getJSONObject("27-Maharashtra").getString("total_taxable"));
        assertEquals("90.00", interState.getJSONObject("27-Maharashtra").getString("total_igst"));
    }

    @Test
    public void printsTheReportOnA4() {
        defaultProfile("29AAACR5678B1Z2");
        Gstr3bReportActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        // Exactly one print job is expected, named after the document and its ISO_A4 media size.
        assertEquals(Collections.singletonList("GSTR-3B Document on ISO_A4"), Prints.take());
    }

    @Test
    public void aDefaultProfileWithoutGstinClosesTheReport() {
        defaultProfile("");
        Gstr3bReportActivity activity = open();
        // An empty GSTIN leads to the gstin_not_available toast, and the activity finishes instead
        // of showing the report.
        assertEquals(context.getString(R.string.gstin_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
