/*
 * Covers how bill notifications are raised and acted on. Helpers insert rows into the local
 * bill_info and pending_notification tables, handle runs NotificationManagerService on an intent,
 * and posted notifications are read back through the shadow NotificationManager for their title,
 * big text and the intent they open. Notifications come from several starting points: a token
 * intent, the due-reminder alarm, a full sync that finds the app version below the server's
 * minimum, and a payment push. The last test follows a notification's mark-paid action through
 * NotificationActionService to a local status change, and then to a sync that uploads the new
 * status.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewBillActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.lorverex.billsapp.data.PendingNotificationDao;
import com.lorverex.billsapp.gcm.MyFcmListenerService;
import com.lorverex.billsapp.receivers.AlarmReceiver;
import com.google.firebase.messaging.RemoteMessage;
import android.os.Bundle;
import app.storage.BillDatabase;
import stubs.backend.Store;
import testsupport.Backend;

import app.storage.DatabaseHelper;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class BillNotificationsTest {
    /**
     * One day in milliseconds, 86400000; the long literal makes the multiplication by 1000 happen
     * in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Context context;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Jobs.take();
    }

    private static String day(long offset) {
        // Formats now plus the offset in local time, in the pattern used for the due_date column;
        // a negative offset gives a past date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Inserts a bill numbered "B-" plus the token, with amount 250.5, currency "Rs " and one payer
     * phone in its detail JSON, and returns the row id as text.
     */
    private String bill(String token, String type, String status, String dueDate) throws Exception {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("bill_number", "B-" + token);
        values.put("description", "Groceries");
        values.put("amount", "250.5");
        values.put("type", type);
        values.put("status", status);
        values.put("due_date", dueDate);
        values.put("tags", "");
        values.put("payment_status", "1");
        values.put("detail", new JSONObject().put("currency", "Rs ")
                .put("payerdetails", new org.json.JSONArray().put(new JSONObject().put("phone", "+919876543210"))).toString());
        return String.valueOf(DatabaseHelper.getInstance(context).getWritableDatabase().insert("bill_info", null, values));
    }

    /**
     * Queues a pending notification for a bill token, storing the text of a resource id as its
     * type; the new row id it returns is the id the assertions then look the notification up by.
     */
    private int pending(String token, int type) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("type", context.getString(type));
        return (int) DatabaseHelper.getInstance(context).getWritableDatabase().insert("pending_notification", null, values);
    }

    private void handle(Intent intent) {
        // Calls onHandleIntent directly on a new service, so the intent is handled synchronously
        // on the test thread.
        Robolectric.buildService(NotificationManagerService.class).create().get().onHandleIntent(intent);
    }

    private static String text(Notification notification) {
        // Reads the big-text style text; String.valueOf turns a missing value into the text "null"
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE));
    }

    private static Intent opens(Notification notification) {
        // Returns the intent the shadow recorded inside the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dueAndStatusNotificationsOpenTheBill() throws Exception {
        // Bill b-1 is type 0 with status 1, and b-2 is type 2 with status 102; both are due a day
        // from now.
        String dueId = bill("b-1", "0", "1", day(DAY));
        String estimateId = bill("b-2", "2", "102", day(DAY));
        int reminder = pending("b-1", R.string.gcm_send_reminder);
        int answered = pending("b-2", R.string.gcm_billstatusupdated);

        handle(new Intent(context, NotificationManagerService.class).putExtra("token", "b-1"));
        handle(new Intent(context, NotificationManagerService.class).putExtra("token", "b-2"));

        Notification due = shadowOf(notifications).getNotification(reminder);
        assertEquals(context.getString(R.string.txt_title_bill_reminder, "B-b-1"), title(due));
        // The amount 250.5 is shown with two decimals as 250.50, and the phone comes from the
        // first payer in the detail JSON.
        assertEquals(context.getString(R.string.txt_msg_receiver_reminder, "+919876543210", "Rs ", "250.50", "B-b-1"), text(due));
        assertEquals(ViewBillActivity.class.getName(), opens(due).getComponent().getClassName());
        assertEquals(dueId, opens(due).getStringExtra("_id"));

        Notification status = shadowOf(notifications).getNotification(answered);
        // For a type 2 bill, the text names it "Estimate".
        assertEquals(context.getString(R.string.txt_estimate_statusupdate_subtitle1, "+919876543210", "Estimate", "B-b-2"),
                text(status));
        assertEquals(estimateId, opens(status).getStringExtra("_id"));

        // each is shown once: its pending row is gone
        assertTrue(PendingNotificationDao.getInstance(context).findByToken("b-1").isEmpty());
        assertTrue(PendingNotificationDao.getInstance(context).findByToken("b-2").isEmpty());
    }

    @Test
    public void dueBillAlarmCountsDueAndOverdueBills() throws Exception {
        // Six bills are inserted, and only the first four are counted: two type 0 bills due today,
        // one type 1 bill two days overdue, and one type 2 bill of status 101 three days overdue.
        // The bill with status 3 and the one due in five days are left out.
        bill("r-1", "0", "1", day(0));
        bill("r-2", "0", "1", day(0));
        bill("p-1", "1", "1", day(-2 * DAY));
        bill("e-1", "2", "101", day(-3 * DAY));
        bill("paid", "0", "3", day(0));
        bill("later", "0", "1", day(5 * DAY));

        // the daily reminder alarm the reminder settings set
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_DUE_REMINDER));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The alarm receiver starts the notification service; the started intent is taken from the
        // shadow application and handled directly.
        handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Due bills get notification id 0 and overdue ones id 1; the overdue notification lists
        // one line per kind, joined by a newline.
        Notification due = shadowOf(notifications).getNotification(0);
        assertEquals(context.getString(R.string.txt_notification_due_title), title(due));
        assertEquals(context.getString(R.string.txt_notification_receivable, 2), text(due));
        Notification overdue = shadowOf(notifications).getNotification(1);
        assertEquals(context.getString(R.string.txt_notification_payables, 1) + "\n"
                + context.getString(R.string.txt_notification_est_receivable, 1), text(overdue));
    }

    @Test
    public void fullSyncOfAVersionTooOldRaisesTheUpgradeNotice() throws Exception {
        Backend.signIn(context);
        Store data = Backend.server().data();
        // A minimum version code of Long.MAX_VALUE is above any installed version code, so the
        // full sync sees the app as too old.
        data.put(Store.ALL, "versions", "minimum", new JSONObject().put("versioncode", Long.MAX_VALUE));
        try {
            Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(
                    new Intent(context, SyncDataService.class).setAction("com.lorverex.billsapp.services.action.ALL"));
        } finally {
            // Removed in finally so the shared stub server does not keep this minimum for later
            // tests, even if the sync throws.
            data.remove(Store.ALL, "versions", "minimum");
        }
        // The sync starts the notification service, which posts the upgrade notice at id 1 with a
        // view intent.
        handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Notification upgrade = shadowOf(notifications).getNotification(1);
        assertEquals(context.getString(R.string.txt_version_expiry), title(upgrade));
        assertEquals(Intent.ACTION_VIEW, opens(upgrade).getAction());
    }

    @Test
    public void twoPendingPaymentsOfABillBothCarryThePaymentsAmount() throws Exception {
        bill("b-4", "0", "1", day(DAY));
        // Two pending rows of the same type for one bill are both handled by the single intent
        // below.
        int first = pending("b-4", R.string.gcm_payment_success);
        int second = pending("b-4", R.string.gcm_payment_success);
        // The intent's params JSON supplies the payment amount for every pending row it handles.
        handle(new Intent(context, NotificationManagerService.class).putExtra("token", "b-4")
                .putExtra("params", new JSONObject().put("amount", "120.00").put("method", "cash").toString()));

        String paid = text(shadowOf(notifications).getNotification(second));
        assertTrue(paid.contains("120.00"));
        // Both notifications carry the same text.
        assertEquals(text(shadowOf(notifications).getNotification(first)), paid);
    }

    @Test
    public void paymentPushRaisesTheBillsNotificationWhoseMarkPaidUploadsThePayment() throws Exception {
        Store.Company company = Backend.signIn(context);
        Backend.server().data().put(company.token, "bills", "b-3", new JSONObject().put("billtoken", "b-3")
                .put("amount", "250.5").put("status", "1").put("detail", "{}"));
        String id = bill("b-3", "0", "1", day(DAY));
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("UPDATE bill_info SET sync_status = '1'");
        // Drains jobs queued so far, so the later Jobs.take calls return only the mark-paid
        // action's work and then the sync's work.
        Jobs.take();

        // the push the host delivers: a payment received for the bill (action, bill and payment keys by resource id)
        Bundle push = new Bundle();
        push.putString(context.getString(0x7f110121), context.getString(0x7f1100fc));
        push.putString(context.getString(0x7f1100ee), "b-3");
        push.putString(context.getString(0x7f1100fb), new JSONObject().put("amount", "250.50").put("method", "upi").toString());
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The listener does not post the notification itself; it starts the notification service,
        // and handling that started intent posts the bill's notification.
        handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Notification paid = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.txt_payment_success_notification), title(paid));
        assertEquals(id, opens(paid).getStringExtra("_id"));
        // Sending the first action's PendingIntent and idling the looper queues work for
        // NotificationActionService.
        assertEquals(context.getString(R.string.txt_mark_as_paid), paid.actions[0].title.toString());
        paid.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Robolectric.buildService(NotificationActionService.class).create().get().onHandleWork(Jobs.take().get(0));
        // Handling that work sets the local bill to status 3 and removes the notification.
        assertEquals("3", BillDatabase.getInstance(context).findBill(id, false).getStatus());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The action also queued a sync job, which uploads status 3 to the server's copy of b-3.
        Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(Jobs.take().get(0));
        assertEquals("3", Backend.server().data().get(company.token, "bills", "b-3").getString("status"));
    }
}
