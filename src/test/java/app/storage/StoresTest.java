/*
 * Checks three local stores, each reached through getInstance after Singletons.reset. The tax
 * store is exercised through add, select, save by id, remove, import and duplicate removal. It
 * also keeps a JSON copy of its taxes in SettingsStore under pref_useTaxInfo. The sync-error store
 * keeps one record per API name and token. The SMS purchase store upserts by order id and lists
 * only purchases still active.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.invoice.BillItem;
import app.invoice.FailureRecord;
import app.invoice.Tax;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private Context context;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void taxStoreSavesLoadsMarksDefaultAndMirrorsIntoSettings() throws Exception {
        TaxStore store = TaxStore.getInstance(context);
        // Taxes are added with a null id; the stored id is read back later through getId.
        store.add(new Tax(null, "VAT", "5", false, 0, null));
        store.add(new Tax(null, "Service", "2.5", true, 1, null));
        ArrayList<Tax> all = store.getAll();
        assertEquals(2, all.size());
        // VAT, the first tax added, comes first in getAll and is not selected yet.
        Tax vat = all.get(0);
        assertEquals("VAT", vat.getName());
        assertEquals("5", vat.getPercentage());
        assertFalse(vat.isSelected());

        store.setSelected(vat.getId(), true);
        assertTrue(((Tax) store.getAll().get(0)).isSelected());

        // saving with an id renames nothing: the row of that name is updated in place
        store.save(new Tax(vat.getId(), "VAT", "7", true, 0, null), true);
        // The percentage changes from 5 to 7 and the row count stays at 2, so no new row was
        // added.
        assertEquals("7", ((Tax) store.getAll().get(0)).getPercentage());
        assertEquals(2, store.getAll().size());

        // The settings copy is read while both taxes exist, so it holds two entries.
        String mirror = SettingsStore.getInstance(context).getString(context.getString(R.string.pref_useTaxInfo), null);
        assertEquals(2, new JSONArray(mirror).length());

        assertTrue(store.removeById(vat.getId()));
        // A second removal of the same id finds nothing and returns false.
        assertFalse(store.removeById(vat.getId()));
        assertEquals(1, store.getAll().size());

        // the settings copy brought back replaces the table
        store.importFromJson(mirror);
        // The import restores both taxes from the copy taken before the removal.
        assertEquals(2, store.getAll().size());
        // Adding a second VAT at 7 makes three rows; removeDuplicates brings the count back to
        // two.
        store.add(new Tax(null, "VAT", "7", true, 0, null));
        store.removeDuplicates();
        assertEquals(2, store.getAll().size());
    }

    @Test
    public void syncErrorStoreKeepsOneRecordPerApiAndToken() {
        SyncErrorStore store = SyncErrorStore.getInstance(context);
        // Records are built from an API name, an args string (null here), a token, an error code
        // and one more value.
        store.save(new FailureRecord("generatebill6", null, "b1", "1012", "100"));
        store.save(new FailureRecord("generatebill6", "{}", "b2", "1013", "101"));
        // Saving api generatebill6 with token b1 again replaces the first record, so the count
        // stays 2 and the new code and args are found.
        assertTrue(store.save(new FailureRecord("generatebill6", "{\"a\":1}", "b1", "1014", "102")));
        assertEquals(2, store.countByApi("generatebill6"));
        FailureRecord found = store.find("generatebill6", "b1");
        assertEquals("1014", found.getErrorCode());
        assertEquals("{\"a\":1}", found.getArgs());
        // The same token under another API name finds nothing.
        assertNull(store.find("updatebill4", "b1"));
        // delete2 returns true when it removes the record and false when none is left.
        assertTrue(store.delete2("generatebill6", "b1"));
        assertFalse(store.delete2("generatebill6", "b1"));
        assertEquals(1, store.countByApi("generatebill6"));
    }

    @Test
    public void smsPurchaseStoreListsActivePacksAndUpsertsByOrder() {
        SmsPurchaseStore store = SmsPurchaseStore.getInstance(context);
        // Times are in seconds, matching the now-relative times and expiries given to each
        // purchase.
        long now = System.currentTimeMillis() / 1000;
        // Only o1 is active: its expiry is ahead and its sixth value (10) is below its fifth
        // (100). o2 reaches 500 of 500, and o3 expired one second ago.
        store.save(new BillItem("o1", "google", "sms_100", now - 50, 100, 10, now + 3600, "{}", 1));
        store.save(new BillItem("o2", "razorpay", "sms_500", now - 100, 500, 500, now + 3600, "{}", 1));
        store.save(new BillItem("o3", "google", "sms_100", now - 200, 100, 0, now - 1, "{}", 1));
        assertEquals(1, store.getActivePurchases().size());
        ArrayList<BillItem> all = store.getAllPurchases();
        // o3, the purchase with the earliest time (now - 200), comes first in the full list.
        assertEquals("o3", all.get(0).getOrderId());
        // Both o1 and o3 have sms_100, and the lookup returns o3.
        assertEquals("o3", store.findByProductId("sms_100").getOrderId());

        // Saving o1 again with its sixth value at 100 updates it in place: the count stays 3 and
        // no purchase remains active.
        store.save(new BillItem("o1", "google", "sms_100", now - 50, 100, 100, now + 3600, "{}", 1));
        assertEquals(3, store.getAllPurchases().size());
        assertEquals(0, store.getActivePurchases().size());
        store.clearAll();
        // After clearAll, the product lookup returns null.
        assertNull(store.findByProductId("sms_100"));
    }
}
