/*
 * Drives the Play and Razorpay plan screens end to end under Robolectric and checks that neither
 * purchase path changes the stored subscription status. setUp resets the singletons, makes the
 * advertising-id binding fail, signs in and seeds two plans on the test backend for all companies.
 * It then syncs the status once, so every test starts from status 2010 with the free-limits
 * message. The static helpers are shared by both tests: waitFor polls while pumping the main
 * looper, row forces a RecyclerView layout so a holder exists, and text reads a TextView's string.
 * The Play test feeds a plan list into a tab directly, while the Razorpay test lets the screen
 * load its own plans and then cancels the checkout.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.razorpay.CheckoutActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.account.CompanyStore;
import app.invoice.SubscriptionItem;
import app.remote.FetchSubscriptionsTask;
import app.remote.SubscriptionSyncTask;
import app.storage.PurchaseDatabase;
import app.storage.SettingsStore;
import app.util.AppUtils;
import stubs.backend.Store;
import subscription.SubscriptionLauncher;
import testsupport.Backend;
import testsupport.Singletons;

/** The plans screens: Google Play and Razorpay, against the stand-in, which keeps the account unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PlansScreensTest {
    /**
     * Two features as JSON; the Play row built from it is later expected to list exactly two
     * children, one per entry.
     */
    private static final String FEATURES = "{\"Bills\":\"Unlimited\",\"Reports\":true}";
    private Context context;
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        // Done before anything in the test starts a task, so no later task queues behind an
        // advertising-id request that never gets an answer.
        noAdvertisingIdService();
        company = Backend.signIn(context);
        Store data = Backend.server().data();
        // Stored under Store.ALL so the signed-in company sees both plans; only the monthly one
        // carries discount 20, the feature JSON and amount 399, which the Razorpay order check
        // later reads back.
        data.put(Store.ALL, "plans", "gold_monthly", new JSONObject().put("type", "subscription")
                .put("productId", "gold_monthly").put("title", "Gold").put("description", "One company")
                .put("price", "399.00").put("price_currency_code", "INR").put("subscriptionPeriod", "P1M")
                .put("discount", 20).put("DetailedDescription", new JSONObject(FEATURES)).put("amount", 399));
        data.put(Store.ALL, "plans", "gold_annual", new JSONObject().put("type", "subscription")
                .put("productId", "gold_annual").put("title", "Gold yearly").put("price", "3999.00")
                .put("price_currency_code", "INR").put("subscriptionPeriod", "P1Y").put("amount", 3999));
        // the status the stand-in keeps: 2010, no subscription
        assertTrue(new SubscriptionSyncTask(context).sync(false));
    }

    /**
     * Razorpay's checkout asks Play services for the advertising id on the shared AsyncTask thread and
     * waits for the answer; Robolectric accepts the binding but never connects it, which would stall
     * every later task. Here the binding fails, as on a device without Play services.
     */
    static void noAdvertisingIdService() {
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms give background work about 5
     * seconds; a last idle delivers a result posted after the final check, and the assertion fails
     * the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Measuring and laying out at a fixed 480 by 2000 pixels makes the RecyclerView create and
     * bind its holders; without that, findViewHolderForAdapterPosition returns null and this line
     * throws.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void playScreenFindsBillingUnavailableAndBuyingLeavesTheAccountUnpaid() throws Exception {
        // setup runs create, start and resume; the idle then runs work posted to the main looper,
        // so the status text is set before it is read.
        ViewSubscriptionsActivity activity = Robolectric.buildActivity(ViewSubscriptionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.text_subscription_status);
        assertEquals(context.getString(R.string.subscription_msg_free_limits_active), status.getText().toString());

        // the plans the stand-in serves reach the screen, but Play has no details for them
        Backend.finish(new FetchSubscriptionsTask(activity).execute());
        // Backend.finish runs the fetch through to its result, so the error text and the hidden
        // tab layout can be checked at once.
        assertEquals(context.getString(R.string.error_unable_to_get_subscription_details), status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout_subscription).getVisibility());

        // a tab of plans: buying first asks Play for the owned subscriptions, which it can't answer
        ArrayList<SubscriptionItem> plans = new ArrayList<>();
        plans.add(new SubscriptionItem("subscription", "Gold", "gold_monthly", "One company", "399.00", "INR", "P1M",
                false, 20, FEATURES));
        // Play prices in micros, one million per currency unit, so 399000000 is the same 399.00 as
        // the price string.
        plans.get(0).setPriceAmountMicros(399000000L);
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putParcelableArrayList("list", plans);
        ViewSubscriptionsActivity.SubscriptionListFragment tab =
                new ViewSubscriptionsActivity.SubscriptionListFragment();
        tab.setArguments(args);
        // commitNow attaches the tab synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view_subscription);
        // The first layout creates and binds the row; notifyDataSetChanged and a second layout
        // bind it again, which the feature count below depends on.
        row(list, 0);
        list.getAdapter().notifyDataSetChanged();
        View plan = row(list, 0);
        assertEquals("Gold", text(plan, R.id.text_single_subscription_title));
        // From price 399.00 and discount 20 the row shows an original price of ₹500.00 and "Save
        // 21%"; these assertions pin the adapter's rounding of both.
        assertEquals("₹500.00", text(plan, R.id.text_view_price));
        assertEquals("Save 21%", text(plan, R.id.text_view_discount));
        // bound twice, the plan still lists its two features once
        assertEquals(2, ((ViewGroup) plan.findViewById(R.id.subscription_desc_layout)).getChildCount());
        plan.findViewById(R.id.button_start_subscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Play purchase opens no screen, stores no purchase under 1 and leaves the status the
        // sync stored at 2010.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(PurchaseDatabase.getInstance(context).getPurchases(1).isEmpty());
        assertEquals(2010, AppUtils.getSubscriptionStatus(context));
    }

    @Test
    public void razorpayScreenOrdersAPlanAndACancelledCheckoutLeavesTheAccountUnpaid() throws Exception {
        // With country code IN the launcher picks the Razorpay screen, as the check on the started
        // intent confirms.
        CompanyStore.getInstance(context).updateCountryCode(company.pubtoken, "IN");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new SubscriptionLauncher(home).launch();
        // The launcher starts the screen for a result; building the activity from that same intent
        // hands it the launcher's extras.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ViewSubscriptionsRazorPayActivity.class.getName(), opened.getComponent().getClassName());

        ViewSubscriptionsRazorPayActivity activity = Robolectric.buildActivity(ViewSubscriptionsRazorPayActivity.class,
                opened).setup().get();
        // The tabs only turn visible once the plans have loaded, so waiting on them takes the
        // place of a fixed delay.
        waitFor(() -> activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.subscription_msg_free_limits_active),
                text(activity.getWindow().getDecorView(), R.id.text_subscription_status));
        // Fragment 0 holds the monthly list, whose first row is the Gold plan with the same
        // ₹500.00 original price as the Play row.
        RecyclerView monthly = activity.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.list_plans);
        View plan = row(monthly, 0);
        assertEquals("Gold", text(plan, R.id.text_title));
        assertEquals("₹500.00", text(plan, R.id.text_original_price));

        plan.findViewById(R.id.button_buy).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The checkout starts asynchronously after the click, so the test waits for it instead of
        // checking at once.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult checkout = shadow.getNextStartedActivityForResult();
        assertEquals(CheckoutActivity.class.getName(), checkout.intent.getComponent().getClassName());
        // The checkout options carry the order id, which leads back to the backend order holding
        // the product id; the plan's amount 399 arrives as "399.0".
        JSONObject options = new JSONObject(checkout.intent.getStringExtra("OPTIONS"));
        JSONObject order = Backend.server().data().get(Store.ALL, "razorpayorders", options.getString("order_id"));
        assertEquals("gold_monthly", order.getString("productid"));
        assertEquals("399.0", options.getString("amount"));

        // A RESULT_CANCELED from checkout gives a "Payment Error" toast, leaves the order
        // "created" and the status at 2010.
        shadow.receiveResult(checkout.intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment Error"));
        assertEquals("created", Backend.server().data().get(Store.ALL, "razorpayorders", options.getString("order_id"))
                .getString("status"));
        assertEquals(2010, AppUtils.getSubscriptionStatus(context));

        // a new status, as a subscription sync stores it, shows at once
        SettingsStore.getInstance(context).putInt(context.getString(R.string.pref_subscription_code), 2003);
        // The status text changes once the looper runs, with no reload of the screen, so the
        // screen follows the stored code; 2003 shows the canceled message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.subscription_msg_canceled),
                text(activity.getWindow().getDecorView(), R.id.text_subscription_status));
    }
}
