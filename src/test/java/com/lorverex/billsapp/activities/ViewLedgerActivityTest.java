/*
 * Tests the customer ledger screen, which draws into a WebView and fills it through JavaScript
 * calls that the Pages shadow records. setUp saves one customer, a seller profile marked as the
 * default, and five bills placed around a one-month period, one of which carries a payment. open()
 * starts the activity for that customer and period, fires onPageFinished by hand, and idles so the
 * data calls are made. The tests read the recorded JSON, the print job recorded by the Prints
 * shadow, and the share intent, which appears only once the page is scrolled to its end.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.invoice.CustomerInfo;
import app.invoice.Payment;
import app.invoice.Profile;
import app.storage.CustomerRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import testsupport.Bills;
import testsupport.Pages;
import testsupport.Prints;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pages.class, Prints.class})
public class ViewLedgerActivityTest {
    private Context context;
    private String asha;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Clearing the recorded calls here, and taking any pending prints on the next line, keeps
        // one test's output out of the next test.
        Pages.clear();
        Prints.take();
        context = RuntimeEnvironment.getApplication();
        CustomerInfo customer = new CustomerInfo(null, null, "Asha Stores", "29AAACA1234A1Z5", null, null, "+919800000001",
                null, "asha@example.com", "12 MG Road", "Bengaluru", null, 0);
        CustomerRepository.getInstance(context).save(customer);
        // The customer was built without a token. The token read back after saving is the one the
        // intent passes to the ledger.
        asha = customer.getToken();
        ProfileStore.getInstance(context).saveProfile(new Profile("p1", 1, "Ravi", "Ravi Traders", "1 Main St", null,
                "Mysuru", "Karnataka", "IN", "570001", "29AAACR5678B1Z2", null, null, null, null, "29", null, null, 0));
        // Marks p1 as the default profile. The seller details checked below come from this
        // profile.
        SettingsStore.getInstance(context).putString(context.getString(R.string.prefs_default_profile), "p1");

        // This 200 bill is dated before the period, so it becomes the opening balance.
        Bills.add(context, "0", "0", "2026-02-01 10:00:00", 200, asha, "Rice", null, null);
        Payment paid = new Payment();
        // A payment of 400, dated inside the period, attached to the 1000 bill below.
        paid.addPayment("Cash", "2026-03-05 12:00:00", 400, null, false, -1, 0);
        Bills.add(context, "1", "0", "2026-03-01 10:00:00", 1000, asha, "Tea", null, paid.toJson());
        Bills.add(context, "2", "1", "2026-03-10 10:00:00", 300, asha, "Sugar", null, null);
        // Neither this 999 bill nor the next one, which is dated after the period, is counted. The
        // ledger lists only three entries.
        Bills.add(context, "3", "2", "2026-03-12 10:00:00", 999, asha, "Estimate", null, null);
        Bills.add(context, "4", "0", "2026-04-02 10:00:00", 50, asha, "After the period", null, null);
    }

    private ViewLedgerActivity open() {
        Intent intent = new Intent(context, ViewLedgerActivity.class).putExtra("customertoken", asha)
                .putExtra("from_date", "2026-03-01 00:00:00").putExtra("from_to", "2026-03-31 23:59:59");
        ViewLedgerActivity activity = Robolectric.buildActivity(ViewLedgerActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.ledger_web_view);
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand.
        // The activity pushes its data after this callback, and the idle runs anything it posted.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void ledgerShowsTheCustomersBillsAndPaymentsWithTheRunningBalance() throws Exception {
        open();
        JSONObject ledger = new JSONObject(Pages.lastCall("setLedgerData"));
        assertEquals(200, ledger.getDouble("opening_balance"), 0.001);
        JSONArray entries = ledger.getJSONArray("entries");
        assertEquals(3, entries.length());
        assertEquals("Invoice 1", entries.getJSONObject(0).getString("particulars"));
        // Running balance: the opening 200 plus the 1000 invoice gives 1200. The 400 payment
        // credits it down to 800, and the 300 bill credits it further, leaving 500 as the closing
        // balance.
        assertEquals(1200, entries.getJSONObject(0).getDouble("balance"), 0.001);
        assertEquals(400, entries.getJSONObject(1).getDouble("credit"), 0.001);
        assertEquals(800, entries.getJSONObject(1).getDouble("balance"), 0.001);
        assertEquals(300, entries.getJSONObject(2).getDouble("credit"), 0.001);
        assertEquals(500, ledger.getDouble("closing_balance"), 0.001);

        // The seller data comes from the default profile and the purchaser data from the customer,
        // whose GSTIN is sent under the key tin.
        JSONObject parties = new JSONObject(Pages.lastCall("setSellerPurchaserDetail"));
        assertEquals("Ravi Traders", parties.getJSONArray("seller_data").getJSONObject(0).getString("firmname"));
        JSONObject purchaser = parties.getJSONArray("purchaser_data").getJSONObject(0);
        assertEquals("Asha Stores", purchaser.getString("name"));
        assertEquals("29AAACA1234A1Z5", purchaser.getString("tin"));
    }

    @Test
    public void printLaysThePageOutForPrintAndPrintsOnA4() {
        ViewLedgerActivity activity = open();
        activity.findViewById(R.id.fab_print).performClick();
        // Printing first asks the page to switch to its print layout, then sends exactly one job,
        // with the name shown, on ISO A4 paper.
        assertTrue(Pages.urls().contains("javascript:updateLayoutForPrint()"));
        assertEquals(Arrays.asList("Bills Document on ISO_A4"), Prints.take());
    }

    @Test
    public void aLongLedgerIsSharedAsPngOnceScrolledToTheBottom() throws Exception {
        ViewLedgerActivity activity = open();
        WebView page = activity.findViewById(R.id.ledger_web_view);
        // The page reports 1300 units of content height, more than the WebView shows, so the whole
        // ledger is not on screen.
        Pages.setContentHeight(1300);
        activity.findViewById(R.id.fab_share).performClick();
        // Pressing share before any scroll only shows a toast asking the user to scroll, and
        // starts no activity.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please scroll"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A scroll offset of 500 is still short of the bottom, so the next share press is refused
        // as well.
        page.scrollTo(0, 500);
        // what the view root does on its next frame after a scroll
        ReflectionHelpers.callInstanceMethod(page.getViewTreeObserver(), "dispatchOnScrollChanged");
        activity.findViewById(R.id.fab_share).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 1300 minus the view height is the largest scroll offset, which brings the end of the
        // content to the bottom edge. Share now goes ahead.
        page.scrollTo(0, 1300 - page.getHeight());
        ReflectionHelpers.callInstanceMethod(page.getViewTreeObserver(), "dispatchOnScrollChanged");
        activity.findViewById(R.id.fab_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser that wraps the real share intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorverex.billsapp.fileprovider", png.getAuthority());
        // Reading one byte through the file provider shows that the PNG file was actually written,
        // not only that its URI was built.
        assertTrue(context.getContentResolver().openInputStream(png).read() >= 0);
    }
}
