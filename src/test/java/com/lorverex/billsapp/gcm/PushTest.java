/*
 * Exercises the push-message path end to end against a stub backend. setUp resets singletons and
 * the listener service's static initialized flag, signs a company in on the stub backend, and
 * drains any queued jobs. Each test then builds a message Bundle through push, hands it to a
 * freshly created listener service, and checks what the message caused: jobs queued through the
 * Jobs shadow, rows changed in the local bill and company stores, notifications posted, or rows
 * written on the stub server. Message keys and action values are given as string resource ids and
 * resolved against the app's resources.
 */
package com.lorverex.billsapp.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lorverex.billsapp.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Company;
import app.storage.BillDatabase;
import app.storage.DatabaseHelper;
import stubs.backend.OrderEndpoints;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Screens;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class PushTest {
    // the message keys and action values the service reads, by resource id
    private static final int ACTION = 0x7f110121;
    private static final int COMPANY = 0x7f1100fe;
    private static final int BILL = 0x7f1100ee;
    private static final int ORDER = 0x7f1100fa;

    private Context context;
    /**
     * The signed-in company; its token keys its rows on the stub server.
     */
    private Store.Company company;
    private Store data;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // The flag is static, so it outlives each service instance; resetting it here makes every
        // test start from the uninitialized state.
        java.lang.reflect.Field initialized = MyFcmListenerService.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Drains jobs queued during sign-in, so each test's assertions see only what its own
        // pushes queued.
        Jobs.take();
    }

    /** Delivers a push message: key and value pairs, each a string resource id or plain text. */
    private void push(Object... pairs) {
        Bundle bundle = new Bundle();
        // Pairs are read two at a time as key then value; an odd count makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(text(pairs[i]), text(pairs[i + 1]));
        }
        // A new service instance is created and set up for every message.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private String text(Object value) {
        // Integers are treated as string resource ids and resolved to their text; any other value
        // must already be a String, or the cast throws.
        return value instanceof Integer ? context.getString((Integer) value) : (String) value;
    }

    /**
     * Inserts a bill row straight into the local bill_info table with number 21, status 1 and
     * sync_status 1, and returns its new row id as text.
     */
    private String localBill(String token) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("bill_number", "21");
        values.put("status", "1");
        values.put("sync_status", "1");
        return String.valueOf(DatabaseHelper.getInstance(context).getWritableDatabase().insert("bill_info", null, values));
    }

    @Test
    public void tokenIsRegisteredForEachCompanyOnRefresh() throws Exception {
        // A child company is created on the server and saved locally, so the refresh has two
        // companies to register the token with.
        Store.Company branch = data.createChild(company.user, "Branch");
        CompanyStore.getInstance(context).saveCompany(new Company("Branch", branch.pubtoken, branch.token, 2, null, null,
                null, null, branch.enckey, null, 0, company.pubtoken, null, branch.uniquecode));
        // the app starts Firebase from its google-services values
        Screens.startProviders();
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        // The flag is set true first, so the assertion below proves that the refresh cleared it.
        prefs.putBoolean(context.getString(R.string.full_session_tokens_updated), true);

        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertFalse(prefs.getBoolean(context.getString(R.string.full_session_tokens_updated), true));
        List<Intent> work = Jobs.take();
        // The refresh does not register directly; it queues the registration service as work.
        assertEquals(RegistrationIntentService.class.getName(), work.get(0).getComponent().getClassName());

        // no token yet: Firebase is asked for one (under the host no token service answers, and the
        // fetch fails later, on Firebase's threads)
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(work.get(0));
        // With no stored token, nothing is saved and no gcmtokens row reaches the server.
        assertNull(prefs.getString(context.getString(R.string.gcm_token_key), null));
        assertTrue(data.rows(company.token, "gcmtokens").isEmpty());

        // Storing a token by hand lets the same work item run through to registration.
        prefs.putString(context.getString(R.string.gcm_token_key), "fcm-1");
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(work.get(0));
        // The one token is registered under both the parent's token and the branch's token, and
        // the flag then ends up true again.
        assertNotNull(data.get(company.token, "gcmtokens", "fcm-1"));
        assertNotNull(data.get(branch.token, "gcmtokens", "fcm-1"));
        assertTrue(prefs.getBoolean(context.getString(R.string.full_session_tokens_updated), false));
    }

    @Test
    public void syncMessagesStartTheirSync() throws Exception {
        // Each single-element row holds one action resource id; the rows are matched by position
        // with the expected action names below.
        int[][] branches = {{0x7f1100f6}, {0x7f11010e}, {0x7f11010d}, {0x7f110119}, {0x7f110107}, {0x7f110116},
                {0x7f110106}, {0x7f110102}, {0x7f110101}, {0x7f110118}, {0x7f110103}, {0x7f110100}, {0x7f11011a},
                {0x7f110111}, {0x7f1100f9}};
        for (int[] branch : branches) {
            // Every push carries the same bill, order and 0x7f1100fd values, so the token extras
            // checked below show which action reads which key.
            push(ACTION, branch[0], BILL, "s-1", ORDER, "o-1", 0x7f1100fd, "ad-1");
        }
        List<Intent> work = Jobs.take();
        String[] expected = {"GETALLINVOICES", "GETALLINVOICES", "DELETED_TOKENS", "GET_SELF_PROFILES", "SYNC_PROFILE",
                "GET_SELF_FORMATS", "SYNC_FORMAT", "GET_PRODUCTS", "GET_CUSTOMERS", "GET_PREFERENCES",
                "GET_SUBSCRIPTION_STATUS", "GET_INVENTORY", "ACTION_GET_PROD_IMG_INDICES", "GET_ORDERS", "GET_AD"};
        // Each message queues exactly one job, in push order.
        assertEquals(expected.length, work.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("com.lorverex.billsapp.services.action." + expected[i], work.get(i).getAction());
        }
        // The first action copies the bill value into its token extra, and the second adds no
        // token at all.
        assertEquals("s-1", work.get(0).getStringExtra("token"));
        assertNull(work.get(1).getStringExtra("token"));
        // The orders action takes the order value, and the last action takes the 0x7f1100fd value.
        assertEquals("o-1", work.get(13).getStringExtra("token"));
        assertEquals("ad-1", work.get(14).getStringExtra("token"));

        // a message for another company of the account is left alone
        push(ACTION, 0x7f1100f6, COMPANY, "another-company", BILL, "s-2");
        assertTrue(Jobs.take().isEmpty());
    }

    @Test
    public void anOrdersMessageWithoutVersionsStillSyncsTheOrders() throws Exception {
        // The message holds only the action key, with no versions or order token, yet one
        // GET_ORDERS job is still queued.
        push(ACTION, 0x7f11011e);
        assertEquals(Arrays.asList("GET_ORDERS"), Jobs.actions());
    }

    @Test
    public void localMessagesChangeTheStoresAndNotify() throws Exception {
        // The bill starts at status 1; the two messages below move it to 2 and then to 3, each
        // looked up by the bill's token.
        String id = localBill("b-1");
        push(ACTION, 0x7f1100eb, BILL, "b-1");
        assertEquals("2", BillDatabase.getInstance(context).findByToken("b-1", false).getStatus());
        push(ACTION, 0x7f1100ec, BILL, "b-1");
        assertEquals("3", BillDatabase.getInstance(context).findByToken("b-1", false).getStatus());
        // the bill's notification, from the store's listener
        Notification bill = shadowOf(notifications).getNotification("b-1", 0);
        // The notification is tagged with the bill token and id 0, and its text shows the bill
        // number 21 that localBill inserted.
        assertEquals(context.getString(R.string.invoice_no, "21"), bill.extras.getString(Notification.EXTRA_TEXT));

        // Here the company key names a company other than the signed-in one, yet the selected
        // company's name is still updated and a GET_COMPANY_LIST job is queued.
        push(ACTION, 0x7f110114, COMPANY, "another-company", "parameters", "{\"name\":\"Asha Stores\"}");
        assertEquals("Asha Stores", CompanyStore.getInstance(context).getSelectedCompany().getName());
        assertEquals(Arrays.asList("GET_COMPANY_LIST"), Jobs.actions());

        // Without a company key, the parameters are also applied to the selected company.
        push(ACTION, 0x7f110115, "parameters", "{\"countrycode\":\"IN\"}");
        assertEquals("IN", CompanyStore.getInstance(context).getSelectedCompany().getCountryCode());

        // A review message posts an untagged notification with id 0, its title formatted from the
        // reviewer's name and rating.
        push(ACTION, 0x7f1100f7, "parameters", "{\"review\":\"Fresh stock\",\"name\":\"Meena\",\"rating\":\"5\",\"isupdate\":false}");
        Notification review = shadowOf(notifications).getNotification(null, 0);
        assertEquals(context.getString(0x7f1104d9, "Meena", "5"), review.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh stock", review.extras.getString(Notification.EXTRA_TEXT));

        // The message value is itself JSON whose keys are resource strings; the notification takes
        // its title from one of them and carries the action text under a type extra.
        push(ACTION, 0x7f11011c, 0x7f1100fb, new JSONObject().put(text(0x7f110120), "Holiday")
                .put(text(0x7f11011f), "Closed on Monday").toString());
        // The notification again has id 0 and no tag, so it replaces the review's notification.
        Notification message = shadowOf(notifications).getNotification(null, 0);
        assertEquals("Holiday", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(0x7f11011c), message.extras.getString("type"));
    }

    @Test
    public void newOrderIsNotifiedAndItsNotificationCancelled() throws Exception {
        // The order is placed on the stub server for this company, so the fetch below can find it.
        JSONObject order = OrderEndpoints.placeOrder(data, company.token, new JSONObject().put("name", "Meena"),
                new JSONObject().put("total", 150).put("currency", "Rs"));
        String token = order.getString("ordertoken");
        push(ACTION, 0x7f110111, ORDER, token);
        // The order message queues a job whose token extra is the order token.
        assertEquals(token, Jobs.take().get(0).getStringExtra("token"));
        // what the queued GET_ORDERS does
        new app.remote.OrdersFetcher(context).fetchOrder(token);
        // The fetched order is shown under a tag equal to its token, titled with the customer's
        // name, with a total formatted from currency and amount, 150 becoming 150.0.
        Notification placed = shadowOf(notifications).getNotification(token, 0);
        assertEquals(context.getString(R.string.txt_new_order_title, "Meena"), placed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.txt_new_order_total, "Rs", 150.0), placed.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the order detail screen for that token.
        Intent opens = shadowOf(placed.contentIntent).getSavedIntent();
        assertEquals(com.lorverex.billsapp.activities.OrderDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(token, opens.getStringExtra("order_token"));

        // A second action for the same order token cancels the tagged notification.
        push(ACTION, 0x7f11010f, ORDER, token);
        assertNull(shadowOf(notifications).getNotification(token, 0));
    }
}
