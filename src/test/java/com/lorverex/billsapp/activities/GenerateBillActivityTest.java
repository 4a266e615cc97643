/*
 * Drives the bill screen end to end under Robolectric with a stub backend. Lines come from the
 * product picker, a typed code and a camera frame. Taxes, discount, charges, round-up, remarks,
 * dates and payments are set on the extras page before the bill is saved. setUp signs in, keeps
 * the server's data store and saves three products, whose rates, costs and tax are the starting
 * point of every worked total. Saved bills are checked in BillDatabase, and upload runs the sync
 * service's work through reflection so the server rows can be read back. Several tests recreate
 * the activity while a dialog is open and check that the dialog and its answer survive.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.BillExtrasFragment;
import com.lorverex.billsapp.fragments.BillItemsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.ItemEditDialog;
import app.invoice.BillLineItem;
import app.invoice.LineItem;
import com.lorverex.billsapp.barcode.BarcodeScanTest;
import com.lorverex.billsapp.barcode.CameraSource;
import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.Payment;
import app.remote.SubscriptionSyncTask;
import app.storage.CustomerRepository;
import app.util.AppUtils;
import com.lorverex.billsapp.services.SyncDataService;
import stubs.backend.Responses;
import app.invoice.Tax;
import app.storage.BillDatabase;
import app.storage.ProductRepository;
import app.storage.TaxStore;
import app.storage.SettingsStore;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Jobs;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class GenerateBillActivityTest {
    private Context context;
    /**
     * The signed-in company. Its token selects this account's rows in the stub server's data.
     */
    private Store.Company company;
    /**
     * The stub server's store, read to check what each upload sent.
     */
    private Store data;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        data = Backend.server().data();
        // Takes the jobs queued during sign-in before the test itself queues anything.
        Jobs.take();
        // Camera permission is granted up front, so the camera test can start a preview without a
        // permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Tea sells at 100, costs 60, carries 5% GST and has a barcode. Soap sells at 50 and costs
        // 30. Rice sells at 200 and costs 150. Every total asserted below is built from these
        // values.
        ProductRepository.getInstance(context).saveProducts(Arrays.asList(
                product("p-tea", "Tea", "T1", "8901234567890", 100, 60,
                        new JSONArray().put(new JSONObject().put("name", "GST").put("percent", "5").put("type", 0))),
                product("p-soap", "Soap", "S2", null, 50, 30, null),
                product("p-rice", "Rice", "R3", null, 200, 150, null)));
    }

    /**
     * Builds a product in the JSON shape LineItem reads: the selling rate under rate, the cost
     * under p_price.rate and the taxes under tax, which may be null.
     */
    private static LineItem product(String token, String name, String code, String barcode, double rate, double cost,
                                    JSONArray tax) throws Exception {
        return new LineItem(new JSONObject().put("itemtoken", token).put("name", name).put("item_code", code)
                .put("barcode", barcode).put("rate", rate).put("tax", tax)
                .put("p_price", new JSONObject().put("rate", cost)));
    }

    /**
     * The type extra chooses the kind of bill. The tests below open type 1 as invoices, 2 as the
     * estimate and 3 as the purchase.
     */
    private GenerateBillActivity open(int type) {
        Intent intent = new Intent(context, GenerateBillActivity.class).putExtra("type", type)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GenerateBillActivity activity = Robolectric.buildActivity(GenerateBillActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given class in the activity's fragment manager, or null if
     * there is none. Pager pages only show up after the pager has created them.
     */
    private static <T extends Fragment> T page(GenerateBillActivity activity, Class<T> kind) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return kind.cast(fragment);
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines' RecyclerView laid out, so its rows exist. */
    private static RecyclerView lines(GenerateBillActivity activity) {
        RecyclerView list = activity.findViewById(R.id.order_items);
        // The height is left unspecified so the list measures to fit all its rows. With a fixed
        // height, rows beyond it would have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void invoiceLinesComeFromTheProductListATypedCodeAndTheCamera() throws Exception {
        GenerateBillActivity activity = open(1);

        // the product list: Tea added, then its line edited (3 at 90, with notes)
        activity.findViewById(R.id.fragment_additembutton).performClick();
        // The add-item button starts AddItemActivity. The test builds that activity from the same
        // intent and later hands its result back with receiveResult, as the system would.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddItemActivity.class.getName(), request.getComponent().getClassName());
        AddItemActivity addItem = Robolectric.buildActivity(AddItemActivity.class, request).setup().get();
        ListView products = addItem.findViewById(R.id.product_list);
        // Clicking product 0 puts Tea in the cart, and clicking the cart row opens the item editor
        // dialog tagged item_edit.
        products.performItemClick(null, 0, 0);
        ListView cart = addItem.findViewById(R.id.cart_list);
        cart.getAdapter().getView(0, null, cart).performClick();
        idle();
        ItemEditDialog editor = (ItemEditDialog) addItem.getSupportFragmentManager().findFragmentByTag("item_edit");
        android.app.Dialog dialog = editor.getDialog();
        ((EditText) dialog.findViewById(R.id.invoiceItemQuantity)).setText("3");
        ((EditText) dialog.findViewById(R.id.invoiceItemPrice)).setText("90");
        ((EditText) dialog.findViewById(R.id.invoiceItemNotes)).setText("gift wrap");
        // per unit: 90 less no discount, cost 60, 5% tax 4.50; the line: 3 units
        assertEquals("13.50", text(dialog.getWindow().getDecorView(), R.id.invoice_item_tax_amount));
        // Profit is (90 - 60) x 3 = 90.00. Margin is 30 of 90 per unit, 33.33. Total is 3 x (90 +
        // 4.50) = 283.50.
        assertEquals("90.00", text(dialog.getWindow().getDecorView(), R.id.invoice_item_profit));
        assertEquals("33.33", text(dialog.getWindow().getDecorView(), R.id.invoice_item_profit_margin));
        assertEquals("283.50", text(dialog.getWindow().getDecorView(), R.id.invoice_item_total));
        dialog.findViewById(R.id.invoice_item_save_btn).performClick();
        idle();
        addItem.findViewById(R.id.done_button).performClick();
        // The add-item result returns to the bill screen, which adds the edited line with its
        // notes.
        shadowOf(activity).receiveResult(request, shadowOf(addItem).getResultCode(),
                shadowOf(addItem).getResultIntent());
        idle();
        assertEquals("Total: 283.50", text(activity, R.id.agg_total_price));
        BillItemsFragment items = page(activity, BillItemsFragment.class);
        assertEquals("gift wrap", ((BillLineItem) items.getBill().getItems().iterator().next()).getNotes());

        // a typed code: Soap at 50 after the pause
        ((TextView) activity.findViewById(R.id.fragment_BillingItemSearchView)).setText("S2");
        // The test sleeps in real time instead of only idling the looper, so that the pause the
        // typed search waits for actually passes. Soap then adds 50, making 333.50.
        Thread.sleep(800);
        idle();
        assertEquals("Total: 333.50", text(activity, R.id.agg_total_price));

        // the camera, off and on again in between: a frame with Tea's barcode counts one Tea more
        Switch camera = activity.findViewById(R.id.fragment_barcodeswitch);
        // Switching off and on again checks that the scanner starts once more after being stopped.
        camera.setChecked(true);
        camera.setChecked(false);
        camera.setChecked(true);
        // The scanner comes from BillItemsFragment's private barcodeScanner field. The frame fed
        // to the preview callback carries Tea's barcode and adds one Tea: 333.50 + 94.50 = 428.00.
        Camera device = BarcodeScanTest.startPreview(activity.findViewById(R.id.fragment_cameraPreview),
                (CameraSource) field(items, "barcodeScanner"));
        shadowOf(device).invokePreviewCallback(BarcodeScanTest.frame(device, "8901234567890"));
        idle();
        assertEquals("Total: 428.00", text(activity, R.id.agg_total_price));

        // deleting Soap's line
        RecyclerView list = lines(activity);
        // Position 1 is Soap's line because Tea was added first. Removing Soap's 50.00 leaves
        // 378.00, and Tea's line now holds 4 units: three from the editor and one from the camera.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_item).performClick();
        idle();
        assertEquals("Total: 378.00", text(activity, R.id.agg_total_price));
        assertEquals("4.00", text(lines(activity).findViewHolderForAdapterPosition(0).itemView, R.id.item_quantity));
    }

    /** Ticks the named products in the items page's pick-list. */
    private static void pick(GenerateBillActivity activity, String... names) {
        // The pick-list is a dialog fragment tagged item_picker. Rows are matched by their exact
        // item string, and the ticked products are only added when the positive button is pressed.
        activity.findViewById(R.id.fragment_picklistbutton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("item_picker")).getDialog();
        ListView list = dialog.getListView();
        for (String name : names) {
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static BillExtrasFragment extrasPage(GenerateBillActivity activity) {
        ((ViewPager) activity.findViewById(R.id.bill_pager)).setCurrentItem(1);
        idle();
        return page(activity, BillExtrasFragment.class);
    }

    /** Picks the date in the date picker the last click opened. */
    private static void pickDate(int year, int month, int day) {
        // The month argument of updateDate is zero-based, so 0 is January and 5 is June.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void estimatesPriceAtTheSellingPriceWithAValidDateAndPurchasesAtThePurchasePrice() {
        // dates follow the rule "7 days later" unless one is picked
        SettingsStore.getInstance(context).putInt(context.getString(R.string.termDaysKey), 1);
        SettingsStore.getInstance(context).putInt(context.getString(R.string.termValuekey), 7);
        GenerateBillActivity estimate = open(2);
        pick(estimate, "Tea");
        // An estimate uses the selling price: Tea at 100 plus 5% tax gives 105.00.
        assertEquals("Total: 105.00", text(estimate, R.id.agg_total_price));
        extrasPage(estimate);
        estimate.findViewById(R.id.today_row).performClick();
        pickDate(2031, 0, 15);
        // a later change of the lines keeps the picked date
        ((ViewPager) estimate.findViewById(R.id.bill_pager)).setCurrentItem(0);
        pick(estimate, "Soap");
        extrasPage(estimate);
        // The picked date survives adding Soap and returning to the extras page.
        assertEquals("Valid till 15 Jan 2031", text(estimate, R.id.invoice_date_text));

        GenerateBillActivity purchase = open(3);
        pick(purchase, "Tea");
        // A purchase uses Tea's purchase price of 60 instead of 100, and the total of 60.00
        // carries no tax.
        assertEquals("Total: 60.00", text(purchase, R.id.agg_total_price));
    }

    /** The AlertDialog of the dialog fragment shown under this tag. */
    private static AlertDialog dialog(GenerateBillActivity activity, String tag) {
        // Idles first so that a dialog fragment just shown is committed. It looks in the
        // activity's fragment manager, then in the extras page's child manager, because dialogs
        // are shown from either one.
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (shown == null) {
            shown = page(activity, BillExtrasFragment.class).getChildFragmentManager().findFragmentByTag(tag);
        }
        return (AlertDialog) ((DialogFragment) shown).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void check(GenerateBillActivity activity, int switchId, boolean on) {
        ((Switch) activity.findViewById(switchId)).setChecked(on);
        idle();
    }

    /** The only bill saved so far. */
    private Bill savedBill() {
        // Asserts that exactly one unpublished bill exists, so a test must have saved exactly once
        // before calling this.
        ArrayList<Bill> bills = BillDatabase.getInstance(context).getUnpublishedBills(false);
        assertEquals(1, bills.size());
        return bills.get(0);
    }

    @Test
    public void taxesDiscountChargesRoundUpRemarksAndDueDateMakeTheBill() throws Exception {
        // The worked total below applies GST as 18 percent of the amount and Cess as a flat 5.
        TaxStore.getInstance(context).add(new Tax(null, "GST", "18", true, 0, null));
        TaxStore.getInstance(context).add(new Tax(null, "Cess", "5", true, 1, null));
        SettingsStore.getInstance(context).putInt(context.getString(R.string.termDaysKey), 1);
        SettingsStore.getInstance(context).putInt(context.getString(R.string.termValuekey), 7);
        GenerateBillActivity activity = open(1);
        pick(activity, "Rice", "Soap");
        extrasPage(activity);

        check(activity, R.id.tax_switch, true);
        // Turning tax on opens a picker fragment tagged tax_pager, and its positive button accepts
        // the taxes it offers.
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("tax_pager");
        picker.getView().findViewById(R.id.positiveButton).performClick();
        idle();
        check(activity, R.id.discount_switch, true);
        AlertDialog discount = dialog(activity, "discount");
        ((EditText) discount.findViewById(R.id.amount_edit)).setText("10");
        press(discount, DialogInterface.BUTTON_POSITIVE);
        // 200 + 50 = 250, less 10% = 225; GST 18% of 225 = 40.50, Cess a flat 5: 270.50
        assertTrue(text(activity, R.id.paying_amount_text).endsWith(" 270.50"));

        check(activity, R.id.charges_switch, true);
        AlertDialog charges = dialog(activity, "additional_charges");
        ((EditText) charges.findViewById(R.id.charge_name)).setText("Delivery");
        ((EditText) charges.findViewById(R.id.charge_amount)).setText("20");
        charges.findViewById(R.id.charge_add).performClick();
        press(charges, DialogInterface.BUTTON_POSITIVE);
        // The Delivery charge of 20 is added to 270.50, giving 290.50. Round-up then brings it to
        // 291.00.
        assertTrue(text(activity, R.id.paying_amount_text).endsWith(" 290.50"));
        check(activity, R.id.roundup_switch, true);
        press(dialog(activity, "roundup"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(activity, R.id.paying_amount_text).endsWith(" 291.00"));

        check(activity, R.id.remarks_switch, true);
        AlertDialog remarks = dialog(activity, "remarks");
        ((EditText) remarks.findViewById(R.id.remarks_edit)).setText("Thank you");
        press(remarks, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thank you", text(activity, R.id.remarks_text));

        // The due date is picked through the pay date button and has to survive leaving and
        // reopening the extras page.
        activity.findViewById(R.id.pay_date_button).performClick();
        pickDate(2030, 5, 30);
        ((ViewPager) activity.findViewById(R.id.bill_pager)).setCurrentItem(0);
        extrasPage(activity);
        assertEquals("30 Jun 2030", text(activity, R.id.pay_date_button));

        activity.findViewById(R.id.save_bill_button).performClick();
        // The saved bill keeps the total of 291, the picked due date, the remarks, both taxes and
        // a charges total of 20 in its detail JSON.
        Bill bill = savedBill();
        assertEquals(291.0, bill.getTotal(), 0.001);
        assertTrue(bill.getDueDate().startsWith("2030-06-30"));
        JSONObject detail = new JSONObject(bill.getDetail());
        assertEquals("Thank you", detail.getString("remarks"));
        assertEquals(2, detail.getJSONArray("taxes").length());
        assertEquals(20, detail.getJSONObject("charges").getDouble("total"), 0.001);
    }

    @Test
    public void theChargesDialogComesBackWithItsChargesAfterARecreation() {
        org.robolectric.android.controller.ActivityController<GenerateBillActivity> screen =
                Robolectric.buildActivity(GenerateBillActivity.class, bill(1)).setup();
        idle();
        extrasPage(screen.get());
        check(screen.get(), R.id.charges_switch, true);
        AlertDialog charges = dialog(screen.get(), "additional_charges");
        ((EditText) charges.findViewById(R.id.charge_name)).setText("Delivery");
        ((EditText) charges.findViewById(R.id.charge_amount)).setText("20");
        charges.findViewById(R.id.charge_add).performClick();
        ((ViewPager) screen.get().findViewById(R.id.bill_pager)).setCurrentItem(0);
        screen.recreate();
        charges = dialog(screen.get(), "additional_charges");
        // The restored dialog still lists the one charge added before the recreation.
        assertEquals(1, ((LinearLayout) charges.findViewById(R.id.charges_list)).getChildCount());
        // its answer, and the discount dialog's, reach the page shown again
        press(charges, DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(screen.get(), R.id.paying_amount_text).endsWith(" 20.00"));
        extrasPage(screen.get());
        check(screen.get(), R.id.discount_switch, true);
        ((ViewPager) screen.get().findViewById(R.id.bill_pager)).setCurrentItem(0);
        screen.recreate();
        // The discount dialog's neutral button leaves the discount switch off.
        press(dialog(screen.get(), "discount"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(((Switch) screen.get().findViewById(R.id.discount_switch)).isChecked());
    }

    @Test
    public void aPaymentTypedBeforeARecreationIsRequestedAndSaved() {
        // The recipient has a phone number, which the SMS payment request later addresses.
        CustomerInfo asha = new CustomerInfo("c-1", "9876543210", "Asha", "asha@example.com", 0);
        org.robolectric.android.controller.ActivityController<GenerateBillActivity> screen = Robolectric.buildActivity(
                GenerateBillActivity.class, bill(1).putExtra("recipient", (java.io.Serializable) asha)).setup();
        idle();
        pick(screen.get(), "Rice");
        extrasPage(screen.get());
        ((EditText) addPayment(screen.get(), -1).findViewById(R.id.payment_amount)).setText("120");
        ((ViewPager) screen.get().findViewById(R.id.bill_pager)).setCurrentItem(0);
        screen.recreate();

        AlertDialog payment = dialog(screen.get(), "payments");
        payment.findViewById(R.id.payment_request_sms).performClick();
        // The SMS request starts an smsto: activity for result with the recipient's number. Even a
        // cancelled result shows the payment_request_sent toast.
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("smsto:9876543210", request.intent.getDataString());
        shadowOf(screen.get()).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.payment_request_sent), ShadowToast.getTextOfLatestToast());
        press(payment, DialogInterface.BUTTON_POSITIVE);
        // Confirming after the recreation records the 120 that was typed before it.
        assertTrue(text(screen.get(), R.id.paid_text).endsWith(" 120.00"));
    }

    @Test
    public void aPickListOpenAtARecreationClosesRatherThanTurnIntoTheDiscountDialog() {
        org.robolectric.android.controller.ActivityController<GenerateBillActivity> screen =
                Robolectric.buildActivity(GenerateBillActivity.class, bill(1)).setup();
        idle();
        screen.get().findViewById(R.id.fragment_picklistbutton).performClick();
        idle();
        screen.recreate();
        idle();
        // After recreation the pick-list fragment must be gone, not shown again.
        assertEquals(null, screen.get().getSupportFragmentManager().findFragmentByTag("item_picker"));
    }

    private GenerateBillActivity open(Intent intent) {
        GenerateBillActivity activity = Robolectric.buildActivity(GenerateBillActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private Intent bill(int type) {
        return new Intent(context, GenerateBillActivity.class).putExtra("type", type);
    }

    /** Runs the uploads the bills screen queued, as the job scheduler would. */
    private static void upload() throws Exception {
        // Finds SyncDataService.onHandleWork by reflection and calls it on a created service. It
        // passes the last queued intent with the upload action, skips earlier ones in the same
        // batch, and passes null when there is none.
        java.lang.reflect.Method work = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Intent upload = null;
        for (Intent queued : Jobs.take()) {
            if ("com.lorverex.billsapp.services.action.UPLOADTASK".equals(queued.getAction())) {
                upload = queued;
            }
        }
        work.invoke(Robolectric.buildService(SyncDataService.class).create().get(), upload);
    }

    /**
     * A negative row clicks the last child of the payments container, which the tests use to add a
     * payment. Row 0 opens the first existing payment. Returns the dialog tagged payments.
     */
    private static AlertDialog addPayment(GenerateBillActivity activity, int row) {
        LinearLayout payments = activity.findViewById(R.id.payments_container);
        payments.getChildAt(row < 0 ? payments.getChildCount() - 1 : row).performClick();
        return dialog(activity, "payments");
    }

    @Test
    public void paymentsAreAddedEditedAndDeletedAndSaveAndGenerateSavesTheBill() throws Exception {
        CustomerInfo asha = new CustomerInfo("c-1", "9876543210", "Asha", "asha@example.com", 0);
        GenerateBillActivity activity = open(bill(1).putExtra("recipient", (java.io.Serializable) asha));
        pick(activity, "Rice");
        extrasPage(activity);

        AlertDialog payment = addPayment(activity, -1);
        EditText amount = payment.findViewById(R.id.payment_amount);
        // A new payment is prefilled with the full balance, which is Rice alone at 200.0.
        assertEquals("200.0", amount.getText().toString());
        amount.setText("120");
        press(payment, DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(activity, R.id.paid_text).endsWith(" 120.00"));
        // Paying 120 of 200 leaves a balance of 80.00.
        assertTrue(text(activity, R.id.balance_text).endsWith(" 80.00"));

        // Changing payment 0 to 200 covers the whole bill, so the status reads paid in full.
        payment = addPayment(activity, 0);
        ((EditText) payment.findViewById(R.id.payment_amount)).setText("200");
        // asking the customer by SMS goes to the messaging app; its answer comes back to the dialog
        payment.findViewById(R.id.payment_request_sms).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("smsto:9876543210", request.intent.getDataString());
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.payment_request_sent), ShadowToast.getTextOfLatestToast());
        press(payment, DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(activity, R.id.paid_text).endsWith(" 200.00"));
        assertEquals(context.getString(R.string.due_date_paid_full), text(activity, R.id.status_text));

        ((LinearLayout) activity.findViewById(R.id.payments_container)).getChildAt(0)
                .findViewById(R.id.delete_image_button).performClick();
        idle();
        // Deleting the only payment puts the paid amount back to 0.00.
        assertTrue(text(activity, R.id.paid_text).endsWith(" 0.00"));

        payment = addPayment(activity, -1);
        ((EditText) payment.findViewById(R.id.payment_amount)).setText("50");
        // The neutral button records the payment of 50 and also saves the bill and finishes the
        // screen. The stored payments JSON shows 50 paid, and the status is 1.
        press(payment, DialogInterface.BUTTON_NEUTRAL);
        Bill bill = savedBill();
        assertEquals(50, new Payment(new JSONObject(bill.getPayments())).getAmountPaid(), 0.001);
        assertEquals("1", bill.getStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedBillIsUploadedAndShownAndItsEditGoesUpAsAnUpdate() throws Exception {
        // The customer is added to the repository and passed to the screen only by its token.
        CustomerRepository.getInstance(context).addCustomer(new CustomerInfo("c-9", "9876543210", "Ravi", null, 0));
        GenerateBillActivity activity = open(bill(1).putExtra("customertoken", "c-9"));
        pick(activity, "Tea");
        activity.findViewById(R.id.save_bill_button).performClick();
        // A new bill carries only the create-task tag. The activity the save started is the bill's
        // view, and it is kept as shown.
        assertEquals(context.getString(R.string.task_bill_create), savedBill().getTags());
        Intent shown = shadowOf(activity).getNextStartedActivity();

        // The upload sends one row holding Tea's 105, the customer token and the lines in its
        // detail.
        upload();
        List<JSONObject> onServer = data.rows(company.token, "bills");
        assertEquals(1, onServer.size());
        assertEquals(105, onServer.get(0).getDouble("amount"), 0.001);
        assertEquals("c-9", onServer.get(0).getString("otherpartytoken"));
        assertEquals("Tea", new JSONObject(onServer.get(0).getString("detail")).getJSONArray("items")
                .getJSONObject(0).getString("name"));

        ViewBillActivity view = Robolectric.buildActivity(ViewBillActivity.class, shown).setup().get();
        assertTrue(text(view, R.id.view_bill_lines).startsWith("Tea"));
        assertTrue(text(view, R.id.view_bill_totals).contains("Total: 105.00"));

        view.findViewById(R.id.view_bill_edit).performClick();
        // The view's edit button opens the bill screen on the same bill. Adding Soap makes 155,
        // stored under the edit-task tag, and the upload updates the single server row instead of
        // adding a second one.
        GenerateBillActivity edit = open(shadowOf(view).getNextStartedActivity());
        assertEquals("Total: 105.00", text(edit, R.id.agg_total_price));
        pick(edit, "Soap");
        edit.findViewById(R.id.save_bill_button).performClick();
        assertEquals(context.getString(R.string.task_bill_edit), savedBill().getTags());
        upload();
        onServer = data.rows(company.token, "bills");
        assertEquals(1, onServer.size());
        assertEquals(155, onServer.get(0).getDouble("amount"), 0.001);

        // deleted from its view after the question, then on the server
        ViewBillActivity again = Robolectric.buildActivity(ViewBillActivity.class, shown).setup().get();
        // Delete asks for confirmation first. After the positive answer, the view finishes and the
        // bill is no longer found among live bills.
        shadowOf(again).clickMenuItem(R.id.action_delete);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
        assertTrue(again.isFinishing());
        assertEquals(null, BillDatabase.getInstance(context).findBill(shown.getStringExtra("_id"), false));
        upload();
        assertTrue(data.rows(company.token, "bills").isEmpty());
        // Once the deletion is uploaded the server has no rows, and the deleted copy, found by
        // passing true, has no tags left.
        assertEquals("", BillDatabase.getInstance(context).findBill(shown.getStringExtra("_id"), true).getTags());
    }

    @Test
    public void smsFollowsThePlanAndEmailTheCustomersAddress() throws Exception {
        // The country code IN is set before the subscription sync and the screens that follow.
        AppUtils.setCountryCode(context, "IN", true);
        CustomerInfo asha = new CustomerInfo("c-1", "9876543210", "Asha", "asha@example.com", 0);
        // This first sync uses the stub's current subscription response. With it, email is enabled
        // and on for a recipient with an address, while turning SMS on opens
        // SmsSubscriptionActivity and leaves the switch off.
        new SubscriptionSyncTask(context).sync(false);
        GenerateBillActivity activity = open(bill(1).putExtra("recipient", (java.io.Serializable) asha));
        pick(activity, "Soap");
        extrasPage(activity);
        Switch email = activity.findViewById(R.id.email_notification_switch);
        assertTrue(email.isEnabled() && email.isChecked());
        check(activity, R.id.sms_notification_switch, true);
        assertFalse(((Switch) activity.findViewById(R.id.sms_notification_switch)).isChecked());
        assertEquals(SmsSubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.save_bill_button).performClick();
        upload();
        JSONObject sent = data.rows(company.token, "bills").get(0);
        assertTrue(sent.getBoolean("sendemail"));
        assertFalse(sent.getBoolean("sendsms"));

        // the account on the SMS plan (set here, by the test)
        Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                new JSONArray().put(new JSONObject().put("status", 2001).put("plancode", 9002))));
        try {
            new SubscriptionSyncTask(context).sync(false);
        } finally {
            // The other response is registered again in finally, whether or not the sync throws,
            // so later server calls do not keep getting this one.
            Backend.server().register("getsubscriptionstatus", true, req -> Responses.ok("getsubscriptionstatus",
                    new JSONArray().put(new JSONObject().put("status", 2010).put("plancode", 0))));
        }
        activity = open(bill(1).putExtra("recipient", (java.io.Serializable) asha));
        pick(activity, "Rice");
        extrasPage(activity);
        // After the sync with this response, SMS is on by default. Only the 200 Rice bill goes out
        // with sendsms set, and the earlier 50 Soap bill goes out without it.
        assertTrue(((Switch) activity.findViewById(R.id.sms_notification_switch)).isChecked());
        activity.findViewById(R.id.save_bill_button).performClick();
        upload();
        for (JSONObject bill : data.rows(company.token, "bills")) {
            assertEquals(bill.getDouble("amount") == 200, bill.getBoolean("sendsms"));
        }

        // on the plan, SMS switched off for one bill stays off
        activity = open(bill(1).putExtra("recipient", (java.io.Serializable) asha));
        pick(activity, "Tea");
        extrasPage(activity);
        // Switching SMS off here keeps the 105 Tea bill without sendsms, so only the Rice bill has
        // it.
        check(activity, R.id.sms_notification_switch, false);
        assertFalse(((Switch) activity.findViewById(R.id.sms_notification_switch)).isChecked());
        activity.findViewById(R.id.save_bill_button).performClick();
        upload();
        for (JSONObject bill : data.rows(company.token, "bills")) {
            assertEquals(bill.getDouble("amount") == 200, bill.getBoolean("sendsms"));
        }
    }

    @Test
    public void aBillWithoutLinesIsNotSaved() {
        GenerateBillActivity activity = open(1);
        activity.findViewById(R.id.save_bill_button).performClick();
        // With no lines, saving shows error_no_items, stores nothing and keeps the screen open.
        assertEquals(context.getString(R.string.error_no_items), ShadowToast.getTextOfLatestToast());
        assertTrue(BillDatabase.getInstance(context).getUnpublishedBills(true).isEmpty());
        assertFalse(activity.isFinishing());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field declared on the owner's own class, since getDeclaredField does not
        // look in superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
