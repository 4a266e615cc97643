/*
 * Checks the remote inventory and order requests, reading both the app's SQLite rows and the test
 * backend's stored data after each call. setUp resets singletons, signs in, and opens the app
 * database. The company token returned by sign-in keys every lookup in the backend data. The
 * column helper reads single values back from the local tables. Each test runs its steps in
 * sequence, and each step relies on the state the one before it left in both stores.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.invoice.InventoryItem;
import app.storage.DatabaseHelper;
import app.util.AppUtils;
import stubs.backend.OrderEndpoints;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class InventoryOrdersTest {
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
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Returns the chosen column of the first row matching the where clause, with arg bound to its
     * single placeholder, or null when no row matches; the cursor is closed before returning.
     */
    private String column(String table, String column, String where, String arg) {
        Cursor cursor = db.query(table, new String[]{column}, where, new String[]{arg}, null, null, null);
        String value = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void stockEntryIsUploadedWithItsTokenKeptThenDeleted() throws Exception {
        // Seeds the local inventory_info row for generator g-1, the row whose inventory_token the
        // later column check reads back after the upload.
        ContentValues row = new ContentValues();
        row.put("generator_id", "g-1");
        row.put("product_token", "p-1");
        db.insert("inventory_info", null, row);
        InventoryItem item = new InventoryItem("p-1", "g-1", "1", 12, "30", "Opening stock", "2024-05-01",
                "2024-05-01 10:00:00", null, null, null);

        // A successful upload returns true and sets the inventory token on the item itself, which
        // is read back from it next.
        assertTrue(new AddInventoryRequest(context).addInventory(item));
        String token = item.getInventoryToken();
        // The quantity is passed as the int 12 and comes back from the backend's JSON as 12.0.
        assertEquals(12.0, data.get(company.token, "inventory", token).getDouble("quantity"), 0);
        assertEquals(token, column("inventory_info", "inventory_token", "generator_id = ?", "g-1"));

        assertTrue(new InventoryDeleter(context).deleteInventory(token));
        assertNull(data.get(company.token, "inventory", token));
        // Deleting a token that is already gone returns false instead of succeeding twice.
        assertFalse(new InventoryDeleter(context).deleteInventory(token));

        // a refused session (an answer of the status alone) clears it here too
        data.signOut(company.token);
        assertFalse(new AddInventoryRequest(context).addInventory(item));
        // After the refused upload, the locally kept session token reads back as null.
        assertNull(AppUtils.getToken(context));
    }

    @Test
    public void ordersAreFetchedAgainAfterASyncAndMovedOnLinkedAndDeleted() throws Exception {
        JSONObject customer = new JSONObject().put("name", "Ravi");
        JSONObject detail = new JSONObject().put("items", 2);
        // placeOrder writes an order straight into the backend data; the ordertoken field of its
        // reply names that order.
        String first = OrderEndpoints.placeOrder(data, company.token, customer, detail).getString("ordertoken");
        OrdersFetcher fetcher = new OrdersFetcher(context);
        // The first fetch stores the new order locally with order_state OPEN.
        assertTrue(fetcher.fetchOrders());
        assertEquals("OPEN", column("order_info", "order_state", "token = ?", first));
        // the second run asks for the orders changed since the first
        String second = OrderEndpoints.placeOrder(data, company.token, customer, detail).getString("ordertoken");
        assertTrue(fetcher.fetchOrders());
        // The second order is stored locally with order number 2, read back as text from the
        // column.
        assertEquals("2", column("order_info", "order_number", "token = ?", second));

        // Single-element arrays let the callback lambdas record their result; the values are
        // asserted right after Backend.finish returns.
        final Boolean[] set = new Boolean[1];
        Backend.finish(new SetOrderStatusTask(context, false, false, result -> set[0] = result)
                .execute(first, "ACCEPTED"));
        assertEquals(Boolean.TRUE, set[0]);
        // The status change is checked in both places: the local order_state column and the
        // backend order's orderstate field.
        assertEquals("ACCEPTED", column("order_info", "order_state", "token = ?", first));
        assertEquals("ACCEPTED", data.get(company.token, "orders", first).getString("orderstate"));

        // Bill b-1 is put into the backend data before the order is linked to it.
        data.put(company.token, "bills", "b-1", new JSONObject().put("billtoken", "b-1"));
        assertTrue(new LinkToInvoiceRequest(context).linkToInvoice(first, "b-1"));
        // Fetching the single order brings the linked invoice token into the local row.
        assertTrue(new OrdersFetcher(context).fetchOrder(first));
        assertEquals("b-1", column("order_info", "invoice_token", "token = ?", first));

        final Boolean[] deleted = new Boolean[1];
        Backend.finish(new OrderDeleter(context, result -> deleted[0] = result).execute(first));
        assertEquals(Boolean.TRUE, deleted[0]);
        // After the delete, neither the local row nor the backend record exists.
        assertNull(column("order_info", "token", "token = ?", first));
        assertNull(data.get(company.token, "orders", first));
    }
}
