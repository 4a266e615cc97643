/*
 * Runs the SMS packs screen and its purchase history against the local backend that Backend.signIn
 * sets up. setUp places two smspack plans in the shared Store.ALL scope, one for country IN and
 * one for US. serverPack adds subscriptions under the signed-in company's token. The company's
 * country code decides which plan the screen shows. The screens load asynchronously, so each test
 * polls views with waitFor until a load has finished before asserting. The tests cover the
 * balance, the demo claim, a cancelled checkout, the no-packs state, history refresh, the server
 * being down and an unknown token.
 */
package com.lorverex.billsapp.activities;

import static com.lorverex.billsapp.activities.PlansScreensTest.row;
import static com.lorverex.billsapp.activities.PlansScreensTest.text;
import static com.lorverex.billsapp.activities.PlansScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.invoice.BillItem;
import app.storage.PurchaseDatabase;
import app.storage.SettingsStore;
import app.storage.SmsPurchaseStore;
import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

/** The SMS packs screen and its purchase history, against the stand-in, which grants nothing. */
@RunWith(RobolectricTestRunner.class)
public class SmsPacksTest {
    /**
     * 86400, the seconds in a day, used as the step for times based on Store.now().
     */
    private static final long DAY = 86400;
    private Context context;
    private Store.Company company;
    private Store data;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        PlansScreensTest.noAdvertisingIdService();
        company = Backend.signIn(context);
        data = Backend.server().data();
        // The IN plan has a price, currency, features and amount; the US plan at 323 carries only
        // its identity and country.
        data.put(Store.ALL, "plans", "sms_500_in", new JSONObject().put("type", "smspack")
                .put("productid", "sms_500_in").put("name", "500 SMS").put("price", "499.00").put("currency", "INR")
                .put("countrycode", "IN")
                .put("features", new JSONObject().put("Validity", "1 year")).put("amount", 499));
        data.put(Store.ALL, "plans", "sms_500", new JSONObject().put("type", "smspack").put("productid", "sms_500")
                .put("name", "500 SMS").put("countrycode", "US"));
    }

    /**
     * The balance the screen shows is smsCount minus usedCount, e.g. 100 - 30 = 70.
     */
    private void serverPack(String orderId, int smsCount, int usedCount, long expiry) throws Exception {
        data.put(company.token, "smssubscription", orderId, new JSONObject().put("orderid", orderId)
                .put("productid", "sms_500_in").put("purchasedate", Store.now() - 10 * DAY).put("smscount", smsCount)
                .put("usedcount", usedCount).put("expirydate", expiry));
    }

    private SmsSubscriptionActivity openPacks() throws Exception {
        SmsSubscriptionActivity activity = Robolectric.buildActivity(SmsSubscriptionActivity.class).setup().get();
        // The load has ended once the progress view is gone and the main container is shown.
        waitFor(() -> activity.findViewById(R.id.progress_container).getVisibility() == View.GONE
                && activity.findViewById(R.id.layout_main_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void inIndiaPacksShowWithTheBalanceTheDemoClaimIsRefusedAndACheckoutEndsUnpaid() throws Exception {
        company.countrycode = "IN";
        serverPack("order_a", 100, 30, Store.now() + 300 * DAY);
        // a paid SMS plan (9002) shows the balance; the stand-in never grants it
        SettingsStore.getInstance(context).putInt(context.getString(R.string.pref_plan_code), 9002);
        SmsSubscriptionActivity activity = openPacks();
        // 70 = 100 SMS bought minus 30 used.
        assertEquals("70", ((TextView) activity.findViewById(R.id.text_sms_balance)).getText().toString());
        View pack = row(activity.findViewById(R.id.recycle_view_list), 0);
        assertEquals("500 SMS", text(pack, R.id.text_pack_title));
        // The price "499.00" is shown with the rupee sign taken from the INR currency.
        assertEquals("₹499.00", text(pack, R.id.text_pack_new_price));
        // Only one row is listed: the US plan is left out for an IN company.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycle_view_list)).getAdapter().getItemCount());

        // The demo claim is refused, yet the server still records a claim under the demo claim
        // code.
        activity.findViewById(R.id.button_claim_pack).performClick();
        waitFor(() -> "The demo package is not available.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(data.get(company.token, "democlaims", context.getString(R.string.demo_pack_claim_code)));

        pack.findViewById(R.id.button_buy_pack).performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // The checkout is started for a result; its OPTIONS extra is a JSON string that holds the
        // order id.
        ShadowActivity.IntentForResult checkout = shadow.getNextStartedActivityForResult();
        String orderId = new JSONObject(checkout.intent.getStringExtra("OPTIONS")).getString("order_id");
        // The server created the order for the chosen product before the checkout opened.
        assertEquals("sms_500_in", data.get(Store.ALL, "razorpayorders", orderId).getString("productid"));
        // A cancelled checkout result leads to a "Payment Error" toast.
        shadow.receiveResult(checkout.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment Error"));
        // Exactly one purchase is in the local store after the cancelled checkout.
        assertEquals(1, SmsPurchaseStore.getInstance(context).getAllPurchases().size());
    }

    @Test
    public void elsewhereThePlayPacksFindBillingUnavailable() throws Exception {
        company.countrycode = "US";
        SmsSubscriptionActivity activity = openPacks();
        // For a US company no pack is listed and the no-packs notice is shown.
        waitFor(() -> activity.findViewById(R.id.info_no_packs).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycle_view_list)).getAdapter().getItemCount());
        assertEquals(context.getString(R.string.info_no_companies),
                ((TextView) activity.findViewById(R.id.text_sms_summary)).getText().toString());
        // No purchases of type 3 are kept in the purchase database.
        assertTrue(PurchaseDatabase.getInstance(context).getPurchases(3).isEmpty());
    }

    @Test
    public void historyListsTheKeptPurchasesThenTheServersOnRefresh() throws Exception {
        long now = Store.now();
        // A purchase kept locally, counting 500 SMS, is listed before any server call.
        SmsPurchaseStore.getInstance(context).save(new BillItem("kept", "razorpay", "sms_500_in", now - DAY, 500, 0,
                now + DAY, null, 1));
        serverPack("order_a", 100, 30, now + 300 * DAY);
        serverPack("order_b", 200, 200, now + 300 * DAY);
        SmsSubscriptionHistory activity = Robolectric.buildActivity(SmsSubscriptionHistory.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Before the refresh only the kept purchase is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("SMS: 500", text(row(list, 0), R.id.FirstCountText));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // After the refresh the list holds the server's two packs, not three rows, so the kept one
        // is no longer listed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        assertEquals("Used: 30", text(first, R.id.SecondCountText));
        assertEquals(AppUtils.formatDate(AppUtils.toCalendar(now + 300 * DAY).getTime(), "dd-MMM-yyyy"),
                text(first, R.id.EndDateText));
        // order_a is active with 30 of 100 used.
        assertEquals("Active", text(first, R.id.StatusText));
        // order_b has used all 200 of 200 and shows Expired even though its expiry date is 300
        // days ahead.
        assertEquals("Expired", text(row(list, 1), R.id.StatusText));
    }

    @Test
    public void withTheServerDownTheScreensShowTheirRetryState() throws Exception {
        Backend.offline(() -> {
            // The lambda cannot throw checked exceptions, so any failure is rethrown as an
            // AssertionError to fail the test.
            try {
                SmsSubscriptionActivity packs = openPacks();
                waitFor(() -> packs.findViewById(R.id.info_no_packs).getVisibility() == View.VISIBLE);
                ViewSubscriptionsRazorPayActivity plans =
                        Robolectric.buildActivity(ViewSubscriptionsRazorPayActivity.class).setup().get();
                TextView status = plans.findViewById(R.id.text_subscription_status);
                String error = context.getString(R.string.msg_error_loading_subscriptions);
                waitFor(() -> error.equals(status.getText().toString()));
                // The tabs stay hidden when the subscriptions fail to load.
                assertEquals(View.GONE, plans.findViewById(R.id.tabs).getVisibility());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anUnknownTokenEndsTheSession() throws Exception {
        company.countrycode = "IN";
        data.signOut(company.token);
        assertTrue(AppUtils.isLoggedIn(context));
        SmsSubscriptionActivity activity = openPacks();
        waitFor(() -> activity.findViewById(R.id.info_no_packs).getVisibility() == View.VISIBLE);
        // The rejected token ends the session: the user is logged out, the token is cleared and
        // the claim button is hidden.
        assertFalse(AppUtils.isLoggedIn(context));
        assertNull(AppUtils.getToken(context));
        assertEquals(View.GONE, activity.findViewById(R.id.button_claim_pack).getVisibility());
    }
}
