/*
 * Tests the inventory report screen over a period given in the intent extras. setUp stores two
 * products and four stock entries, one of which is dated after the period. rows() opens the
 * activity with a report type and reads each list item back as text. Type 1 gives one line per
 * product with stock in, stock out and the net change. Type 2 gives one line per entry with a
 * formatted date, the product name, the signed quantity and the description.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ViewInventoryReportActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        // Products are keyed by itemtoken, and the report turns each entry's product token into
        // one of these names.
        ProductRepository.getInstance(context).saveProducts(Arrays.asList(
                new LineItem(new JSONObject().put("itemtoken", "p-tea").put("name", "Tea").put("rate", 100)),
                new LineItem(new JSONObject().put("itemtoken", "p-soap").put("name", "Soap").put("rate", 50))));
        InventoryStore stock = InventoryStore.getInstance(context);
        stock.saveItem(entry("i1", "p-tea", 10, "Purchase", "2026-03-02 10:00:00"));
        stock.saveItem(entry("i2", "p-tea", -3, "Sale", "2026-03-05 10:00:00"));
        stock.saveItem(entry("i3", "p-soap", 5, "Purchase", "2026-03-06 10:00:00"));
        // This entry is dated after the report's end date, so the Tea totals below leave out its 1
        // unit.
        stock.saveItem(entry("i4", "p-tea", 1, "Purchase", "2026-04-02 10:00:00"));
    }

    private static InventoryItem entry(String token, String product, double quantity, String description, String date) {
        // Each entry gets its own token and a second id built from it. The same date string is
        // passed in both date positions, and the other arguments are fixed.
        return new InventoryItem(product, "gen-" + token, "1", quantity, "0", description, date, date, null, null, token);
    }

    private List<String> rows(int type) {
        Intent intent = new Intent(context, ViewInventoryReportActivity.class)
                .putExtra(ViewInventoryReportActivity.EXTRA_START_DATE, "2026-03-01 00:00:00")
                .putExtra(ViewInventoryReportActivity.EXTRA_END_DATE, "2026-03-31 23:59:59")
                .putExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, type);
        ViewInventoryReportActivity activity = Robolectric.buildActivity(ViewInventoryReportActivity.class, intent)
                .setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.inventory_report_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each adapter item into the text shown, whatever type the
            // adapter holds.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    @Test
    public void stockOfThePeriodSummedPerProductAndEntryByEntry() {
        // Tea has +10 and -3 within the period, giving in 10.00, out 3.00 and change 7.00. Soap
        // has only +5. Outgoing stock is shown as a positive amount and every figure has two
        // decimals.
        assertEquals(Arrays.asList("Tea: in 10.00, out 3.00, change 7.00", "Soap: in 5.00, out 0.00, change 5.00"), rows(1));
        // Entry rows keep the sign of the quantity, and the entry dated after the end date is
        // missing.
        assertEquals(Arrays.asList("02 Mar 2026 · Tea · 10.00 · Purchase", "05 Mar 2026 · Tea · -3.00 · Sale",
                "06 Mar 2026 · Soap · 5.00 · Purchase"), rows(2));
    }
}
