/*
 * Tests a product's stock screens, the product list and editor, and the inventory settings and
 * reports. @Config installs the Jobs shadow, so sync work queued by the screens is held instead of
 * run. Jobs.take drains that work, and runSync hands each held Intent to SyncDataService's
 * onHandleWork, which moves the data between the app's stores and the local backend. setUp signs
 * in, saves one product with token prod-1 and rate 12, and drains the job that save queued. Each
 * test adds stock, edits products or changes settings, runs the sync, then checks the screens and
 * the backend rows.
 */
package com.lorverex.billsapp.activities;

import static com.lorverex.billsapp.activities.SetPaymentMethodsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.OptionsDialogFragment;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import app.dialogs.DateRangeDialog;
import app.invoice.Bill;
import app.invoice.LineItem;
import app.storage.BillDatabase;
import app.storage.InventoryStore;
import app.storage.ProductImageStore;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

/** A product's stock: its figures, entries added and deleted, the sync and the bill an entry came from. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class StockActivitiesTest {
    private Context context;
    private Store.Company company;
    private Store data;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        // The product is code R1, rate 12, token prod-1; its other fields are left at these fixed
        // values.
        ProductRepository.getInstance(context).saveProducts(Collections.singletonList(new LineItem("R1", "Rice", 12.0,
                "kg", null, null, "prod-1", null, null, false, 5, null, null, true, null, 0, 1, 0)));
        // Drains work queued while seeding, so Jobs.actions().get(0) later sees only a test's own
        // job.
        Jobs.take();
    }

    private Intent forProduct(Class<?> screen) {
        // Every stock screen finds its product through the "item_token" extra.
        return new Intent(context, screen).putExtra("item_token", "prod-1");
    }

    /** Runs the sync work the screens queued, as the job scheduler would (the product and customer tests). */
    static void runSync() throws Exception {
        for (Intent work : Jobs.take()) {
            // onHandleWork is reached by reflection; setAccessible lifts its access check.
            Method handle = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            // A new service is created for each held work intent.
            handle.invoke(Robolectric.buildService(SyncDataService.class).create().get(), work);
        }
        // Delivers results the sync posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addStock(boolean in, String quantity, String price) throws Exception {
        AddStock add = Robolectric.buildActivity(AddStock.class, forProduct(AddStock.class)).setup().get();
        // Picks the stock-in or stock-out option before filling the quantity and price.
        add.findViewById(in ? R.id.stock_in : R.id.stock_out).performClick();
        ((EditText) add.findViewById(R.id.stock_quantity)).setText(quantity);
        ((EditText) add.findViewById(R.id.stock_price)).setText(price);
        add.findViewById(R.id.stock_save).performClick();
        assertTrue(add.isFinishing());
        // Saving must queue an inventory sync as the first job; the queue is then drained so the
        // next call checks only its own job.
        assertEquals("SYNC_INVENTORY", Jobs.actions().get(0));
        Jobs.take();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(StockHistory history) {
        RecyclerView list = history.findViewById(R.id.StockEntriesRecyclerView);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void tap(StockHistory history, int position) {
        list(history).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stockIsAddedSyncedAndFiguredPerProduct() throws Exception {
        StockEntryActivity figures = Robolectric.buildActivity(StockEntryActivity.class,
                forProduct(StockEntryActivity.class)).setup().get();
        assertEquals("Rice", figures.getTitle().toString());
        // No stock has been entered yet.
        assertEquals("0.00", text(figures, R.id.QuantityText));
        figures.findViewById(R.id.ButtonAdd).performClick();
        // The add button opens AddStock for the same product.
        Intent add = shadowOf(figures).getNextStartedActivity();
        assertEquals(AddStock.class.getName(), add.getComponent().getClassName());
        assertEquals("prod-1", add.getStringExtra("item_token"));

        AddStock empty = Robolectric.buildActivity(AddStock.class, forProduct(AddStock.class)).setup().get();
        empty.findViewById(R.id.stock_save).performClick();
        // Saving with no quantity marks the quantity field with an error and adds nothing.
        assertNotNull(((EditText) empty.findViewById(R.id.stock_quantity)).getError());

        addStock(true, "10", "5");
        addStock(false, "4", "8");
        // Lets the figures screen, still open, refresh from the two new entries.
        shadowOf(Looper.getMainLooper()).idle();
        String symbol = AppUtils.getCurrencySymbol(context);
        // 6 = 10 in minus 4 out.
        assertEquals("6.00", text(figures, R.id.QuantityText));
        // 50 = 10 bought at 5.
        assertEquals(symbol + "50.00", text(figures, R.id.TotalPurchaseText));
        // 32 = 4 sold at 8.
        assertEquals(symbol + "32.00", text(figures, R.id.TotalSaleText));
        // six in hand at the selling price of 12 and at the buying price of 5; 4 sold at 8 bought at 5
        assertEquals("72.00", text(figures, R.id.ProfitText));
        // 30 = 6 × 5.
        assertEquals("30.00", text(figures, R.id.CostText));
        // 12 = 4 × (8 - 5).
        assertEquals(symbol + "12.00", text(figures, R.id.ValueText));
        // Two stock entries were made; only some figures carry the currency symbol.
        assertEquals("2.00", text(figures, R.id.CountText));

        Jobs.take();
        // The action string must match the one the service handles.
        Intent sync = new Intent(context, SyncDataService.class).setAction("com.lorverex.billsapp.services.action.SYNC_INVENTORY");
        SyncDataService.startSync(context, sync);
        runSync();
        int sent = 0;
        for (JSONObject row : data.rows(company.token, "inventory")) {
            assertEquals("prod-1", row.getString("producttoken"));
            sent++;
        }
        // Both entries reached the server, each tied to prod-1.
        assertEquals(2, sent);
        // Once uploaded, no entries remain under status 0.
        assertTrue(InventoryStore.getInstance(context).getItems(0).isEmpty());
    }

    @Test
    public void historyEntriesAreDeletedOnTheServerAndABillsEntryOpensTheBill() throws Exception {
        addStock(true, "10", "5");
        // A local bill with token bill-1, so the server's entry below can be linked to it.
        BillDatabase.getInstance(context).addBill(new Bill("bill-1", "Sale", "2024-05-01 10:00:00", "24", null, null,
                "{}", null, "7", null, "S", null, null, null, null, null, null, null, true, null, null, null), false);
        // the server keeps the entry a bill made (no type, the bill's token as generator)
        data.put(company.token, "inventory", "inv-bill", new JSONObject().put("inventorytoken", "inv-bill")
                .put("producttoken", "prod-1").put("generatorid", "bill-1").put("quantity", -2.0)
                .put("price", "12").put("inventorydate", "2024-05-01 10:00:00").put("updatedate", Store.now()));

        StockHistory history = Robolectric.buildActivity(StockHistory.class, forProduct(StockHistory.class)).setup().get();
        // Before the refresh only the local entry is listed.
        assertEquals(1, list(history).getAdapter().getItemCount());
        shadowOf(history).clickMenuItem(R.id.action_refresh);
        waitFor(() -> list(history).getAdapter().getItemCount() == 2);
        // the refresh also sent the entry added here
        assertEquals("24.00", text(history, R.id.TotalSaleText));
        // The server now holds its bill entry plus the entry added here.
        assertEquals(2, data.rows(company.token, "inventory").size());

        // the bill's entry opens its bill
        tap(history, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent bill = shadowOf(history).getNextStartedActivity();
        assertEquals(ViewBillActivity.class.getName(), bill.getComponent().getClassName());
        // The extra "_id" is the local row id of bill-1, not its token.
        assertEquals(BillDatabase.getInstance(context).getBillIdByToken("bill-1"), bill.getStringExtra("_id"));

        // with the warning on, the entry added here is deleted after the question, then on the server
        SettingsStore.getInstance(context).putBoolean(context.getString(R.string.key_pref_warn_delete_stock), true);
        // Position 0 is the entry added here; its options dialog uses the tag "invoice".
        tap(history, 0);
        OptionsDialogFragment ask = (OptionsDialogFragment) history.getSupportFragmentManager().findFragmentByTag("invoice");
        ((androidx.appcompat.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // With the warning setting on, a second confirmation with the stock-delete message
        // follows.
        assertEquals(context.getString(R.string.stock_delete_message),
                shadowOf(delete).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The row leaves the list at once, while the server delete waits for the queued
        // DELETE_INVENTORY job.
        assertEquals(1, list(history).getAdapter().getItemCount());
        assertEquals("DELETE_INVENTORY", Jobs.actions().get(0));
        // The token is read from the status-2 items before the sync removes the entry.
        String added = InventoryStore.getInstance(context).getItems(2).get(0).getInventoryToken();
        SyncDataService.startSync(context, new Intent(context, SyncDataService.class)
                .setAction("com.lorverex.billsapp.services.action.DELETE_INVENTORY"));
        runSync();
        assertNull(data.get(company.token, "inventory", added));
        // After the sync the server row and the local status-2 entry are both gone.
        assertTrue(InventoryStore.getInstance(context).getItems(2).isEmpty());
    }

    @Test
    public void productsAreAddedForTheServerListedAndOpenTheirStock() throws Exception {
        // The controller is kept so the list can be paused and resumed later.
        ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class).setup();
        ItemListActivity products = screen.get();
        products.findViewById(R.id.item_list_add).performClick();
        assertEquals(AddProductActivity.class.getName(),
                shadowOf(products).getNextStartedActivity().getComponent().getClassName());

        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class).setup().get();
        add.findViewById(R.id.product_save).performClick();
        // Saving with no name sets an error on the name field.
        assertNotNull(((EditText) add.findViewById(R.id.product_name)).getError());
        ((EditText) add.findViewById(R.id.product_name)).setText("Dal");
        ((EditText) add.findViewById(R.id.product_rate)).setText("80");
        ((EditText) add.findViewById(R.id.product_purchase_price)).setText("60");
        add.findViewById(R.id.product_save).performClick();
        assertTrue(add.isFinishing());
        // Uploads the new product; its server row is then found by name.
        runSync();
        JSONObject sent = null;
        for (JSONObject row : data.rows(company.token, "products")) {
            if ("Dal".equals(row.optString("name"))) sent = row;
        }
        assertEquals(80, sent.getDouble("rate"), 0);
        // The purchase price is sent nested under p_price.rate.
        assertEquals(60, sent.getJSONObject("p_price").getDouble("rate"), 0);
        // A new product is sent with publish set to true.
        assertTrue(sent.getBoolean("publish"));

        // Cycling pause and resume makes the list show the new product.
        screen.pause().resume();
        RecyclerView list = products.findViewById(R.id.item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Rice and Dal are listed, with Dal at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View dal = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Dal", ((TextView) dal.findViewById(R.id.product_item_name)).getText().toString());
        dal.performClick();
        Intent stock = shadowOf(products).getNextStartedActivity();
        assertEquals(StockEntryActivity.class.getName(), stock.getComponent().getClassName());
        // Tapping a product opens its stock under the token the server received.
        assertEquals(sent.getString("itemtoken"), stock.getStringExtra("item_token"));
    }

    /** Long-presses the product at this place in the list and takes the choice (0 edit, 1 delete). */
    private static void choose(ItemListActivity products, int position, int choice) {
        RecyclerView list = products.findViewById(R.id.item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A long press opens an item list in an alert dialog; clickOnItem takes the choice by
        // index.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small PNG picture (one of the app's sample images). */
    private byte[] png() throws Exception {
        try (java.io.InputStream in = context.getAssets().open("sampleinvoices/sample_invoice_1.png")) {
            // For an asset stream available() gives the whole length here, and readFully throws if
            // fewer bytes arrive.
            byte[] bytes = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(bytes);
            return bytes;
        }
    }

    private AddProductActivity edit(ItemListActivity products) {
        // Choice 0 on the first row opens the editor, and the edit intent must carry prod-1.
        choose(products, 0, 0);
        Intent edit = shadowOf(products).getNextStartedActivity();
        assertEquals("prod-1", edit.getStringExtra("item_token"));
        return Robolectric.buildActivity(AddProductActivity.class, edit).setup().get();
    }

    @Test
    public void aProductIsEditedAndGivenAnImageOnTheServer() throws Exception {
        // The product already exists on the server, so the edit goes up as a change.
        data.put(company.token, "products", "prod-1", new JSONObject().put("itemtoken", "prod-1").put("name", "Rice"));
        AddProductActivity edit = edit(Robolectric.buildActivity(ItemListActivity.class).setup().get());
        assertEquals("Rice", ((EditText) edit.findViewById(R.id.product_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.product_rate)).setText("15");
        // The picture is written to the cache dir and offered through the app's FileProvider
        // authority as a content URI.
        File picked = new File(context.getCacheDir(), "rice.png");
        byte[] image = png();
        Files.write(picked.toPath(), image);
        edit.findViewById(R.id.product_image_pick).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the picker a content URI, as a real picker would return it.
        shadowOf(edit).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
                androidx.core.content.FileProvider.getUriForFile(context, "com.lorverex.billsapp.fileprovider", picked)));
        edit.findViewById(R.id.product_save).performClick();
        runSync();
        JSONObject sent = data.get(company.token, "products", "prod-1");
        assertEquals(15, sent.getDouble("rate"), 0);
        // The item code R1 kept from the local product is sent with the edit.
        assertEquals("R1", sent.getString("item_code"));
        // The image goes up Base64-encoded, keyed by product token and index 0.
        assertEquals(Base64.getEncoder().encodeToString(image),
                data.get(company.token, "productimages", "prod-1/0").getString("image"));
        // No image remains with status 1 after the upload.
        assertTrue(ProductImageStore.getInstance(context).getImagesByStatus(1).isEmpty());
    }

    @Test
    public void aProductEditedBeforeTheServerHasItGoesUpAsAnAdd() throws Exception {
        // Status 0 marks the product as not yet on the server.
        ProductRepository.getInstance(context).updateSyncStatus("prod-1", 0);
        AddProductActivity edit = edit(Robolectric.buildActivity(ItemListActivity.class).setup().get());
        ((EditText) edit.findViewById(R.id.product_rate)).setText("15");
        edit.findViewById(R.id.product_save).performClick();
        runSync();
        // The server has the product with the new rate although it never held it before.
        assertEquals(15, data.get(company.token, "products", "prod-1").getDouble("rate"), 0);
    }

    @Test
    public void aProductsImageIsRemovedAndTheProductDeletedOnTheServer() throws Exception {
        data.put(company.token, "products", "prod-1", new JSONObject().put("itemtoken", "prod-1").put("name", "Rice"));
        data.put(company.token, "productimages", "prod-1/0", new JSONObject().put("producttoken", "prod-1"));
        // A local image record and its file under productImages match the server's image row.
        ProductImageStore.getInstance(context).saveImage("prod-1", 0, "1", 0);
        File kept = new File(context.getFilesDir(), "productImages/prod-1_0");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), png());
        ItemListActivity products = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        AddProductActivity edit = edit(products);
        edit.findViewById(R.id.product_image_remove).performClick();
        edit.findViewById(R.id.product_save).performClick();
        runSync();
        assertNull(data.get(company.token, "productimages", "prod-1/0"));
        // Removing the image deletes the server row and the local file.
        assertFalse(kept.exists());

        // Choice 1 deletes the product.
        choose(products, 0, 1);
        assertEquals(0, ((RecyclerView) products.findViewById(R.id.item_list)).getAdapter().getItemCount());
        runSync();
        assertNull(data.get(company.token, "products", "prod-1"));
    }

    /** Picks no dates in the report dialog the screen opened and goes on: the report screen it starts. */
    private static Intent report(androidx.fragment.app.FragmentActivity screen, int mode) {
        shadowOf(Looper.getMainLooper()).idle();
        DateRangeDialog dialog = (DateRangeDialog) screen.getSupportFragmentManager().findFragmentByTag("report");
        // Mode 17 is the summary report and 18 the detail report.
        assertEquals(mode, dialog.getArguments().getInt("mode"));
        ((android.widget.RadioButton) dialog.getView().findViewById(R.id.reportNoDatesLayoutRadioButton)).setChecked(true);
        dialog.getView().findViewById(R.id.reportOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String firstRow(Intent report) {
        android.app.Activity screen = Robolectric.buildActivity(ViewInventoryReportActivity.class, report).setup().get();
        // The first row's text is read through the adapter, so no layout is needed.
        return ((android.widget.ListView) screen.findViewById(R.id.inventory_report_list)).getAdapter().getItem(0).toString();
    }

    @Test
    public void inventoryIsSwitchedOnAndItsSummaryAndDetailReportsOpen() throws Exception {
        addStock(true, "10", "5");
        addStock(false, "4", "8");
        InventoryPreferences screen = Robolectric.buildActivity(InventoryPreferences.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference all = settings.findPreference(context.getString(R.string.pref_key_inventory_all));
        CheckBoxPreference items = settings.findPreference(context.getString(R.string.pref_key_item_inventory));
        // Inventory is off by default, and the item switch and the summary report stay disabled
        // until it is on.
        assertFalse(all.isChecked());
        assertFalse(items.isEnabled());
        assertFalse(settings.findPreference("summary_report").isEnabled());
        // The "all" switch must be on before the item switch can be clicked.
        all.performClick();
        items.performClick();
        SettingsStore store = SettingsStore.getInstance(context);
        assertTrue(store.getBoolean(context.getString(R.string.pref_key_inventory_all), false));
        assertTrue(store.getBoolean(context.getString(R.string.pref_key_item_inventory), false));
        assertTrue(settings.findPreference("detail_report").isEnabled());

        settings.findPreference("summary_report").performClick();
        Intent reports = report(screen, 17);
        assertEquals(ReportsActivity.class.getName(), reports.getComponent().getClassName());
        ReportsActivity pick = Robolectric.buildActivity(ReportsActivity.class, reports).setup().get();
        // The summary row for Rice reads 10 in, 4 out and 6 in hand.
        assertEquals(context.getString(R.string.inventory_summary_row, "Rice", 10.0, 4.0, 6.0),
                firstRow(shadowOf(pick).getNextStartedActivity()));

        settings.findPreference("detail_report").performClick();
        Intent detail = report(screen, 18);
        // The detail report passes report type 2.
        assertEquals(2, detail.getIntExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 0));
        assertTrue(firstRow(detail).contains("Rice"));

        InventoryPreferences again = Robolectric.buildActivity(InventoryPreferences.class).setup().get();
        PreferenceFragmentCompat reopened = (PreferenceFragmentCompat) again.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Opening the screen again shows the item switch still checked.
        assertTrue(((CheckBoxPreference) reopened.findPreference(context.getString(R.string.pref_key_item_inventory)))
                .isChecked());
    }
}
