/*
 * Runs the expense and payment screens under Robolectric against BillDatabase. The expense test
 * saves twice, first with empty fields and then with a description and an amount, and reads back
 * the stored bill. The payment test stores a partly paid bill, opens the payment screen, pays the
 * rest, and checks the bill's paid flag, its tags and the activity result.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.invoice.Bill;
import app.storage.BillDatabase;
import testsupport.Singletons;

/** The expense and payment screens of the home grid. */
@RunWith(RobolectricTestRunner.class)
public class ExpensePaymentActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so the database reached through BillDatabase.getInstance starts
        // from what Singletons.reset leaves.
        Singletons.reset();
    }

    @Test
    public void anExpenseIsKeptAsAPaidPurchaseAndAnEmptyOneIsRefused() throws Exception {
        AddExpenseActivity activity = Robolectric.buildActivity(AddExpenseActivity.class).setup().get();
        // Saving with both fields empty shows the expense_invalid toast and stores no bill.
        activity.findViewById(R.id.expense_save).performClick();
        assertEquals(ctx.getString(R.string.expense_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(BillDatabase.getInstance(ctx).getBills(false).isEmpty());

        ((EditText) activity.findViewById(R.id.expense_description)).setText("Shop rent");
        ((EditText) activity.findViewById(R.id.expense_amount)).setText("1,500");
        activity.findViewById(R.id.expense_save).performClick();
        Bill expense = BillDatabase.getInstance(ctx).getBills(false).get(0);
        // The expense is stored with type 1 and already marked paid. Its description becomes the
        // name of the first item in the detail JSON.
        assertEquals("1", expense.getType());
        assertTrue(expense.isPaid());
        assertEquals(1500, expense.getTotal(), 0);
        JSONObject line = new JSONObject(expense.getDetail()).getJSONArray("items").getJSONObject(0);
        assertEquals("Shop rent", line.getString("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaymentReachingTheTotalMarksTheSalePaidAndQueuesItsUpload() throws Exception {
        BillDatabase bills = BillDatabase.getInstance(ctx);
        // Saves a bill with a total of 100.0 and one cash payment of 40. saveLocalBill returns the
        // id that findBill uses later.
        String id = bills.saveLocalBill(new Bill("b-1", "Tea", "2026-03-01 10:00:00", "100.0", null, "1", "{}", null,
                "7", null, "0", null, "c-1", null, "1", "g-1", "2026-03-01 10:00:00",
                "{\"paymentitems\":[{\"type\":\"Cash\",\"amount\":40}]}", true, "{}", "{}", "c-1"));
        // Removing the create-task tag means the tag check at the end only concerns what the
        // payment adds.
        bills.removeTag("b-1", ctx.getString(R.string.task_bill_create));

        AddPaymentActivity activity = Robolectric.buildActivity(AddPaymentActivity.class).setup().get();
        Spinner bill = activity.findViewById(R.id.payment_bill);
        // The spinner label shows the bill number, the name and the amount due: 100 less the 40
        // paid gives 60.00.
        assertEquals("No. 7 · Tea · due 60.00", bill.getSelectedItem());
        ((EditText) activity.findViewById(R.id.payment_amount)).setText("60");
        // Paying 60 reaches the total, so the bill becomes paid and gets the payment task tag that
        // queues its upload.
        activity.findViewById(R.id.payment_save).performClick();

        Bill paid = bills.findBill(id, false);
        assertTrue(paid.isPaid());
        assertTrue(paid.getTags().contains(ctx.getString(R.string.task_bill_payment)));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
