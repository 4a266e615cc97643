/*
 * Covers the catalogue, purchase and payment requests against the fake backend for a signed-in
 * company. The catalogueUrl helper runs the URL task and answers what its callback gave, so the
 * alias test can read the URL before and after setting an alias. Store and subscription purchases
 * are reported to the server, a demo pack claim is refused, and a Razorpay order is created and
 * then its payment is checked. Server rows seeded through data stand in for what the server would
 * hold.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverex.billsapp.R;
import com.razorpay.PaymentData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.invoice.OrderRequest;
import app.invoice.OrderResponse;
import app.invoice.PurchaseInfo;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class CataloguePurchasesTest {
    private Context context;
    private Store.Company company;
    private Store data;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
    }

    private String catalogueUrl() throws Exception {
        // A one-slot array lets the lambda hand the URL out of the callback; it stays null if the
        // callback never runs.
        final String[] url = new String[1];
        Backend.finish(new GetCatalogueUrlTask(context, catalogueUrl -> url[0] = catalogueUrl).execute());
        return url[0];
    }

    @Test
    public void catalogueGetsAnAliasAndItsRatings() throws Exception {
        // Before any alias is set, the URL starts with the server base URL followed by
        // "catalogue/".
        assertTrue(catalogueUrl().startsWith(Backend.server().baseUrl() + "catalogue/"));
        final boolean[] aliasSet = new boolean[1];
        Backend.finish(new SetAliasTask(context, (lastError, stored) -> aliasSet[0] = stored).execute("asha-stores"));
        assertTrue(aliasSet[0]);
        // After the alias is stored, the URL is the base URL, then "catalogue/", then the alias.
        assertEquals(Backend.server().baseUrl() + "catalogue/asha-stores", catalogueUrl());

        // The ratings are read for the profile token kept in settings, so both reviews use
        // "prof-1".
        SettingsStore.getInstance(context).putString(context.getString(R.string.p_profile_token), "prof-1");
        data.put(company.token, "reviews", "r-1", new JSONObject().put("profiletoken", "prof-1").put("name", "Ravi")
                .put("rating", 4).put("review", "Fresh stock").put("updatedate", 1714550000L));
        data.put(company.token, "reviews", "r-2", new JSONObject().put("profiletoken", "prof-1").put("name", "Meena")
                .put("rating", 5).put("review", JSONObject.NULL).put("updatedate", 1714560000L));
        final Object[] ratings = new Object[3];
        Backend.finish(new MerchantRatingsTask(context, (errorCode, status, reviews, count, average) -> {
            ratings[0] = reviews.size();
            ratings[1] = count;
            ratings[2] = average;
        }).execute());
        assertEquals(2, ratings[0]);
        assertEquals(2, ratings[1]);
        // Two reviews with ratings 4 and 5 give a count of 2 and an average of 4.5.
        assertEquals(4.5, ratings[2]);
    }

    @Test
    public void purchasesAreReportedAndTheDemoPackIsRefused() throws Exception {
        assertTrue(new AddPurchaseRequest(context).addPurchase(
                new PurchaseInfo("plan_monthly", "purchase-1", "1714550000000", 0, true, 1)));
        // The autoRenewing flag of the subscription purchase reaches the server row.
        assertTrue(data.get(company.token, "purchases", "purchase-1").getBoolean("autoRenewing"));
        assertTrue(new PurchaseSyncer(context).syncPurchase(
                new PurchaseInfo("sms_500", "purchase-2", "1714550000000", 0, false, 3)));
        // The SMS pack purchase lands in a separate server collection, keyed by its purchase
        // token.
        assertEquals("sms_500", data.get(company.token, "smspurchases", "purchase-2").getString("productId"));

        final JSONObject[] claim = new JSONObject[1];
        DemoPackageClaimTask task = new DemoPackageClaimTask(context, result -> claim[0] = result);
        task.execute("demo_sms_pack");
        Backend.finish(task);
        // The server answers the claim with result false and a message, and the callback gets that
        // object.
        assertFalse(claim[0].getBoolean("result"));
        assertEquals("The demo package is not available.", claim[0].getString("msg"));
    }

    @Test
    public void razorpayOrderIsMadeAndItsPaymentStaysUnverified() throws Exception {
        // The plan's price and currency are seeded under Store.ALL so the order task can price
        // "plan_yearly".
        data.put(Store.ALL, "plans", "plan_yearly", new JSONObject().put("amount", 1999.0).put("currency", "INR"));
        final OrderResponse[] order = new OrderResponse[1];
        Backend.finish(new RazorPayOrderTask(context, (errorCode, response) -> order[0] = response)
                .execute(new OrderRequest(company.uniquecode, "user-1", null, null, "INR", "plan_yearly")));
        final String orderId = order[0].getOrderId();
        // The server keeps the order under its id, with the product it was made for.
        assertEquals("plan_yearly", data.get(Store.ALL, "razorpayorders", orderId).getString("productid"));

        // A PaymentData with fixed getters stands in for what the payment SDK would hand back
        // after checkout.
        PaymentData payment = new PaymentData() {
            @Override
            public String getOrderId() {
                return orderId;
            }

            @Override
            public String getPaymentId() {
                return "pay_1";
            }

            @Override
            public String getSignature() {
                return "signature";
            }
        };
        final Object[] verdict = new Object[2];
        Backend.finish(new RazorPayResponseTask(context, (errorCode, success, message) -> {
            verdict[0] = success;
            verdict[1] = message;
        }).execute(payment));
        // A signature the server cannot verify gives success false and the message asserted below.
        assertEquals(Boolean.FALSE, verdict[0]);
        assertEquals("The payment could not be verified.", verdict[1]);
    }
}
