/*
 * Tests deleting a customer from the contacts screen. Two customers are stored locally, only one
 * of them also exists on the server, and the first list row is long-pressed. The confirmation
 * dialog must name that customer. Accepting it removes the row at once, while the server record
 * and then the local record go only when the sync runs afterwards. Jobs is installed as a shadow,
 * so queued sync work is collected instead of being run straight away.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class ViewContactActivityTest {

    @Test
    public void aCustomerIsDeletedFromTheListAfterTheQuestionThenOnTheServer() throws Exception {
        Singletons.reset();
        Context context = RuntimeEnvironment.getApplication();
        Store.Company company = Backend.signIn(context);
        Store data = Backend.server().data();
        CustomerRepository customers = CustomerRepository.getInstance(context);
        customers.addCustomer(new CustomerInfo("c-1", "9876543210", "Asha", null, 1));
        customers.addCustomer(new CustomerInfo("c-2", null, "Ravi", null, 1));
        // Only c-1 is placed on the server, so the sync below has a remote record to delete.
        data.put(company.token, "customers", "c-1", new JSONObject().put("customertoken", "c-1").put("name", "Asha"));
        // Discards the work queued during setup so it does not mix with the sync that the deletion
        // queues.
        Jobs.take();

        ViewContactActivity screen = Robolectric.buildActivity(ViewContactActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.contact_list);
        // Calls the long-click listener directly for position 0 with a null view, so the handler
        // is driven by the position alone without any layout.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.contact_delete_message, "Asha"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button is pressed and the looper idles, the adapter holds only the
        // remaining name. The row is therefore gone before any server call is made.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ravi", list.getAdapter().getItem(0));

        // Runs the queued sync through another test's helper. Only after this are both the server
        // record and the local record for c-1 gone.
        StockActivitiesTest.runSync();
        assertNull(data.get(company.token, "customers", "c-1"));
        assertNull(customers.findByToken("c-1"));
    }
}
