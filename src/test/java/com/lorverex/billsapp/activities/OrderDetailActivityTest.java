/*
 * Tests the order detail screen against the test backend. It covers opening an order from the
 * orders list and moving it through each status step, with the list updating alongside, as well as
 * reject, cancel and a change the server refuses. It also covers making a bill from an order and
 * reopening that bill. setUp signs in and keeps the company and the server's data for direct
 * checks. open() builds the screen for an order token and fills a MenuBuilder, which menu() then
 * dispatches from. confirm() clicks the latest dialog's positive button and waits for the matching
 * toast, and step() adds the refetch of orders that each step queues.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.lorverex.billsapp.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.OrdersFragment;
import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.remote.OrdersFetcher;
import app.storage.BillDatabase;
import app.storage.OrderStore;
import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Orders;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class OrderDetailActivityTest {
    private Context context;
    private Store.Company company;
    private Store data;
    /**
     * open() replaces this on every call, so menu() always works on the most recently opened
     * screen.
     */
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        // Takes the jobs queued by sign-in, so later runQueued checks start from an empty queue.
        Jobs.take();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(OrdersFragment list, int row) {
        // Reads the status text of one row in the orders list.
        return ((TextView) Orders.rows(list).get(row).findViewById(R.id.order_status_text)).getText().toString();
    }

    private OrderDetailActivity open(String orderToken) throws Exception {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(context, OrderDetailActivity.class).putExtra("order_token", orderToken)).setup().get();
        // the host makes no action bar menu: the screen's menu is made as the action bar would
        menu = new MenuBuilder(detail);
        // Filling the menu by hand lets findItem and onOptionsItemSelected work as they would from
        // the action bar.
        detail.onCreateOptionsMenu(menu);
        return detail;
    }

    /** Confirms the latest status dialog and waits for the server's answer. */
    private static void confirm(String toast) throws Exception {
        // Clearing toasts first stops a toast from an earlier step from ending this wait.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Orders.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A step button, its dialog confirmed, then the order fetched again as the screen asks. */
    private void step(OrderDetailActivity detail, int button) throws Exception {
        detail.findViewById(button).performClick();
        confirm(context.getString(R.string.order_update_success));
        // Each step must queue a GET_ORDERS job, and running it refreshes the screen.
        assertTrue(Orders.runQueued("GET_ORDERS"));
    }

    private void menu(OrderDetailActivity detail, int id) {
        detail.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void anOrderOpenedFromTheListShowsItsTimelineAndReceiptAndMovesOnWithTheList() throws Exception {
        // Choosing India gives the INR amounts and the +91 dial prefix checked below.
        AppUtils.setCountryCode(context, "IN", true);
        // Two units at 100.0 give the 200.00 total and subtotal shown on the screen.
        JSONObject placed = Orders.place(company, "Asha", "9876543210", null, "Tea", 2, 100.0);
        // Fetching first puts the order in the local store that the list reads.
        new OrdersFetcher(context).fetchOrders();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OrdersFragment list = Orders.show(host);
        Orders.rows(list).get(0).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(placed.getString("ordertoken"), opened.getStringExtra("order_token"));
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, opened).setup().get();

        assertEquals("1", text(detail, R.id.order_number_view));
        assertEquals("To pay: INR 200.00 (subtotal 200.00)", text(detail, R.id.total_view));
        // Before acceptance only the placed date shows. The accepted date is INVISIBLE, so it
        // still takes its space.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.placed_date_view).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.accepted_date_view).getVisibility());
        // the receipt page gets the order once it has loaded
        WebView receipt = detail.findViewById(R.id.order_receipt_view);
        assertEquals(context.getString(R.string.url_receipt), shadowOf(receipt).getLastLoadedUrl());
        shadowOf(receipt).getWebViewClient().onPageFinished(receipt, context.getString(R.string.url_receipt));
        // Once the page reports finished, the screen ends by loading
        // javascript:showPrintData(false), which the wait looks for.
        Orders.settle(() -> "javascript:showPrintData(false)".equals(shadowOf(receipt).getLastLoadedUrl()));

        detail.findViewById(R.id.accept_button).performClick();
        // The accept button opens a choice dialog rather than changing the order at once.
        AlertDialog decision = ShadowAlertDialog.getLatestAlertDialog();
        decision.findViewById(R.id.accept_textview).performClick();
        confirm(context.getString(R.string.order_update_success));
        // The server, the screen's label and the list row all reflect the accepted order before
        // any refetch.
        assertEquals("ACCEPTED", data.get(company.token, "orders", placed.getString("ordertoken")).getString("orderstate"));
        assertEquals("In progress", text(detail, R.id.status_view));
        assertEquals("ACCEPTED", status(list, 0));
        // The refetch queued by accepting is what makes the accepted date visible.
        assertTrue(Orders.runQueued("GET_ORDERS"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.accepted_date_view).getVisibility());

        // The steps move the order to READY, SHIPPED and DELIVERED in turn, and the list row
        // follows each one.
        step(detail, R.id.prepare_button);
        assertEquals("READY", status(list, 0));
        step(detail, R.id.ship_button);
        assertEquals("SHIPPED", status(list, 0));
        step(detail, R.id.deliver_button);
        assertEquals("DELIVERED", status(list, 0));
        assertEquals("Delivered", text(detail, R.id.status_view));
        // The delivered tab counts the one delivered order.
        assertEquals("Delivered(1)", ((TextView) list.getView().findViewById(R.id.tabDelivered)).getText().toString());

        detail.findViewById(R.id.call_customer_card_view).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent adds the +91 prefix to the stored number.
        assertEquals("tel:+919876543210", call.getDataString());
    }

    @Test
    public void rejectCancelARefusedChangeAndTheDatesOfEarlierDays() throws Exception {
        JSONObject first = Orders.place(company, "Asha", "9876543210", null, "Tea", 1, 100.0);
        JSONObject second = Orders.place(company, "Ravi", "9123456780", null, "Soap", 1, 50.0);
        JSONObject third = Orders.place(company, "Meena", "9000000000", null, "Rice", 1, 80.0);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The third order is delivered and dated a year back. The date is in seconds, hence the
        // division by 1000.
        third.put("orderstate", "DELIVERED").put("orderplaceddate", lastYear.getTimeInMillis() / 1000);
        data.put(company.token, "orders", third.getString("ordertoken"), third);
        new OrdersFetcher(context).fetchOrders();

        // reject from the accept step's choice
        OrderDetailActivity detail = open(first.getString("ordertoken"));
        detail.findViewById(R.id.accept_button).performClick();
        // Reject is offered from the same choice dialog as accept.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.action_order_reject).performClick();
        confirm(context.getString(R.string.order_update_success));
        assertEquals("REJECTED", OrderStore.getInstance(context).getOrder(first.getString("ordertoken")).getState());
        assertEquals("Rejected", text(detail, R.id.status_view));
        // news of another order leaves this one on the screen
        OrderStore.getInstance(context).updateStatus(second.getString("ordertoken"), "ACCEPTED");
        Orders.settle(() -> true);
        assertEquals("Rejected", text(detail, R.id.status_view));

        // cancel: the order goes from the server and the device, and the screen closes
        detail = open(second.getString("ordertoken"));
        menu(detail, R.id.action_order_cancel);
        // Cancel confirms with a different toast from the step changes.
        confirm(context.getString(R.string.order_updated));
        assertTrue(detail.isFinishing());
        assertEquals(null, data.get(company.token, "orders", second.getString("ordertoken")));
        assertEquals(null, OrderStore.getInstance(context).getOrder(second.getString("ordertoken")));

        // a delivered order can't be moved on: the server refuses and nothing changes here
        detail = open(third.getString("ordertoken"));
        String placedOn = text(detail, R.id.placed_date_view);
        // The placed date starts with day and short month in US English, checked against the
        // year-old date.
        assertTrue(placedOn, placedOn.startsWith(new java.text.SimpleDateFormat("dd MMM", java.util.Locale.US)
                .format(lastYear.getTime())));
        // Taking jobs first makes the false at the end show that no refetch was queued for the
        // refused change.
        Jobs.take();
        menu(detail, R.id.action_order_reject);
        confirm(context.getString(R.string.order_update_failed));
        assertEquals("DELIVERED", OrderStore.getInstance(context).getOrder(third.getString("ordertoken")).getState());
        assertFalse(Orders.runQueued("GET_ORDERS"));
    }

    @Test
    public void aBillIsMadeFromAnOrderWithItsLinesAndCustomerThenOpenedFromIt() throws Exception {
        // One unit at 50.0 plus two at 80.0 give the bill total of 210.00. The order is stored as
        // PREPARED before fetching.
        JSONObject placed = Orders.place(company, "Ravi", "9123456780", null, "Soap", 1, 50.0, "Rice", 2, 80.0);
        placed.put("orderstate", "PREPARED");
        data.put(company.token, "orders", placed.getString("ordertoken"), placed);
        new OrdersFetcher(context).fetchOrders();
        OrderDetailActivity detail = open(placed.getString("ordertoken"));
        // With no bill linked, the bill item reads as generate. After linking, it reads as view.
        assertEquals(context.getString(R.string.generate_bill),
                menu.findItem(R.id.action_order_bill).getTitle().toString());

        menu(detail, R.id.action_order_bill);
        Intent request = shadowOf(detail).getNextStartedActivity();
        assertEquals(GenerateBillActivity.class.getName(), request.getComponent().getClassName());
        // The bill screen is started with type 1 and the order's customer as the recipient.
        assertEquals(1, request.getIntExtra("type", 0));
        CustomerInfo customer = (CustomerInfo) request.getSerializableExtra("recipient");
        assertEquals("Ravi", customer.getName());
        assertEquals("9123456780", customer.getPhone());
        GenerateBillActivity bill = Robolectric.buildActivity(GenerateBillActivity.class, request).setup().get();
        Orders.settle(() -> true);
        assertEquals("Total: 210.00", text(bill, R.id.agg_total_price));
        bill.findViewById(R.id.save_bill_button).performClick();
        Intent shown = shadowOf(bill).getNextStartedActivity();
        assertEquals(ViewBillActivity.class.getName(), shown.getComponent().getClassName());

        // the bill goes up, and the order is linked to it on the server
        assertTrue(Orders.runQueued("UPLOADTASK"));
        assertTrue(Orders.runQueued("SYNC_ORDERS"));
        String billToken = OrderStore.getInstance(context).getOrder(placed.getString("ordertoken")).getBillToken();
        Bill saved = BillDatabase.getInstance(context).getBill(billToken, false);
        assertNotNull(saved);
        // The bill opened after saving is the one stored under the order's bill token.
        assertEquals(shown.getStringExtra("_id"), saved.getId());
        assertEquals(billToken, data.get(company.token, "orders", placed.getString("ordertoken")).getString("billtoken"));

        assertEquals(context.getString(R.string.view_bill),
                menu.findItem(R.id.action_order_bill).getTitle().toString());
        menu(detail, R.id.action_order_bill);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewBillActivity.class.getName(), view.getComponent().getClassName());
        // With a bill linked, the same item opens that bill by its id instead of making a new one.
        assertEquals(saved.getId(), view.getStringExtra("_id"));
    }
}
