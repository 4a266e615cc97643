/*
 * Runs bill upload, payment, status change and delete against the fake backend, then covers the
 * warnings a refused upload leaves behind. Every test signs in during setUp and creates its bill
 * with storeBill. That helper writes a local row and a server copy that differ in amount and may
 * differ in bill number, so a test can tell which side a value came from. The refusal tests check
 * the error record, the company message and the notification that the uploader leaves when the
 * server turns a bill down.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.invoice.CompanyMessage;
import app.storage.BillDatabase;
import app.storage.CompanyMessageStore;
import app.storage.DatabaseHelper;
import app.storage.SyncErrorStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class BillsTest {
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

    /** A bill kept on the device and on the server; answers its local row id. */
    private String storeBill(String token, String localNumber, String serverNumber) throws Exception {
        // The local row carries amount "150" while the server copy says "100", so an upload is
        // visible in the server amount.
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("bill_number", localNumber);
        values.put("amount", "150");
        values.put("date", "2024-05-01 10:00:00");
        values.put("due_date", "2024-05-15 10:00:00");
        values.put("paid_date", "");
        values.put("status", "0");
        values.put("description", "Groceries");
        values.put("detail", "{\"items\":[]}");
        long id = DatabaseHelper.getInstance(context).getWritableDatabase().insert("bill_info", null, values);
        // The server copy uses serverNumber, so passing a different number than localNumber sets
        // up the refused upload in the second test.
        data.put(company.token, "bills", token, new JSONObject().put("billtoken", token).put("billnumber", serverNumber)
                .put("amount", "100").put("date", "2024-05-01 10:00:00").put("detail", "{}").put("status", "0"));
        return String.valueOf(id);
    }

    @Test
    public void billIsUploadedPaidGivenAStatusAndDeleted() throws Exception {
        String id = storeBill("b-1", "7", "7");
        assertTrue(new BillUploader(context).updateBill("b-1"));
        // The server holds the local amount after upload, written as the double text "150.0".
        assertEquals("150.0", data.get(company.token, "bills", "b-1").getString("amount"));

        assertTrue(new PaymentUpdater(context).updatePayment("b-1", "2024-05-02 09:00:00",
                "[{\"mode\":\"cash\",\"amount\":150}]", "3", "2024-05-15 10:00:00"));
        assertEquals("3", data.get(company.token, "bills", "b-1").getString("status"));

        final int[] updated = new int[1];
        Backend.finish(new BillStatusUpdater(context, (status, message) -> updated[0] = status).execute("b-1", "2"));
        // The status updater reports 1 when the change is accepted.
        assertEquals(1, updated[0]);
        assertEquals("2", data.get(company.token, "bills", "b-1").getString("status"));

        assertTrue(new DeleteBillRequest(context).deleteBill("b-1", id));
        assertNull(data.get(company.token, "bills", "b-1"));
        // After deletion the bill is no longer found by the lookup with false, yet the lookup with
        // true still finds it, so the local row is kept.
        assertNull(BillDatabase.getInstance(context).findByToken("b-1", false));
        assertNotNull(BillDatabase.getInstance(context).findByToken("b-1", true));
    }

    @Test
    public void refusedUploadIsRecordedWithOneWarningAndANotification() throws Exception {
        // Local number 7 against server number 6 makes the server refuse the upload.
        storeBill("b-2", "7", "6");
        BillUploader uploader = new BillUploader(context);
        assertFalse(uploader.updateBill("b-2"));
        // The refusal is recorded under the request name "updatebill4" and the bill token, with
        // the server's code 1012.
        assertEquals("1012", SyncErrorStore.getInstance(context).find("updatebill4", "b-2").getErrorCode());
        CompanyMessage warning = CompanyMessageStore.getInstance(context).findMessage("b-2");
        // The warning's title uses the local bill number.
        assertEquals("Invoice #7", warning.getTitle());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the refusal.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // a second refusal replaces the bill's warning instead of adding another
        assertFalse(uploader.updateBill("b-2"));
        assertEquals(warning.getToken(), CompanyMessageStore.getInstance(context).findMessage("b-2").getToken());
    }

    @Test
    public void aTooLargeFormatOfABillWithoutProfileLeavesItsWarning() throws Exception {
        storeBill("b-3", "7", "7");
        StringBuilder format = new StringBuilder("{\"note\":\"");
        // Writes 2100 characters into one JSON string, so the stored format is over that size.
        for (int i = 0; i < 2100; i++) {
            format.append('x');
        }
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("UPDATE bill_info SET format_detail = ?"
                + " WHERE token = 'b-3'", new Object[]{format.append("\"}").toString()});
        // The bill has no profile set up, so the upload fails and the warning message is left in
        // place.
        assertFalse(new BillUploader(context).updateBill("b-3"));
        assertTrue(CompanyMessageStore.getInstance(context).findMessage("b-3").getContent()
                .contains(context.getString(com.lorverex.billsapp.R.string.format_size_error)));
    }
}
