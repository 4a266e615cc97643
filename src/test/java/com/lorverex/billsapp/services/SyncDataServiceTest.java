/*
 * Drives SyncDataService one intent at a time against the backend from testsupport, then checks
 * both the server data and the local stores. setUp signs in, keeps the server's data Store and the
 * writable database, and takes the jobs sign-in queued. run() builds an intent whose action is the
 * package prefix plus a short name and calls onHandleWork synchronously. localBill writes rows
 * straight into bill_info with a tag naming the pending task, and serverBill stores the matching
 * server entry, so each test controls exactly what an upload or download sees. The tests cover
 * uploading pending bills, customers, products, inventory, profiles, formats and settings, bills
 * the server refuses, a customer refetch, the full ALL download, the connectivity-started sync,
 * and the one-off fetches.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorverex.billsapp.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.account.CompanyStore;
import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import app.invoice.LineItem;
import app.invoice.Profile;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.DatabaseHelper;
import app.storage.InventoryStore;
import app.storage.EventRepository;
import app.storage.OrderStore;
import app.storage.ProductRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import app.storage.SyncErrorStore;
import stubs.backend.OrderEndpoints;
import stubs.backend.Responses;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class SyncDataServiceTest {
    private Context context;
    private Store.Company company;
    private Store data;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        // The same database the app uses, so raw inserts and queries here see the app's own rows.
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Takes the work that sign-in queued, so Jobs.actions() checks later see only what the
        // tested action queued.
        Jobs.take();
    }

    private void run(String action, String token) {
        // The token extra is put even when null. One-off fetches such as GETALLINVOICES and
        // GET_ORDERS use it to name the single item.
        Intent intent = new Intent(context, SyncDataService.class)
                .setAction("com.lorverex.billsapp.services.action." + action).putExtra("token", token);
        Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(intent);
    }

    /** A bill on the device with pending actions (tags); synced: the server has it under this token. */
    private String localBill(String token, String tags, boolean synced, String profileDetail) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("bill_number", "7");
        values.put("amount", "150");
        values.put("date", "2024-05-01 10:00:00");
        values.put("due_date", "2024-05-15 10:00:00");
        values.put("paid_date", "");
        values.put("status", "1");
        values.put("detail", "{\"items\":[]}");
        // generator_id is "g-" plus the token, and the upload test expects it on the server as
        // generatorid.
        values.put("generator_id", "g-" + token);
        // Taken as a parameter so the refused-bill test can pass an over-long value.
        values.put("profile_detail", profileDetail);
        values.put("format_detail", "{}");
        values.put("tags", tags);
        // sync_status "1" is for bills the server already has and "0" for bills made only on the
        // device. The row id from insert is the caller's handle on the row.
        values.put("sync_status", synced ? "1" : "0");
        return String.valueOf(db.insert("bill_info", null, values));
    }

    private JSONObject serverBill(String token, String number) throws Exception {
        // A full server bill whose otherpartytoken is "c-" plus its token. The one-off fetch
        // expects that customer to appear locally.
        JSONObject bill = new JSONObject().put("billtoken", token).put("billnumber", number).put("amount", "100")
                .put("date", "2024-05-01 10:00:00").put("duedate", "2024-05-15 10:00:00").put("paiddate", "")
                .put("status", "0").put("description", "Groceries").put("detail", "{}").put("tags", "")
                .put("otherpartytoken", "c-" + token).put("type", "S").put("isowned", 1).put("delivery", "0")
                .put("updatedate", Store.now());
        data.put(company.token, "bills", token, bill);
        return bill;
    }

    private String tags(String id) {
        // Reads the raw tags column, so the pending task name is compared as stored text.
        return DatabaseUtils.stringForQuery(db, "SELECT tags FROM bill_info WHERE _id = ?", new String[]{id});
    }

    @Test
    public void uploadSendsWhatWasSavedLocally() throws Exception {
        // Not synced and tagged for creation, so the upload must create it on the server and
        // replace local-1 with the server's token.
        String created = localBill("local-1", "task_bill_create", false, "{}");
        String edited = localBill("b-edit", "task_bill_edit", true, "{}");
        serverBill("b-edit", "7");
        String deleted = localBill("b-del", "task_bill_delete", true, "{}");
        // Marked deleted locally by the flag, while the tag asks for deletion on the server.
        db.execSQL("UPDATE bill_info SET deleted = 1 WHERE _id = ?", new Object[]{deleted});
        serverBill("b-del", "7");
        String paid = localBill("b-pay", "task_bill_payment", true, "{}");
        // A cash payment of the full 150 on a given day. The server copy must take status 3 and
        // that day as paiddate while keeping its due date.
        db.execSQL("UPDATE bill_info SET status = '3', payments = ? WHERE _id = ?",
                new Object[]{"{\"paymentitems\":[{\"type\":\"cash\",\"date\":\"2024-05-03 09:00:00\",\"amount\":150}]}", paid});
        serverBill("b-pay", "7");
        CustomerRepository.getInstance(context).addCustomer(new CustomerInfo("c-1", "9876543210", "Asha", null, 0));
        LineItem tea = new LineItem(new JSONObject().put("itemtoken", "p-1").put("name", "Tea").put("rate", 10));
        ProductRepository.getInstance(context).saveProducts(java.util.Collections.singletonList(tea));
        // Sync status 0 marks the product as still to upload.
        ProductRepository.getInstance(context).updateSyncStatus("p-1", 0);
        db.execSQL("INSERT INTO inventory_info (product_token, generator_id, type, quantity, price) VALUES ('p-1', 'g-s', '1', 5, '10')");
        ProfileStore.getInstance(context).saveProfile(new Profile("pr-1", 1, "Main", "Asha Stores", null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, 0));
        // An event with sync status 0. After the upload the server has one format row and no event
        // is left at status 0.
        EventRepository.getInstance(context).save(new CustomerChangeEvent("f-1", "2", null, null, null, 0));
        // A pending setting. After the upload it is stored on the server under its name and is no
        // longer pending.
        SettingsStore.getInstance(context).putString("pref_invoice_title", "Tax Invoice");

        run("UPLOADTASK", null);

        // Read again because the upload replaced local-1 with the server's token. getServerToken
        // then maps that token to itself.
        String serverToken = DatabaseUtils.stringForQuery(db, "SELECT token FROM bill_info WHERE _id = ?", new String[]{created});
        JSONObject generated = data.get(company.token, "bills", serverToken);
        assertEquals("g-local-1", generated.getString("generatorid"));
        assertTrue(new JSONObject(generated.getString("detail")).getString("shorturl").startsWith("https://"));
        assertEquals(serverToken, BillDatabase.getInstance(context).getServerToken(serverToken));
        // The edit sends the local amount "150", which the server stores as "150.0".
        assertEquals("150.0", data.get(company.token, "bills", "b-edit").getString("amount"));
        assertNull(data.get(company.token, "bills", "b-del"));
        JSONObject payment = data.get(company.token, "bills", "b-pay");
        assertEquals("3", payment.getString("status"));
        assertEquals("2024-05-03 09:00:00", payment.getString("paiddate"));
        assertEquals("2024-05-15 10:00:00", payment.getString("duedate"));
        // Each of the four bills has its tag cleared once its task succeeds.
        for (String id : new String[]{created, edited, deleted, paid}) {
            assertEquals("", tags(id));
        }
        assertEquals("Asha", data.get(company.token, "customers", "c-1").getString("name"));
        // Customers, products, inventory and profiles are each marked synced after their upload.
        assertEquals(1, CustomerRepository.getInstance(context).findByToken("c-1").getSyncStatus());
        assertEquals("Tea", data.get(company.token, "products", "p-1").getString("name"));
        assertTrue(ProductRepository.getInstance(context).getItemsByStatus(0).isEmpty());
        assertEquals(1, data.rows(company.token, "inventory").size());
        assertEquals(1, InventoryStore.getInstance(context).getItems(1).size());
        assertEquals("Asha Stores", data.rows(company.token, "profiles").get(0).getString("firmname"));
        assertEquals(1, ProfileStore.getInstance(context).getProfiles(1).size());
        assertEquals(1, data.rows(company.token, "formats").size());
        assertTrue(EventRepository.getInstance(context).getEvents(0).isEmpty());
        assertEquals("Tax Invoice", data.get(company.token, "prefs", "pref_invoice_title").getString("value"));
        assertFalse(SettingsStore.getInstance(context).getPendingSettings().has("pref_invoice_title"));
        // the new bill's orders are to be linked to its server token
        assertTrue(Jobs.actions().contains("SYNC_ORDERS"));
    }

    @Test
    public void refusedBillsKeepTheirTaskAndLeaveAWarning() throws Exception {
        // Builds a JSON value of 2,100 x characters, used as profile_detail so this create is
        // refused.
        StringBuilder large = new StringBuilder("{\"note\":\"");
        for (int i = 0; i < 2100; i++) {
            large.append('x');
        }
        String created = localBill("local-2", "task_bill_create", false, large.append("\"}").toString());
        String edited = localBill("b-edit", "task_bill_edit", true, "{}");
        // The server's bill number is 6 while the local row's is 7. This edit is also refused.
        serverBill("b-edit", "6");

        run("UPLOADTASK", null);

        // Each refusal is stored in SyncErrorStore under a request name and the bill token, with
        // its own error code and a company message titled by bill number 7.
        assertEquals("1016", SyncErrorStore.getInstance(context).find("generatebill6", "local-2").getErrorCode());
        assertEquals(context.getString(R.string.generate_bill_failed, "7"),
                app.storage.CompanyMessageStore.getInstance(context).findMessage("local-2").getTitle());
        assertEquals("1012", SyncErrorStore.getInstance(context).find("updatebill4", "b-edit").getErrorCode());
        assertEquals(context.getString(R.string.invoice_no, "7"),
                app.storage.CompanyMessageStore.getInstance(context).findMessage("b-edit").getTitle());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is shown for the refusals.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        // Both bills keep their tags, so their tasks stay pending for a later upload.
        assertEquals("task_bill_create", tags(created));
        assertEquals("task_bill_edit", tags(edited));
        // The server still holds only b-edit; the create never reached it.
        assertTrue(data.rows(company.token, "bills").size() == 1);
    }

    @Test
    public void aCustomerFetchedAgainKeepsTheDetailsKeptWithIt() throws Exception {
        CustomerInfo asha = new CustomerInfo("c-1", "9876543210", "Asha", null, 1);
        // The local details JSON carries a gst value, while the server copy below has only the
        // token and name.
        asha.setDetails("{\"gst\":\"27ABCDE1234F1Z5\"}");
        CustomerRepository.getInstance(context).save(asha);
        data.put(company.token, "customers", "c-1", new JSONObject().put("customertoken", "c-1").put("name", "Asha"));

        run("GET_CUSTOMERS", null);

        // After GET_CUSTOMERS rewrites the customer, the gst from the kept details is still there.
        assertEquals("27ABCDE1234F1Z5", CustomerRepository.getInstance(context).findByToken("c-1").getGst());
    }

    @Test
    public void downloadAllFillsTheLocalStoresWithProgress() throws Exception {
        // 200 server bills. All must arrive as exactly 200 rows, with pref_start_index back at 0
        // afterwards.
        for (int i = 0; i < 200; i++) {
            serverBill("s-" + i, String.valueOf(i));
        }
        data.put(company.token, "customers", "c-9", new JSONObject().put("customertoken", "c-9").put("name", "Ravi"));
        data.put(company.token, "products", "p-9", new JSONObject().put("itemtoken", "p-9").put("name", "Coffee")
                .put("rate", 20).put("publish", true));
        data.put(company.token, "inventory", "i-9", new JSONObject().put("inventorytoken", "i-9").put("producttoken", "p-9")
                .put("generatorid", "g-9").put("type", "1").put("quantity", 4));
        data.put(company.token, "categories", "Drinks", new JSONObject().put("name", "Drinks"));
        data.put(company.token, "profiles", "pr-9", new JSONObject().put("profiletoken", "pr-9").put("profiletype", 1)
                .put("firmname", "Ravi Traders"));
        data.put(company.token, "formats", "f-9", new JSONObject().put("formattoken", "f-9").put("formattype", "2"));
        // One order placed on the server; the download must store it locally.
        OrderEndpoints.placeOrder(data, company.token, new JSONObject().put("name", "Meena"), new JSONObject());
        // A child company created on the server. The local copy is saved from its pubtoken, and
        // the loop below expects its token and unique code afterwards.
        Store.Company branch = data.createChild(company.user, "Branch");
        CompanyStore.getInstance(context).saveCompany(new app.invoice.Company("Branch", branch.pubtoken, null, 2, null,
                null, null, null, null, null, 0, company.pubtoken, null, -1L));

        run("ALL", null);

        assertEquals(200, DatabaseUtils.queryNumEntries(db, "bill_info"));
        // pref_last_sync_date must be set by the end of ALL.
        assertEquals(0, SettingsStore.getInstance(context).getInt(context.getString(R.string.pref_start_index), -1));
        assertNotNull(SettingsStore.getInstance(context).getString(context.getString(R.string.pref_last_sync_date), null));
        assertEquals("Ravi", CustomerRepository.getInstance(context).findByToken("c-9").getName());
        assertEquals("Coffee", ProductRepository.getInstance(context).getItem("p-9").getName());
        assertEquals("i-9", InventoryStore.getInstance(context).getItems(1).get(0).getInventoryToken());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "category_info"));
        assertEquals("Ravi Traders", ProfileStore.getInstance(context).getProfiles(1).get(0).getFirmName());
        assertEquals("f-9", EventRepository.getInstance(context).getEvents(1).get(0).getToken());
        assertEquals(1, OrderStore.getInstance(context).getOrders(1).size());
        // the account's companies get their tokens and codes
        boolean branchSynced = false;
        for (app.invoice.Company c : CompanyStore.getInstance(context).getChildCompanies()) {
            // |= keeps the flag true once any child company matches both the server's token and
            // unique code.
            branchSynced |= branch.token.equals(c.getToken()) && c.getUniqueCode() == branch.uniquecode;
        }
        assertTrue(branchSynced);
        // the licence side answers "no subscription": uploads stay allowed, no plan
        assertEquals(2010, app.util.AppUtils.getVersionCode(context));
        assertEquals(0, app.util.AppUtils.getPlanCode(context));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ALL creates channel ch2, and notification 101 is not shown.
        assertNotNull(notifications.getNotificationChannel("ch2"));
        assertNull(shadowOf(notifications).getNotification(101));
        // account_image_synced ends at 0.
        assertEquals(0, SettingsStore.getInstance(context).getInt(context.getString(R.string.account_image_synced), -1));
    }

    @Test
    public void freshInstallsDailySyncRunsAgainWithTheSettingsItKeeps() throws Exception {
        // test only: the stand-in answers a paid plan
        Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                new JSONArray().put(new JSONObject().put("status", 2001).put("plancode", 9001))));
        // The finally block restores the no-plan answer even if something inside fails, so the
        // paid plan does not reach later tests.
        try {
            // the full sync the app queues when the network is there (the first start, then each day)
            context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            // The connectivity receiver runs on the main looper. Idling it queues the ALL job
            // taken on the next line.
            shadowOf(Looper.getMainLooper()).idle();
            Intent all = Jobs.take().get(0);
            assertEquals("com.lorverex.billsapp.services.action.ALL", all.getAction());
            // First run: the full sync on a fresh install.
            Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(all);
            // A category added only after the first run. The second run must store it, leaving one
            // row in category_info.
            data.put(company.token, "categories", "Drinks", new JSONObject().put("name", "Drinks"));
            // a whole number among the settings another device had sent
            String deleted = context.getString(R.string.pref_deleted_tokens_date);
            // The setting arrives as the whole number 1000. After the second run, getLong reads it
            // as a positive value.
            data.put(company.token, "prefs", deleted, new JSONObject().put("name", deleted).put("value", 1000)
                    .put("updatedate", Store.now()));
            // The same ALL intent is handled again by a new service instance, which is the daily
            // run.
            Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(all);
        } finally {
            Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                    new JSONArray().put(new JSONObject().put("status", 2010).put("plancode", 0))));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "category_info"));
        SettingsStore settings = SettingsStore.getInstance(context);
        // The setting is read back as a long.
        assertTrue(settings.getLong(context.getString(R.string.pref_deleted_tokens_date), 0) > 0);
        // the device's own date of the settings' sync stays on the device
        assertNull(data.get(company.token, "prefs", context.getString(R.string.p_app_prefs_update_date)));
        // a paid plan unlocks what the setting "subscribed" gates
        assertTrue(settings.getBoolean(context.getString(R.string.subscribed), false));
        assertTrue(settings.getBoolean(context.getString(R.string.pref_key_subscribed), false));
    }

    @Test
    public void oneOffFetchesStoreWhatTheyAskFor() throws Exception {
        serverBill("s-1", "11");
        // GETALLINVOICES with token s-1 fetches that one bill and its party c-s-1 as a local
        // customer.
        run("GETALLINVOICES", "s-1");
        assertEquals("11", BillDatabase.getInstance(context).findByToken("s-1", false).getBillNumber());
        assertNotNull(CustomerRepository.getInstance(context).findByToken("c-s-1"));

        JSONObject order = OrderEndpoints.placeOrder(data, company.token, new JSONObject(), new JSONObject());
        // GET_ORDERS fetches the order named by the ordertoken passed as the token.
        run("GET_ORDERS", order.getString("ordertoken"));
        assertEquals(order.getString("ordertoken"), OrderStore.getInstance(context).getOrders(1).get(0).getToken());

        // Arbitrary bytes, base64 encoded for the server. The file written to logoDir must hold
        // the same bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        data.put(company.token, "logos", "logo-9.png", new JSONObject().put("imagetype", "png")
                .put("data", Base64.getEncoder().encodeToString(image)));
        data.put(company.token, "formats", "f-9", new JSONObject().put("formattoken", "f-9").put("formattype", "2")
                .put("logouri", "logo-9.png"));
        // A format whose logouri names logo-9.png is stored with its logo pending, and
        // PENDING_LOGOS is queued.
        run("GET_SELF_FORMATS", null);
        assertEquals("f-9", EventRepository.getInstance(context).getPendingLogos().get(0).getToken());
        assertTrue(Jobs.actions().contains("PENDING_LOGOS"));
        // Running the queued action downloads the image into logoDir under its name and empties
        // the pending list.
        run("PENDING_LOGOS", null);
        assertArrayEquals(image, Files.readAllBytes(new File(context.getFilesDir(), "logoDir/logo-9.png").toPath()));
        assertTrue(EventRepository.getInstance(context).getPendingLogos().isEmpty());

        data.put(company.token, "logos", "logo-8.png", new JSONObject().put("imagetype", "png")
                .put("data", Base64.getEncoder().encodeToString(image)));
        // A bill whose formatdetail names logo-8.png queues PENDING_BILL_LOGOS. That job's pending
        // list is kept in LogoCache.
        serverBill("s-2", "12").put("formatdetail", new JSONObject().put("logouri", "logo-8.png").toString());
        run("GETALLINVOICES", "s-2");
        assertTrue(Jobs.actions().contains("PENDING_BILL_LOGOS"));
        run("PENDING_BILL_LOGOS", null);
        assertTrue(new File(context.getFilesDir(), "logoDir/logo-8.png").exists());
        assertTrue(app.storage.LogoCache.getInstance(context).getPendingLogos().isEmpty());

        // The ad is stored under Store.ALL rather than under the company, and GET_AD puts it into
        // company_message by its token.
        data.put(Store.ALL, "admessages", "ad-1", new JSONObject().put("title", "Offer").put("content", "10% off")
                .put("expiry", "2030-01-01 00:00:00"));
        run("GET_AD", "ad-1");
        assertEquals("Offer", DatabaseUtils.stringForQuery(db, "SELECT title FROM company_message WHERE token = 'ad-1'", null));

        data.put(company.token, "profiles", "pr-9", new JSONObject().put("profiletoken", "pr-9").put("profiletype", 1)
                .put("firmname", "Ravi Traders").put("customitems", new JSONArray().toString()));
        // GET_SELF_PROFILES stores the server profile pr-9 locally.
        run("GET_SELF_PROFILES", null);
        assertEquals("pr-9", ProfileStore.getInstance(context).getProfiles(1).get(0).getProfileToken());

        Store.Company branch = data.createChild(company.user, "Branch");
        // GET_COMPANY_LIST on the new child company. The result is saved from an AsyncTask after
        // onHandleWork returns.
        run("GET_COMPANY_LIST", null);
        // the company list comes back through an AsyncTask
        for (int i = 0; i < 100 && CompanyStore.getInstance(context).getChildCompanies().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(branch.pubtoken, CompanyStore.getInstance(context).getChildCompanies().get(1).getPubtoken());

        // The server's company now has country code IN.
        company.countrycode = "IN";
        run("GET_COUNTRY_CODE", null);
        // A plain GET_COUNTRY_CODE leaves the local company's code null.
        assertEquals(null, CompanyStore.getInstance(context).getSelectedCompany().getCountryCode());
        Intent forced = new Intent(context, SyncDataService.class)
                .setAction("com.lorverex.billsapp.services.action.GET_COUNTRY_CODE").putExtra("force_refresh", true);
        Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(forced);
        // Only force_refresh true stores IN locally.
        assertEquals("IN", CompanyStore.getInstance(context).getSelectedCompany().getCountryCode());
    }
}
