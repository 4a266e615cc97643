/*
 * Tests the customer page and the payment screen it opens, with the Jobs shadow recording
 * scheduled work. setUp saves customer asha with two bills and gives a third bill to ravi. That
 * third bill must not show on asha's page. Helpers open the page, find its fragments, and go
 * through the payment menu to MarkInvoicePaidActivity. Tests check the listed bills, the details
 * text, dialling, full and part payments, and the intents for a new bill, order or sale.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import testsupport.Bills;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class BillConversationActivityTest {
    private Context context;
    private String older;
    private String newer;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Jobs.take();
        context = RuntimeEnvironment.getApplication();
        // The customer's token, asha, is what links the bills to this customer and what the page
        // is opened with.
        CustomerRepository.getInstance(context).save(new CustomerInfo(null, "asha", "Asha Stores", "29AAACA1234A1Z5", null,
                null, "+919800000001", null, "asha@example.com", "12 MG Road", "Bengaluru", null, 0));
        // Bill 1 (Tea, amount 1000) is the older bill and bill 2 (Rice, 500) is the newer one;
        // bill 3 belongs to ravi.
        older = Bills.add(context, "1", "0", "2026-03-01 10:00:00", 1000, "asha", "Tea", null, null);
        newer = Bills.add(context, "2", "0", "2026-03-05 10:00:00", 500, "asha", "Rice", null, null);
        Bills.add(context, "3", "0", "2026-03-06 10:00:00", 80, "ravi", "Salt", null, null);
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as list loading and click results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BillConversationActivity open() {
        BillConversationActivity activity = Robolectric.buildActivity(BillConversationActivity.class,
                new Intent(context, BillConversationActivity.class).putExtra("customertoken", "asha")).setup().get();
        // Idling after setup lets the page's posted loading finish before the test reads its
        // views.
        idle();
        return activity;
    }

    /**
     * Returns the first attached fragment of the given class, or null when none is attached.
     */
    private static <T extends Fragment> T page(BillConversationActivity activity, Class<T> kind) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return kind.cast(fragment);
            }
        }
        return null;
    }

    /** The bills not paid yet as MarkInvoicePaidActivity lists them, opened as the customer page opens it. */
    private MarkInvoicePaidActivity markPaid(BillConversationActivity activity, int option) {
        // The payment menu opens a dialog of options. Clicking one starts the payment screen with
        // the customer token under customer_token, a different key from the customertoken extra.
        shadowOf(activity).clickMenuItem(R.id.menuPayment);
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        options.findViewById(option).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("asha", intent.getStringExtra("customer_token"));
        return Robolectric.buildActivity(MarkInvoicePaidActivity.class, intent).setup().get();
    }

    private static void tap(MarkInvoicePaidActivity screen, int position) {
        ListView list = screen.findViewById(R.id.unpaid_bills);
        // The list child, the position and the id are all taken from the same position.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * Parses the bill's payments JSON and returns the amount paid.
     */
    private double paid(String id) throws Exception {
        Bill bill = BillDatabase.getInstance(context).findBill(id, false);
        return new Payment(new JSONObject(bill.getPaymentsJson())).getAmountPaid();
    }

    @Test
    public void customerPageShowsBillsAndDetailsCallsAndMarksABillPaid() throws Exception {
        BillConversationActivity activity = open();
        assertEquals("Asha Stores", activity.getTitle().toString());
        ListView bills = page(activity, com.lorverex.billsapp.fragments.BillConversationFragment.class).getView()
                .findViewById(R.id.bill_list);
        // Only asha's two bills are listed, newest first, so bill 2 is at index 0.
        assertEquals(2, bills.getAdapter().getCount());
        assertTrue(String.valueOf(bills.getAdapter().getItem(0)).startsWith("No. 2"));
        String details = ((TextView) page(activity, app.dialogs.CustomerDetailsFragment.class).getView()
                .findViewById(R.id.customer_details_text)).getText().toString();
        // The details text is passed as the assertion message so a failure shows what was
        // displayed.
        assertTrue(details, details.contains("Phone: +919800000001") && details.contains("GSTIN: 29AAACA1234A1Z5"));

        shadowOf(activity).clickMenuItem(R.id.menuCall);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The call menu opens the dialer with the customer's phone number; it does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+919800000001", call.getDataString());

        MarkInvoicePaidActivity screen = markPaid(activity, R.id.markPaidFull);
        // With the newest bill first, position 1 is the older bill of 1000. Full payment sets its
        // status to 3, records 1000 paid, adds the payment tag and schedules one UPLOADTASK job.
        tap(screen, 1);
        Bill bill = BillDatabase.getInstance(context).findBill(older, false);
        assertEquals("3", bill.getStatus());
        assertEquals(1000, paid(older), 0.001);
        assertTrue(bill.getTags().contains(context.getString(R.string.task_bill_payment)));
        assertEquals(Arrays.asList("UPLOADTASK"), Jobs.actions());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void partPaymentLeavesTheBillPartPaid() throws Exception {
        // Position 0 is the newer bill of 500. Paying 200 of it leaves status 1 with 200 recorded.
        MarkInvoicePaidActivity screen = markPaid(open(), R.id.markPaidPartially);
        tap(screen, 0);
        AlertDialog amount = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(amount).getView()).setText("200");
        // Confirming the amount dialog applies the payment; the idle lets its result be written
        // before the checks.
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", BillDatabase.getInstance(context).findBill(newer, false).getStatus());
        assertEquals(200, paid(newer), 0.001);
    }

    @Test
    public void newBillOrderAndSaleOpenTheBillScreenForTheCustomer() {
        BillConversationActivity activity = open();
        // Index type - 1 maps the menus to types: menuBill to 1, menuOrder to 2 and menuSales to
        // 3.
        int[] items = {R.id.menuBill, R.id.menuOrder, R.id.menuSales};
        for (int type = 1; type <= 3; type++) {
            shadowOf(activity).clickMenuItem(items[type - 1]);
            Intent bill = shadowOf(activity).getNextStartedActivity();
            assertEquals(GenerateBillActivity.class.getName(), bill.getComponent().getClassName());
            assertEquals(type, bill.getIntExtra("type", 0));
            assertEquals("asha", bill.getStringExtra("customertoken"));
        }
        GenerateBillActivity screen = Robolectric.buildActivity(GenerateBillActivity.class,
                new Intent(context, GenerateBillActivity.class).putExtra("type", 1).putExtra("customertoken", "asha"))
                .setup().get();
        // The screen's private customer field is read by reflection to show it was loaded from the
        // token.
        CustomerInfo customer = ReflectionHelpers.getField(screen, "customer");
        assertEquals("Asha Stores", customer.getName());
    }
}
