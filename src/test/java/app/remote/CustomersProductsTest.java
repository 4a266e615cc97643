/*
 * Runs the customer and product requests and the product image delete against the fake backend for
 * a signed-in company. Each request takes a JSONObject that holds a named array of rows, built by
 * the list helper. Every test then checks the server collection directly, to see rows added,
 * published or removed.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.invoice.ProductImage;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class CustomersProductsTest {
    private Context context;
    private Store.Company company;
    private Store data;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
    }

    /**
     * Wraps the rows in a single array under the given key, for example {"customers":[...]}, in
     * the order they are passed.
     */
    private static JSONObject list(String name, JSONObject... rows) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(row);
        }
        return new JSONObject().put(name, array);
    }

    @Test
    public void customersAreAddedThenDeleted() throws Exception {
        JSONObject asha = new JSONObject().put("customertoken", "c-1").put("name", "Asha");
        JSONObject ravi = new JSONObject().put("customertoken", "c-2").put("name", "Ravi");
        assertTrue(new AddCustomersRequest(context).addCustomers(list("customers", asha, ravi)));
        assertEquals("Asha", data.get(company.token, "customers", "c-1").getString("name"));
        // Both customers were added, so the collection holds two rows.
        assertEquals(2, data.rows(company.token, "customers").size());

        assertTrue(new DeleteCustomersRequest(context).deleteCustomers(list("customers", asha)));
        assertNull(data.get(company.token, "customers", "c-1"));
        // Deleting one customer leaves only the other on the server.
        assertEquals(1, data.rows(company.token, "customers").size());
    }

    @Test
    public void productsAreAddedPublishedAndDeleted() throws Exception {
        JSONObject soap = new JSONObject().put("producttoken", "p-1").put("name", "Soap").put("rate", "30");
        assertTrue(new AddProductsRequest(context).addProducts(list("products", soap)));
        // An added product starts unpublished on the server.
        assertFalse(data.get(company.token, "products", "p-1").getBoolean("publish"));

        final Boolean[] published = new Boolean[1];
        // A row with "unpublish" set to "0" asks for the product to be published.
        JSONObject publish = list("products", new JSONObject().put("producttoken", "p-1").put("unpublish", "0"));
        Backend.finish(new PublishProductsTask(context, (success, products) -> published[0] = success, publish).execute());
        assertEquals(Boolean.TRUE, published[0]);
        assertTrue(data.get(company.token, "products", "p-1").getBoolean("publish"));

        assertTrue(new ProductDeleter(context).deleteProducts(list("products", soap)));
        assertNull(data.get(company.token, "products", "p-1"));
    }

    @Test
    public void productImageIsDeletedAndAnUnknownOneCountsAsDeleted() throws Exception {
        // The server keys an image by product token and index, so "p-1/2" matches
        // ProductImage("p-1", 2).
        data.put(company.token, "productimages", "p-1/2", new JSONObject().put("producttoken", "p-1"));
        ProductImageDeleter deleter = new ProductImageDeleter(context);
        assertTrue(deleter.deleteProductImage(new ProductImage("p-1", 2)));
        assertNull(data.get(company.token, "productimages", "p-1/2"));
        // the server answers 1006 for an image it doesn't have: the caller takes it as deleted
        assertTrue(deleter.deleteProductImage(new ProductImage("p-1", 2)));
    }
}
