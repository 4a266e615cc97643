/*
 * Checks the mark-as-paid notification action from start to finish. The test stores a bill on the
 * server and inserts its local row into bill_info, then drives NotificationActionService with the
 * action intent. It then checks the local row, the cancelled notification and the queued upload
 * job. After SyncDataService runs that job, it checks the server copy. A second mark-as-paid on
 * the now-paid bill must only show a toast and leave the payments as they were.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorverex.billsapp.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.invoice.Bill;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.storage.DatabaseHelper;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class NotificationActionServiceTest {
    private Context context;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        // Takes the work that sign-in queued, so the later Jobs.take() returns only what the
        // action queued.
        Jobs.take();
    }

    private void markAsPaid(String rowId, String amount) {
        // Builds the intent with action 1, the row id, the amount as typed with a thousands comma,
        // type upi and id "7". The id matches the notification posted in the test. onHandleWork is
        // called directly, so all the work runs on the test thread before the assertions.
        Intent intent = new Intent(context, NotificationActionService.class).putExtra("action", 1)
                .putExtra("row_id", rowId).putExtra("amount", amount).putExtra("type", "upi").putExtra("id", "7");
        Robolectric.buildService(NotificationActionService.class).create().get().onHandleWork(intent);
    }

    @Test
    public void markAsPaidRecordsThePaymentAndUploadsIt() throws Exception {
        Store.Company company = Backend.signIn(context);
        Store data = Backend.server().data();
        // Server copy of the bill under token b-1 with status "1", so the later upload has an
        // entry to update.
        data.put(company.token, "bills", "b-1", new JSONObject().put("billtoken", "b-1").put("billnumber", "9")
                .put("amount", "1250.5").put("status", "1").put("detail", "{}").put("date", "2024-05-01 10:00:00"));
        ContentValues values = new ContentValues();
        values.put("token", "b-1");
        values.put("bill_number", "9");
        values.put("amount", "1250.5");
        values.put("status", "1");
        values.put("due_date", "2024-05-15 10:00:00");
        values.put("tags", "");
        // Token b-1 ties the local row to the server entry above, and sync_status "1" marks the
        // row as already on the server.
        values.put("sync_status", "1");
        // The row id from insert is the handle passed to the action and to findBill.
        String id = String.valueOf(DatabaseHelper.getInstance(context).getWritableDatabase().insert("bill_info", null, values));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 7, the same id the action receives in its "id" extra, so the assertion
        // below can see the action cancel it.
        notifications.notify(7, new Notification());

        // The grouped amount "1,250.50" must be read as 1250.5, which is the amount the payment
        // record holds.
        markAsPaid(id, "1,250.50");

        Bill bill = BillDatabase.getInstance(context).findBill(id, false);
        // Status moves from "1" as inserted to "3", and the task_bill_payment tag marks the row as
        // waiting for upload.
        assertEquals("3", bill.getStatus());
        assertEquals(1250.5, new Payment(new JSONObject(bill.getPaymentsJson())).getAmountPaid(), 0.001);
        assertEquals(context.getString(R.string.task_bill_payment), bill.getTags());
        assertNull(shadowOf(notifications).getNotification(7));
        List<Intent> work = Jobs.take();
        // Only the first queued job is checked, and it must be the upload action.
        assertEquals("com.lorverex.billsapp.services.action.UPLOADTASK", work.get(0).getAction());

        // Runs that same upload intent through SyncDataService, so the server copy takes the new
        // status and the local payments JSON unchanged.
        Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(work.get(0));
        JSONObject uploaded = data.get(company.token, "bills", "b-1");
        assertEquals("3", uploaded.getString("status"));
        assertEquals(bill.getPaymentsJson(), uploaded.getString("payments"));
        // A successful upload clears the pending tag on the local row.
        assertEquals("", BillDatabase.getInstance(context).findBill(id, false).getTags());

        // a paid bill takes no second payment
        markAsPaid(id, "10");
        // The toast is posted to the main looper, so the looper is idled before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.bill_already_paid), ShadowToast.getTextOfLatestToast());
        // The payments JSON is still the one from the first payment, so the amount of 10 was not
        // added.
        assertEquals(bill.getPaymentsJson(), BillDatabase.getInstance(context).findBill(id, false).getPaymentsJson());
    }
}
