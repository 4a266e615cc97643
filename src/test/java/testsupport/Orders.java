package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import app.dialogs.OrdersFragment;
import stubs.backend.OrderEndpoints;
import stubs.backend.Store;

/** Orders for the tests: shoppers' orders placed on the stand-in, the orders tab in a plain activity, queued syncs run. */
public final class Orders {
    private Orders() {
    }

    /** An OPEN order on the stand-in, as a shopper places it: lines of (name, quantity, price). */
    public static JSONObject place(Store.Company company, String customer, String mobile, String note, Object... lines)
            throws Exception {
        JSONArray items = new JSONArray();
        double total = 0;
        for (int i = 0; i < lines.length; i += 3) {
            items.put(new JSONObject().put("name", lines[i]).put("quantity", lines[i + 1]).put("price", lines[i + 2]));
            total += ((Number) lines[i + 1]).doubleValue() * ((Number) lines[i + 2]).doubleValue();
        }
        return OrderEndpoints.placeOrder(Backend.server().data(), company.token,
                new JSONObject().put("name", customer).put("mobile", mobile).put("email", customer.toLowerCase() + "@example.com")
                        .put("address", "12 Market Road"),
                new JSONObject().put("items", items).put("subtotal", total).put("total", total).put("currency", "INR")
                        .put("paid", false).put("seller", "Corner Shop").put("note", note));
    }

    /** The orders tab in a plain activity (HomeActivity's place for it). */
    public static OrdersFragment show(AppCompatActivity host) throws Exception {
        OrdersFragment fragment = OrdersFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle(() -> !fragment.getView().<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>findViewById(
                R.id.pull_to_refresh).isRefreshing());
        return fragment;
    }

    /** Runs the main looper until the condition holds (the tab loads on a worker thread). */
    public static void settle(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Runs the queued sync work of this action, as the job scheduler would; false when none was queued. */
    public static boolean runQueued(String action) throws Exception {
        Method work = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        boolean ran = false;
        for (Intent queued : Jobs.take()) {
            if (("com.lorverex.billsapp.services.action." + action).equals(queued.getAction())) {
                work.invoke(Robolectric.buildService(SyncDataService.class).create().get(), queued);
                ran = true;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** The rows shown, each bound as the list binds it. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(OrdersFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.orders_list_rv);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }
}
