/*
 * Follows an incoming SMS from the platform broadcast to ParseSMSService, and from there to a new
 * bill, a paid bill or a returned one-time code. setUp stores profile pr-1 and event fmt-1 with a
 * title field. The template rows point to both through company_id and format_id. receive()
 * broadcasts the SMS as PDUs and answers the service the listener started. parse() runs
 * ParseSMSService on that intent directly, so each step can be asserted in turn. The tests check
 * the bill's fields, the queued upload, the notification that opens the bill, the payment match
 * against a customer's bill, and the code returned through a ResultReceiver and a local broadcast.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Telephony;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewBillActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.invoice.Bill;
import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import app.invoice.Profile;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.DatabaseHelper;
import app.storage.EventRepository;
import app.storage.ProfileStore;
import app.util.AppUtils;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class SmsBillsTest {
    /**
     * Contains the template identifier A/C 4471 and the pattern's fixed words. {amount} takes
     * 1,234.50, which the bill stores as 1234.5. The day-month-year bill date and the
     * written-month due date both come out in year-month-day form with 00:00:00.
     */
    private static final String POWER_SMS = "Dear customer, your electricity bill for A/C 4471 of Rs 1,234.50 dated 05-06-2024"
            + " is due on 20 Jun 2024. Pay online to avoid late fees.";
    private Application context;
    private stubs.backend.Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        Jobs.take();
        // Profile pr-1, whose firm name the created bill's profile detail must carry.
        ProfileStore.getInstance(context).saveProfile(new Profile("pr-1", 1, "Asha", "Asha Stores", "12 Main Road", null,
                "Pune", "Maharashtra", "India", "411001", "27ABCDE1234F1Z5", "asha@example.com", "+912000000000", null, null,
                "27", null, new JSONArray(), 1));
        // Event fmt-1, whose "title" field becomes the title in the bill's format detail.
        EventRepository.getInstance(context).save(new CustomerChangeEvent("fmt-1", "1", null, null,
                new JSONArray().put(new JSONObject().put("name", "title").put("value", "Electricity")), 1));
    }

    private void template(String direction, String phone) {
        // Inserted straight into sms_template. direction is "1" in the tests that expect a new
        // bill and "0" in the payment test. phone is the party's number, which the payment test
        // matches to a customer.
        ContentValues values = new ContentValues();
        values.put("sender", "VM-POWER");
        values.put("identifier", "A/C 4471");
        values.put("pattern", "of Rs {amount} dated {bill_date} is due on {due_date}");
        values.put("company_id", "pr-1");
        values.put("format_id", "fmt-1");
        values.put("direction", direction);
        values.put("title", "Electricity bill");
        values.put("item_name", "Electricity");
        values.put("phone", phone);
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("sms_template", null, values);
    }

    /** An incoming SMS as the phone delivers it: one SMS-DELIVER PDU (UCS-2) per 70 characters. */
    private static Intent smsReceived(String from, String text) throws Exception {
        List<Object> pdus = new ArrayList<>();
        // One PDU per 70-character chunk. POWER_SMS has 135 characters, so it arrives as two PDUs,
        // chunks 0 to 69 and 70 to 134.
        for (int start = 0; start < text.length(); start += 70) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // The plus sign is dropped, and the number of digits is written ahead of the address.
            String digits = from.replace("+", "");
            pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
            // An odd digit count is padded with F. Each pair is then written swapped as one hex
            // byte. For 919812345678 the first pair "91" is parsed from "19", giving 0x19.
            String bcd = digits.length() % 2 == 1 ? digits + "F" : digits;
            for (int i = 0; i < bcd.length(); i += 2) {
                pdu.write(Integer.parseInt("" + bcd.charAt(i + 1) + bcd.charAt(i), 16));
            }
            // UTF-16BE uses two bytes per character here, so a full 70-character chunk has 140
            // body bytes. The length byte is written just before the body.
            byte[] body = text.substring(start, Math.min(text.length(), start + 70)).getBytes(StandardCharsets.UTF_16BE);
            pdu.write(new byte[]{0x00, 0x08, 0x42, 0x60, 0x50, 0x21, 0x43, 0x00, 0x00, (byte) body.length});
            pdu.write(body);
            pdus.add(pdu.toByteArray());
        }
        // The pdus array and the "3gpp" format are the extras an SMS_RECEIVED broadcast carries,
        // which Telephony.Sms.Intents.getMessagesFromIntent reads.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toArray())
                .putExtra("format", "3gpp");
    }

    /** Delivers the SMS to the app and answers the parser request the listener starts, or null. */
    private Intent receive(String text) throws Exception {
        context.sendBroadcast(smsReceived("+919812345678", text));
        // The receiver runs on the main looper, so idling it lets any service start be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the listener started nothing, as in the first receive before the country is
        // set to IN.
        return shadowOf(context).getNextStartedService();
    }

    private void parse(Intent intent) {
        // Calls onHandleIntent directly on the test thread. Anything the service starts is read
        // back from the shadow application.
        Robolectric.buildService(ParseSMSService.class).create().get().onHandleIntent(intent);
    }

    @Test
    public void smsMatchingATemplateBecomesABillWhenSmsSupportIsOn() throws Exception {
        template("1", "+911800000000");
        // With no country code set yet, the listener starts no parser even though the text
        // matches.
        assertNull(receive(POWER_SMS));

        AppUtils.setCountryCode(context, "IN", true);
        Intent request = receive(POWER_SMS);
        assertEquals(ParseSMSService.class.getName(), request.getComponent().getClassName());
        parse(request);

        // Parsing starts a notification service. Its type extra is txt_sms_bill_notification and
        // its rowid extra names the new bill.
        Intent notify = shadowOf(context).getNextStartedService();
        assertEquals(context.getString(R.string.txt_sms_bill_notification), notify.getStringExtra("type"));
        Bill bill = BillDatabase.getInstance(context).findBill(notify.getStringExtra("rowid"), false);
        assertEquals(1234.5, bill.getAmount(), 0.001);
        assertEquals("2024-06-05 00:00:00", bill.getDate());
        assertEquals("2024-06-20 00:00:00", bill.getDueDate());
        // The new bill is unpaid and tagged task_bill_create for upload. Its item comes from the
        // template's item_name, its firm from pr-1 and its format title from fmt-1.
        assertEquals("1", bill.getStatus());
        assertEquals("Electricity bill", bill.getDescription());
        assertEquals(context.getString(R.string.task_bill_create), bill.getTags());
        assertEquals("Electricity", new JSONObject(bill.getDetail()).getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("Asha Stores", new JSONObject(bill.getProfileDetail()).getString("firmname"));
        assertEquals("Electricity", new JSONObject(bill.getFormatDetail()).getString("title"));
        // The only queued job action is UPLOADTASK.
        assertEquals(java.util.Arrays.asList("UPLOADTASK"), Jobs.actions());

        // Handling the started intent posts notification 4, whose content intent opens
        // ViewBillActivity on the bill's _id.
        Robolectric.buildService(NotificationManagerService.class).create().get().onHandleIntent(notify);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(4);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ViewBillActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(bill.getId(), opens.getStringExtra("_id"));

        // a second bill by SMS on the same day: both become bills on the server
        parse(receive(POWER_SMS.replace("1,234.50", "980.00")));
        // The second matching SMS again starts the notification service.
        assertEquals(NotificationManagerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // Running the first queued upload job is enough for the server to hold both bills.
        Robolectric.buildService(SyncDataService.class).create().get().onHandleWork(Jobs.take().get(0));
        assertEquals(2, Backend.server().data().rows(company.token, "bills").size());

        // another SMS does not fit the template: nothing is made
        parse(receive("Your statement for A/C 9999 is ready."));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void smsBillForAPhoneOfNoRegionIsStillMade() throws Exception {
        AppUtils.setCountryCode(context, "IN", true);
        // The template phone is a +1 number while the country is IN. The bill is still made with
        // the amount parsed from the text.
        template("1", "+11234567890");
        parse(receive(POWER_SMS));
        Intent notify = shadowOf(context).getNextStartedService();
        assertEquals(1234.5, BillDatabase.getInstance(context).findBill(notify.getStringExtra("rowid"), false).getAmount(), 0.001);
    }

    @Test
    public void paymentSmsMarksThePartysMatchingBillPaid() throws Exception {
        AppUtils.setCountryCode(context, "IN", true);
        template("0", "+911800000000");
        // The customer's phone matches the template phone, which links the SMS to this customer's
        // bills.
        CustomerRepository.getInstance(context).addCustomer(new CustomerInfo("c-1", "+911800000000", "Power Co", null, 1));
        ContentValues values = new ContentValues();
        values.put("token", "b-9");
        values.put("amount", "1234.5");
        values.put("due_date", "2024-06-20 00:00:00");
        values.put("customer_token", "c-1");
        values.put("status", "1");
        // Unpaid bill b-9 for that customer, with the same amount and due date as the SMS.
        // Inserted raw, and its row id is kept for the lookup.
        String id = String.valueOf(DatabaseHelper.getInstance(context).getWritableDatabase().insert("bill_info", null, values));

        parse(receive(POWER_SMS));

        // Direction "0" makes the SMS a payment: b-9 moves to status "3", and no notification
        // service starts.
        assertEquals("3", BillDatabase.getInstance(context).findBill(id, false).getStatus());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void otpSmsHandsTheCodeBack() throws Exception {
        // told is filled by the ResultReceiver and broadcast by the local receiver, so both ways
        // the code comes back can be checked.
        final Bundle told = new Bundle();
        final List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast.add(intent.getStringExtra("otp"));
            }
        }, new IntentFilter("com.lorverex.billsapp.OTP_RECEIVED"));
        template("1", "+911800000000");

        // The text is handed in the SMS extra with a ResultReceiver under "Receiver", with no
        // broadcast. A template exists, but this text does not match it.
        parse(new Intent(context, ParseSMSService.class)
                .putExtra("com.lorverex.billsapp.services.extra.SMS", "482913 is your OTP to verify your number. Valid for 5 minutes.")
                .putExtra("Receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        told.putInt("code", resultCode);
                        told.putString("otp", resultData.getString("otp"));
                    }
                }));
        // LocalBroadcastManager delivers asynchronous broadcasts on the main looper, so the looper
        // is idled before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Result code 1 carries the six-digit code. The local broadcast delivers it exactly once,
        // and no unpublished bill is created.
        assertEquals(1, told.getInt("code"));
        assertEquals("482913", told.getString("otp"));
        assertEquals(java.util.Collections.singletonList("482913"), broadcast);
        assertTrue(BillDatabase.getInstance(context).getUnpublishedBills(true).isEmpty());
    }
}
