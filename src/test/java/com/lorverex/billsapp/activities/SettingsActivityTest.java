/*
 * Exercises the settings hub, a preference fragment hosted in android.R.id.content, and the
 * screens it opens, under Robolectric with the Jobs shadow installed. Clicks go through
 * preferences, dialogs and list items, each followed by idling the main looper. Results are read
 * back from the next started intent, SettingsStore, the local repositories or the backend rows for
 * the signed-in company token. Queued sync work runs only when Orders.runQueued is called, so
 * server rows change at those points alone. Several tests chain screens by passing one activity's
 * started intent to Robolectric.buildActivity for the next.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import app.account.CompanyStore;
import app.invoice.CustomerInfo;
import app.invoice.LineItem;
import app.storage.CustomerRepository;
import app.storage.EventRepository;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Bills;
import testsupport.Jobs;
import testsupport.Orders;
import testsupport.Singletons;

/** The settings hub and the formats and signature screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class SettingsActivityTest {
    private Context context;
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        company = Backend.signIn(context);
        // Sets the country to IN before any screen is built, so every test reads the same
        // country-dependent settings.
        AppUtils.applyCountryCode(context, "IN", true);
        Jobs.take();
    }

    /**
     * Idles first so the fragment transaction queued during setup has run; without it
     * findFragmentById can come back null.
     */
    private static PreferenceFragmentCompat hub(SettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call sees only the start
     * caused by this click, or null if the click started nothing.
     */
    private static Intent click(SettingsActivity activity, Preference preference) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Walks depth-first, adding each group before its children, so entries nested in categories
     * are listed in screen order.
     */
    private static void collect(PreferenceGroup group, List<Preference> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            into.add(preference);
            if (preference instanceof PreferenceGroup) {
                collect((PreferenceGroup) preference, into);
            }
        }
    }

    @Test
    public void theHubOpensEachScreenItLists() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat hub = hub(activity);
        // keys and screens are parallel arrays: the i-th key must start the i-th class, and the
        // key is the assertion message, so a failure names the entry.
        String[] keys = {"item_list", "profiles", "formats", "tax", "contacts", "product_catalogue", "sms_updates",
                "set_signature", "upi", "subscriptions", "inventory"};
        Class<?>[] screens = {ItemListActivity.class, ViewProfileActivity.class, ViewFormatActivity.class,
                TaxListActivity.class, ViewContactActivity.class, ProductCatalogueActivity.class,
                SmsSubscriptionActivity.class, FingerPaintActivity.class, SetPaymentMethodsActivity.class,
                ViewSubscriptionsRazorPayActivity.class, InventoryPreferences.class};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screens[i].getName(), click(activity, hub.findPreference(keys[i])).getComponent().getClassName());
        }
        List<Preference> all = new ArrayList<>();
        collect(hub.getPreferenceScreen(), all);
        List<String> opened = new ArrayList<>();
        for (Preference preference : all) {
            // Entries with no key but an intent open their screen straight from the preference
            // definition. The expected string fixes both which five screens there are and their
            // depth-first order.
            if (preference.getKey() == null && preference.getIntent() != null) {
                opened.add(click(activity, preference).getComponent().getShortClassName());
            }
        }
        assertEquals("[.activities.NotificationPreferences, .activities.PrintPreferences, .activities.ReminderPreferences,"
                + " .activities.PrivacyPreferences, .activities.SendSMSPreferences]", opened.toString());
    }

    @Test
    public void theCurrencyAndTheSwitchesAreSavedAndShownAgain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat hub = hub(activity);
        click(activity, hub.findPreference("set_currency"));
        ListView currencies = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int euro = 0;
        // Scans for the first label starting with "EUR "; there is no bound, so if none matches,
        // getItemAtPosition runs past the end and the test fails there.
        while (!currencies.getItemAtPosition(euro).toString().startsWith("EUR ")) {
            euro++;
        }
        shadowOf(currencies).performItemClick(euro);
        assertEquals(Currency.getInstance("EUR").getSymbol(Locale.getDefault()), AppUtils.getCurrencySymbol(context));

        // A click toggles each checkbox: send_email goes from on to off, and auto backup from off
        // to on, as the reads with opposite defaults show.
        click(activity, hub.findPreference("send_email"));
        click(activity, hub.findPreference(context.getString(R.string.pref_auto_backup)));
        SettingsStore settings = SettingsStore.getInstance(context);
        assertFalse(settings.getBoolean(context.getString(R.string.pref_send_email_key), true));
        assertTrue(settings.getBoolean(context.getString(R.string.pref_auto_backup), false));

        // A fresh hub must show the stored values, proving they were persisted and not only held
        // in the old fragment.
        PreferenceFragmentCompat again = hub(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertFalse(((androidx.preference.CheckBoxPreference) again.findPreference("send_email")).isChecked());
        assertTrue(((androidx.preference.CheckBoxPreference) again.findPreference("pref_auto_backup")).isChecked());
    }

    /**
     * Opens the company name dialog, types into its field and confirms, then idles so the dialog's
     * handling runs.
     */
    private static void rename(SettingsActivity activity, String name) {
        click(activity, hub(activity).findPreference("update_company_name"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EDIT_SET_COMPANY_NAME)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRenameAfterAVisitElsewhereReachesTheServerAndTheSummary() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // An empty name is refused with a toast and nothing is sent.
        rename(activity, "");
        assertEquals(context.getString(R.string.alert_enter_new_company_name), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming between the two renames checks that the dialog still works once the
        // screen returns to the foreground.
        controller.pause().resume();
        rename(activity, "Asha Traders");
        Preference summary = hub(activity).findPreference("update_company_name");
        // Waits until the summary shows the new name. Then both the backend's company object and
        // the locally selected company must carry it.
        Orders.settle(() -> "Asha Traders".equals(String.valueOf(summary.getSummary())));
        assertEquals("Asha Traders", company.name);
        assertEquals("Asha Traders", CompanyStore.getInstance(context).getSelectedCompany().getCompanyName());
    }

    @Test
    public void aFormatIsEditedMadeCurrentSyncedAndDeleted() throws Exception {
        ViewFormatActivity activity = Robolectric.buildActivity(ViewFormatActivity.class).setup().get();
        // The format list is the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomItemsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Template_1", edit.getStringExtra("format"));

        JSONArray items = new JSONArray().put(new JSONObject().put("name", "bg_color").put("value", "#FFEEDD"));
        // Returning RESULT_OK with a "data" extra of JSON items stores them on the local event
        // named by the current-format preference, and marks row 0 checked as current.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("data", items.toString()));
        String local = SettingsStore.getInstance(context).getString(context.getString(R.string.pref_key_current_format_token), null);
        assertEquals(items.toString(), EventRepository.getInstance(context).getEvent(local).getCustomItems().toString());
        assertTrue(list.isItemChecked(0));

        // runQueued is asserted true, so a SYNC_FORMAT job must have been queued. After the sync
        // the server row holds the items and a formattoken, and the current-format preference is
        // switched to that server token.
        assertTrue(Orders.runQueued("SYNC_FORMAT"));
        JSONObject onServer = Backend.server().data().rows(company.token, "formats").get(0);
        assertEquals(items.toString(), onServer.getString("customitems"));
        String token = onServer.getString("formattoken");
        assertEquals(token, SettingsStore.getInstance(context).getString(context.getString(R.string.pref_key_current_format_token), null));

        // A long press on row 0 queues a delete; the next sync removes both the server row and the
        // local event.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(Orders.runQueued("SYNC_FORMAT"));
        assertTrue(Backend.server().data().rows(company.token, "formats").isEmpty());
        assertNull(EventRepository.getInstance(context).getEvent(token));
    }

    /** A saved bill's view, opened from its customer's page. */
    private View billView() {
        // Opens the page for customer "c-9", idles so its bills load, clicks the first bill and
        // builds ViewBillActivity from the intent that click started.
        BillConversationActivity customer = Robolectric.buildActivity(BillConversationActivity.class,
                new Intent(context, BillConversationActivity.class).putExtra("customertoken", "c-9")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) customer.findViewById(R.id.bill_list)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(ViewBillActivity.class, shadowOf(customer).getNextStartedActivity()).setup().get()
                .findViewById(R.id.view_bill_signature);
    }

    /** The page of the first format's preview, opened from Formats and its editor. */
    private static String preview() {
        // Chains Formats, the first format's editor and its preview button, then returns the HTML
        // last loaded into the preview WebView.
        ViewFormatActivity formats = Robolectric.buildActivity(ViewFormatActivity.class).setup().get();
        shadowOf((ListView) ((android.view.ViewGroup) formats.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        Activity edit = Robolectric.buildActivity(CustomItemsActivity.class,
                shadowOf(formats).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.item_preview_button).performClick();
        Activity review = Robolectric.buildActivity(BillFormatReviewActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) review.findViewById(R.id.format_preview_web)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theDrawnSignatureIsSavedAndSignsTheBillAndThePreview() throws Exception {
        // Seeds customer c-9 with one bill so billView has a bill to open.
        CustomerRepository.getInstance(context).addCustomer(new CustomerInfo("c-9", "9876543210", "Ravi", null, 0));
        Bills.add(context, "7", "0", "2026-03-01 10:00:00", 100, "c-9", "Tea", null, null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent open = click(settings, hub(settings).findPreference("set_signature"));
        FingerPaintActivity activity = Robolectric.buildActivity(FingerPaintActivity.class, open).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Lays out the pad at exactly 400 by 600 so it has a size; the down and move events then
        // draw one stroke.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 600);
        View pad = layout.getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 200, 120, 0));
        // Drawing alone saves nothing: the bill's signature view stays GONE and the preview has no
        // image.
        assertEquals(View.GONE, billView().getVisibility());
        assertFalse(preview().contains("<img"));

        // The layout's third child saves; it writes signature.png to the files directory and
        // finishes the screen.
        layout.getChildAt(2).performClick();
        File saved = new File(activity.getFilesDir(), "signature.png");
        assertTrue(saved.length() > 0);
        assertTrue(activity.isFinishing());
        ImageView signature = (ImageView) billView();
        assertEquals(View.VISIBLE, signature.getVisibility());
        // The bill's bitmap is 400 pixels wide, the same width as the laid-out pad.
        assertEquals(400, ((BitmapDrawable) signature.getDrawable()).getBitmap().getWidth());
        // The preview must embed the saved file's bytes inline as an unwrapped base64 PNG data
        // URI, captioned "Authorised signatory".
        String png = Base64.encodeToString(Files.readAllBytes(saved.toPath()), Base64.NO_WRAP);
        assertTrue(preview().contains("<p class=\"self_sign\"><img class=\"signature\" src=\"data:image/png;base64," + png
                + "\"><br>Authorised signatory</p>"));
    }

    /** The invoice title dialog, opened from the hub's "title" entry. */
    private static View titleDialog(SettingsActivity settings) {
        // Opens the title picker from the hub and returns the content view of the dialog fragment
        // tagged "invoice_title".
        hub(settings).findPreference("title").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("invoice_title")).getView();
    }

    @Test
    public void thePickedTitleAndNumberPrefixHeadANewBillAndATypedTitleToo() throws Exception {
        // Saves one product, so the sale's item picker has a row to choose.
        ProductRepository.getInstance(context).saveProducts(Collections.singletonList(new LineItem(new JSONObject()
                .put("itemtoken", "p-tea").put("name", "Tea").put("item_code", "T1").put("rate", 105))));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View dialog = titleDialog(settings);
        ((Spinner) dialog.findViewById(R.id.primarySpinner)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.secondarySpinner)).setSelection(1);
        // Idles after choosing entry 1 in both spinners so their selection listeners run before
        // OK.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.okButton).performClick();

        // Opens a new sale of type 1, picks the single product, confirms and saves; the intent the
        // save starts shows the bill.
        GenerateBillActivity sale = Robolectric.buildActivity(GenerateBillActivity.class,
                new Intent(context, GenerateBillActivity.class).putExtra("type", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sale.findViewById(R.id.fragment_picklistbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ((DialogFragment) sale
                .getSupportFragmentManager().findFragmentByTag("item_picker")).getDialog();
        ListView products = picker.getListView();
        products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sale.findViewById(R.id.save_bill_button).performClick();
        Intent shown = shadowOf(sale).getNextStartedActivity();
        TextView number = Robolectric.buildActivity(ViewBillActivity.class, shown).setup().get()
                .findViewById(R.id.view_bill_number);
        // The header joins the picked title, a "#", the picked prefix and bill number 1.
        assertEquals("Tax Invoice #BILL1", number.getText().toString());

        // a typed title (the last entry asks for it) heads the bill's view the same way
        Spinner titles = titleDialog(settings).findViewById(R.id.primarySpinner);
        // Choosing the last entry opens a text-input dialog, and the typed title takes the place
        // of a listed one.
        titles.setSelection(titles.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText("Estimate");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) titles.getParent()).getRootView().findViewById(R.id.okButton).performClick();
        // Reopening the same bill intent shows the new title with the same number, so the title is
        // read when the bill is shown, not stored with the bill.
        number = Robolectric.buildActivity(ViewBillActivity.class, shown).setup().get().findViewById(R.id.view_bill_number);
        assertEquals("Estimate #BILL1", number.getText().toString());
    }
}
