/*
 * Checks that SendSMSService texts bills to customers' phones. It covers two starts: saving a bill
 * on GenerateBillActivity, and a reminder for a row id held in ReminderStore. setUp signs in, sets
 * country IN and the company's own telephone, installs a proxy ISms binder so SmsManager can
 * choose a subscription, and clears the last recorded multipart message so sent() stays null until
 * something is sent. Whether a text goes out depends on the plan learned through
 * SubscriptionSyncTask, the customer's number and the reminder list. The sent text is compared
 * character for character, and the sent and delivery PendingIntents are fired to check their
 * toasts.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.android.internal.telephony.ISms;
import com.lorverex.billsapp.storage.ReminderStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Collections;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.LineItem;
import app.remote.SubscriptionSyncTask;
import app.storage.BillDatabase;
import app.storage.ProductRepository;
import app.util.AppUtils;
import remote.SelfProfilesFetcher;
import stubs.backend.Responses;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

/** Bills sent from the phone by SMS: from the bill screen, and due reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class SendSMSServiceTest {
    /**
     * Extra key for the bill's row id. Both the reminder intents and the intent started by saving
     * a bill carry it, so the test can look up the saved bill.
     */
    private static final String ROW_ID = "com.lorverex.billsapp.services.BILL_ROW_ID";
    private Application app;
    private Context context;
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        context = app;
        company = Backend.signIn(context);
        // Takes the work that sign-in queued, so the bill test's later Jobs.take() sees only the
        // jobs that saving the bill queued.
        Jobs.take();
        AppUtils.setCountryCode(context, "IN", true);
        // The company's own number. A reminder test uses a payer with this same number and expects
        // no text.
        CompanyStore.getInstance(context).updateUserTelephone("9000000001");
        hostSmsService();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // Tea at rate 105 is the only product, so ticking list position 0 in billFor picks it and
        // the bill totals 105.00.
        ProductRepository.getInstance(context).saveProducts(Collections.singletonList(new LineItem(new JSONObject()
                .put("itemtoken", "p-tea").put("name", "Tea").put("item_code", "T1").put("rate", 105))));
    }

    /**
     * The host has no SMS service for SmsManager to ask which SIM sends; this one answers SIM 1
     * (false / 0 / null elsewhere). What is sent is recorded by Robolectric's SmsManager.
     */
    private static void hostSmsService() {
        // The dynamic proxy implements the ISms interface: one handler answers every call by
        // method name, and failing that by return type.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? Integer.valueOf(1)
                        : method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        // Registered under "isms", the service name SmsManager looks up through ServiceManager.
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    @After
    public void unpaid() throws Exception {
        // Runs after each test and sets the subscription answer back to status 2010 with plan code
        // 0, so a plan set by smsPlan does not carry into the next test.
        Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                new JSONArray().put(new JSONObject().put("status", 2010).put("plancode", 0))));
    }

    /** Test-only: the stand-in answers the SMS plan (9002); the app learns it as it does from the server. */
    private void smsPlan() throws Exception {
        Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                new JSONArray().put(new JSONObject().put("status", 2001).put("plancode", 9002))));
        // Syncs at once so the plan code is stored on the device before a bill screen opens. The
        // assertTrue requires the sync to report success.
        assertTrue(new SubscriptionSyncTask(context).sync(false));
    }

    private static void idle() {
        // Runs the main looper's pending tasks. Dialogs, fragment transactions and toasts are
        // posted there, so each UI step is followed by a call to this method.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bill screen for this customer, on its extras page after Tea was picked. */
    private GenerateBillActivity billFor(CustomerInfo customer) {
        // The customer goes in as a Serializable extra, and the cast selects that putExtra
        // overload.
        Intent intent = new Intent(context, GenerateBillActivity.class).putExtra("type", 1).putExtra("recipient", (java.io.Serializable) customer);
        GenerateBillActivity activity = Robolectric.buildActivity(GenerateBillActivity.class, intent).setup().get();
        idle();
        // The pick-list button shows the "item_picker" dialog fragment. Idling lets the
        // transaction commit so findFragmentByTag can find it.
        activity.findViewById(R.id.fragment_picklistbutton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("item_picker")).getDialog();
        ListView list = dialog.getListView();
        // Clicking position 0 ticks Tea, and the positive button confirms the choice.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((ViewPager) activity.findViewById(R.id.bill_pager)).setCurrentItem(1);
        // The pager has just moved to page 1, the page that holds the SMS switch, its text and the
        // save button. Idling lets the change settle before the caller looks up those views.
        idle();
        return activity;
    }

    private ShadowSmsManager.TextMultipartParams sent() {
        // Null means no multipart text was sent since setUp cleared the record.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void aBillSavedWithSmsOnTheSmsPlanGoesToTheCustomersPhone() throws Exception {
        smsPlan();
        // the company's business profile on the server; Home's first sync makes it current, and its name signs the text
        Backend.server().data().put(company.token, "profiles", "pr-1", new JSONObject().put("profiletoken", "pr-1")
                .put("firmname", "Lorverex Stores"));
        new SelfProfilesFetcher(context).fetchSelfProfiles();
        GenerateBillActivity activity = billFor(new CustomerInfo("c-1", "9876543210", "Asha", null, 1));
        // With the plan and a customer number, the switch starts on without the user touching it.
        assertTrue(((Switch) activity.findViewById(R.id.sms_notification_switch)).isChecked());
        activity.findViewById(R.id.save_bill_button).performClick();
        // Saving does not send the text itself. It starts SendSMSService, and the test captures
        // that intent as the next started service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SendSMSService.class.getName(), start.getComponent().getClassName());

        // the upload gives the bill its link, then the service sends the text
        for (Intent work : Jobs.take()) {
            Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(work);
        }
        // handleIntent runs the IntentService's work synchronously with the same intent that
        // saving started.
        Robolectric.buildIntentService(SendSMSService.class, start).handleIntent();
        Bill bill = BillDatabase.getInstance(context).findBill(start.getStringExtra(ROW_ID), false);
        // The expected link is read from the stored detail because the server generates it during
        // the upload.
        String link = new JSONObject(bill.getDetail()).getString("shorturl");
        ShadowSmsManager.TextMultipartParams sms = sent();
        assertEquals("9876543210", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // Traced: 105.00 is one Tea at 105, and paid is 0.00. The due date goes through parseDate
        // and then formatDate. The lines follow in order: item x quantity, the link, then the
        // fetched profile's firm name.
        assertEquals("Dear Asha, your bill of 105.00 (paid 0.00) is due on "
                + AppUtils.formatDate(AppUtils.parseDate(bill.getDueDate())) + ".\nTea x 1\n" + link + "\nLorverex Stores", text);
        // A bill texted at save time is not left in the reminder list.
        assertFalse(ReminderStore.getInstance(context).contains(bill.getId()));

        // the sent and delivered reports
        sms.getSentIntents().get(0).send(context, Activity.RESULT_OK, null);
        idle();
        assertEquals(context.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
        sms.getDeliveryIntents().get(0).send(context, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(context.getString(R.string.sms_not_delivered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNumberOrNoSmsPlanSendsNothingAndTheScreenSaysSo() throws Exception {
        // the stand-in's plan: none; the setting alone does not send
        assertTrue(new SubscriptionSyncTask(context).sync(false));
        // No plan is registered before this sync. Turning the pref_send_sms setting on is not
        // enough to turn the switch on.
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.pref_send_sms), true);
        GenerateBillActivity unpaid = billFor(new CustomerInfo("c-1", "9876543210", "Asha", null, 1));
        assertFalse(((Switch) unpaid.findViewById(R.id.sms_notification_switch)).isChecked());
        // Without the plan, the row shows the sms_balance_sub text.
        assertEquals(context.getString(R.string.sms_balance_sub),
                ((TextView) unpaid.findViewById(R.id.sms_notification_text)).getText().toString());
        unpaid.findViewById(R.id.save_bill_button).performClick();
        // No service was started, so SendSMSService never ran for this bill.
        assertNull(shadowOf(app).getNextStartedService());

        // the SMS plan, but a customer without a number
        smsPlan();
        GenerateBillActivity noNumber = billFor(new CustomerInfo("c-2", null, "Ravi", null, 1));
        // A null phone number disables the switch even with the plan. Tapping the row shows the
        // error_sms_enabled toast instead.
        assertFalse(noNumber.findViewById(R.id.sms_notification_switch).isEnabled());
        noNumber.findViewById(R.id.sms_notification_row).performClick();
        assertEquals(context.getString(R.string.error_sms_enabled), ShadowToast.getTextOfLatestToast());
        noNumber.findViewById(R.id.save_bill_button).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        // Still null because setUp cleared the record and no send happened.
        assertNull(sent());
    }

    /** A bill on the device, to the payer of this name and number; answers its row id. */
    private String bill(String token, String status, String name, String phone) throws Exception {
        // The detail carries the items, here Rice x 2, and a payerdetails entry that supplies the
        // name and phone the reminder uses.
        JSONObject detail = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("name", "Rice")
                .put("quantity", 2))).put("payerdetails", new JSONArray().put(new JSONObject().put("name", name)
                .put("phone", phone)));
        // Amount "1234.5", a due date in stored form and one payment item of 200 in the payments
        // JSON. The reminder text shows these as 1,234.50, paid 200.00 and the date as stored.
        // saveLocalBill answers the new row id.
        return BillDatabase.getInstance(context).saveLocalBill(new Bill(token, "Rice", "2030-06-01 10:00:00", "1234.5",
                "2030-06-30 00:00:00", status, detail.toString(), null, "7", null, "0", null, null, null, "1", "g-" + token,
                null, "{\"paymentitems\":[{\"amount\":200}]}", true, "{\"firmname\":\"Lorverex Stores\"}", "{}", null));
    }

    private void remind(String rowId) {
        // Starts the service with only the row id extra and runs it synchronously.
        Robolectric.buildIntentService(SendSMSService.class, new Intent(context, SendSMSService.class)
                .putExtra(ROW_ID, rowId)).handleIntent();
    }

    @Test
    public void dueRemindersGoToTheBillsTheReminderStoreNames() throws Exception {
        ReminderStore reminders = ReminderStore.getInstance(context);
        String due = bill("b-1", "1", "Asha", "9876543210");
        String other = bill("b-2", "1", "Ravi", "9876500000");
        reminders.add(due);

        // This bill is not in ReminderStore, so nothing is sent for it even though it has a
        // number.
        remind(other);
        assertNull(sent());
        remind(due);
        ShadowSmsManager.TextMultipartParams sms = sent();
        assertEquals("9876543210", sms.getDestinationAddress());
        // Unlike the text sent from the bill screen, there is no link line here, and the due date
        // appears exactly as stored.
        assertEquals("Dear Asha, your bill of 1,234.50 (paid 200.00) is due on 2030-06-30 00:00:00.\nRice x 2\n"
                + "Lorverex Stores", String.join("", sms.getParts()));
        // Once the text is sent, the row id is removed from the reminder list.
        assertFalse(reminders.contains(due));
    }

    @Test
    public void aReminderWaitsWhileItCannotGoAndAFailedSendIsShownFromTheMainThread() throws Exception {
        ReminderStore reminders = ReminderStore.getInstance(context);
        // The payer's number equals the company telephone set in setUp. That reminder sends
        // nothing and stays in the list.
        String own = bill("b-1", "1", "Me", "9000000001");
        reminders.add(own);
        // "404" names no bill on the device. The attempt sends nothing and drops it from the list.
        reminders.add("404");
        remind(own);
        remind("404");
        assertNull(sent());
        assertTrue(reminders.contains(own));
        assertFalse(reminders.contains("404"));

        // a number the SMS manager refuses, on the service's own worker thread (no Looper)
        String bad = bill("b-2", "1", "Ravi", "");
        reminders.add(bad);
        // Built without an intent, so onHandleIntent can be called from a separate thread.
        SendSMSService service = Robolectric.buildIntentService(SendSMSService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent().putExtra(ROW_ID, bad)));
        Throwable[] failure = new Throwable[1];
        // Any exception escaping the worker lands in failure[0]. join() then waits for the thread
        // to finish before that slot is read.
        worker.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        worker.start();
        worker.join();
        // The failure toast is posted from the worker to the main looper, so it shows only after
        // the looper is idled.
        idle();
        assertNull(failure[0]);
        assertEquals("Failed to send SMS", ShadowToast.getTextOfLatestToast());
    }
}
