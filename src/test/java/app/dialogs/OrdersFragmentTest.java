/*
 * Tests the orders list fragment against orders placed on the signed-in company in the testsupport
 * backend. Pull-to-refresh queues a GET_ORDERS job through the Jobs shadow. Running that job fills
 * the list with status tabs headed "Name(count)", rows newest first, and a search filter. Other
 * tests load orders with OrdersFetcher into OrderStore. They check that store changes reach the
 * list while a filter hides the changed rows and after the fragment's view is rebuilt. They also
 * check that a reload while a status tab is chosen returns the list to all orders. List checks are
 * handed to Orders.settle as conditions because the list updates after the fetch or store change
 * that caused it.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.remote.OrdersFetcher;
import app.storage.OrderStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Orders;
import testsupport.Singletons;

/**
 * Jobs is installed as a shadow, so a job the refresh queues runs only when Orders.runQueued is
 * called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class OrdersFragmentTest {
    private Context context;
    private Store.Company company;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        Jobs.take();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The buyers of the rows shown, top first. */
    private static List<String> buyers(OrdersFragment fragment) {
        List<String> buyers = new ArrayList<>();
        for (View row : Orders.rows(fragment)) {
            buyers.add(((TextView) row.findViewById(R.id.order_buyer)).getText().toString());
        }
        return buyers;
    }

    private static String text(OrdersFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void pullToRefreshListsTheStandInsOrdersUnderStatusTabsWithCountsAndSearch() throws Exception {
        // Arguments are buyer, phone and note, then one product, quantity and price per order
        // line. Asha's 2 × 100.0 shows as "200.00"; Ravi has two lines.
        JSONObject asha = Orders.place(company, "Asha", "9876543210", "Leave at the door", "Tea", 2, 100.0);
        JSONObject ravi = Orders.place(company, "Ravi", "9123456780", "Please open the gate", "Soap", 1, 50.0,
                "Rice", 2, 80.0);
        // Ravi becomes ACCEPTED and is placed 60 later than Asha, so he sorts first. He is written
        // back into the server data so the next fetch sees the change.
        ravi.put("orderstate", "ACCEPTED").put("orderplaceddate", asha.getLong("orderplaceddate") + 60);
        Backend.server().data().put(company.token, "orders", ravi.getString("ordertoken"), ravi);
        OrdersFragment fragment = Orders.show(host);
        // Nothing has been fetched yet, so the empty view shows.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.emptyViewLayout).getVisibility());

        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        // The refresh must have queued a GET_ORDERS job; running it performs the fetch.
        assertTrue(Orders.runQueued("GET_ORDERS"));
        Orders.settle(() -> text(fragment, R.id.tabAccepted).equals("Accepted(1)"));

        // Once the data is shown, the refresh spinner must have stopped and the empty view must be
        // gone.
        assertFalse(fragment.getView().<SwipeRefreshLayout>findViewById(R.id.pull_to_refresh).isRefreshing());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.emptyViewLayout).getVisibility());
        assertEquals("All(2)", text(fragment, R.id.tabAll));
        assertEquals("Open(1)", text(fragment, R.id.tabOpen));
        assertEquals("Delivered(0)", text(fragment, R.id.tabDelivered));
        // newest first; a row of several lines shows the first and how many more
        assertEquals(Arrays.asList("From Ravi", "From Asha"), buyers(fragment));
        View ashaRow = Orders.rows(fragment).get(1);
        assertEquals("Tea", ((TextView) ashaRow.findViewById(R.id.order_product_name)).getText().toString());
        assertEquals("200.00", ((TextView) ashaRow.findViewById(R.id.order_amount)).getText().toString().trim());
        // A row with several lines shows the first product, "&", and how many other lines there
        // are: Soap plus Rice gives "1 more".
        assertEquals("Soap\n&\n1 more",
                ((TextView) Orders.rows(fragment).get(0).findViewById(R.id.order_amount)).getText().toString());

        // the Open tab lists the OPEN orders, not an order whose note says "open"
        fragment.getView().findViewById(R.id.tabOpen).performClick();
        // Ravi's note contains "open" but his state is ACCEPTED, so the Open tab lists only Asha.
        assertEquals(Arrays.asList("From Asha"), buyers(fragment));
        fragment.getView().findViewById(R.id.tabAccepted).performClick();
        assertEquals(Arrays.asList("From Ravi"), buyers(fragment));
        fragment.getView().findViewById(R.id.tabAll).performClick();
        // The search matches order lines too: "rice" finds Ravi through his second product while
        // the All tab is chosen.
        fragment.setFilter("rice");
        assertEquals(Arrays.asList("From Ravi"), buyers(fragment));
    }

    @Test
    public void storeChangesReachTheListThroughAFilterAndAfterItsViewIsMadeAgain() throws Exception {
        // These orders reach OrderStore through OrdersFetcher before the fragment is shown, not
        // through a refresh.
        Orders.place(company, "Asha", "9876543210", null, "Tea", 1, 100.0);
        JSONObject ravi = Orders.place(company, "Ravi", "9123456780", null, "Soap", 1, 50.0);
        JSONObject meena = Orders.place(company, "Meena", "9000000000", null, "Rice", 1, 80.0);
        new OrdersFetcher(context).fetchOrders();
        OrdersFragment fragment = Orders.show(host);
        OrderStore store = OrderStore.getInstance(context);

        // the search shows Asha only; the orders it hides still change and go
        fragment.setFilter("asha");
        // Meena is hidden by the "asha" filter, but her status change and deletion must still
        // reach the list's full data.
        store.updateStatus(meena.getString("ordertoken"), "ACCEPTED");
        // Lets the status change be handled before the deletions follow.
        Orders.settle(() -> true);
        store.delete(meena.getString("ordertoken"));
        store.delete(ravi.getString("ordertoken"));
        Orders.settle(() -> buyers(fragment).equals(Arrays.asList("From Asha")));
        // Clearing the filter shows only Asha, which proves both deletions reached the unfiltered
        // list and not only the visible rows.
        fragment.setFilter("");
        assertEquals(Arrays.asList("From Asha"), buyers(fragment));

        // the tab's view is made again (as the home pager does when it leaves the tab and comes back)
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        Orders.settle(() -> buyers(fragment).equals(Arrays.asList("From Asha")));
        Orders.place(company, "Vijay", "9111111111", null, "Milk", 1, 30.0);
        new OrdersFetcher(context).fetchOrders();
        Orders.settle(() -> buyers(fragment).contains("From Vijay"));
    }

    @Test
    public void aReloadWhileAStatusTabIsChosenListsAllOrdersAndNoLongerHighlightsThatTab() throws Exception {
        Orders.place(company, "Asha", "9876543210", null, "Tea", 1, 100.0);
        JSONObject ravi = Orders.place(company, "Ravi", "9123456780", null, "Soap", 1, 50.0);
        ravi.put("orderstate", "ACCEPTED");
        Backend.server().data().put(company.token, "orders", ravi.getString("ordertoken"), ravi);
        new OrdersFetcher(context).fetchOrders();
        OrdersFragment fragment = Orders.show(host);
        // The tab view is kept so its highlight can be checked after the reload.
        TextView acceptedTab = fragment.getView().findViewById(R.id.tabAccepted);
        acceptedTab.performClick();
        assertEquals(Arrays.asList("From Ravi"), buyers(fragment));

        Orders.place(company, "Vijay", "9111111111", null, "Milk", 1, 30.0);
        new OrdersFetcher(context).fetchOrders();
        // A fetch while Accepted is chosen must bring back all three orders and stop the refresh
        // spinner.
        Orders.settle(() -> buyers(fragment).size() == 3
                && !fragment.getView().<SwipeRefreshLayout>findViewById(R.id.pull_to_refresh).isRefreshing());
        // A null colour filter on the tab's top drawable means the tab is no longer highlighted.
        assertNull(acceptedTab.getCompoundDrawables()[1].getColorFilter());
    }
}
