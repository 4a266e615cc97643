/*
 * Drives the bill template editor under Robolectric the way a user would, then checks the settings
 * it returns and the HTML the preview screen renders. Each test opens the editor with a format
 * name and, optionally, saved data. It lays out the column list so its rows exist, then changes
 * columns, switches, colors, the date format and spinners. editAndSave returns the saved JSON: one
 * test parses it into ReceiptSettings, and another passes it back as the data extra to check that
 * the editor restores it. The preview tests read the HTML that BillFormatReviewActivity hands to
 * its WebView.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.adapters.ItemAdapter;
import app.invoice.ReceiptSettings;
import testsupport.Singletons;

/** The bill template editor and the format preview it opens. */
@RunWith(RobolectricTestRunner.class)
public class CustomItemsActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // Runs before the application is fetched, so each test starts from what Singletons.reset
        // leaves rather than from the previous test's state.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Adds the data extra only when data is non-null. setup drives the activity to resumed, and
     * idling the main looper lets posted work finish before the test reads any view.
     */
    private CustomItemsActivity open(String format, String data) {
        Intent intent = new Intent(context, CustomItemsActivity.class).putExtra("format", format);
        if (data != null) intent.putExtra("data", data);
        CustomItemsActivity activity = Robolectric.buildActivity(CustomItemsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Measures and lays out the column list at a fixed 480 by 1200 pixels. Until a layout pass
     * runs, findViewHolderForAdapterPosition finds no holders, so row would fail.
     */
    private static RecyclerView columns(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.item_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Throws NullPointerException when the position has no holder, so callers lay the list out
        // through columns first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setSelection lets the spinner's selection listener run before the next step
     * reads anything.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** Makes the changes a user would and returns what Save hands back. */
    private String editAndSave(CustomItemsActivity activity) {
        // Template_1 starts with eight columns, with Qty at position 3. The positions clicked
        // below depend on this starting order.
        RecyclerView list = columns(activity);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Qty", ((TextView) row(list, 3).findViewById(R.id.column_name)).getText().toString());

        row(list, 5).findViewById(R.id.column_enabled).performClick(); // Discount on
        idle();
        // Clicking the name opens a rename dialog fragment tagged column_name. Idling first
        // commits the fragment transaction, so findFragmentByTag can see it.
        row(list, 3).findViewById(R.id.column_name).performClick();
        idle();
        DialogFragment rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("column_name");
        AlertDialog renameDialog = (AlertDialog) rename.getDialog();
        ((EditText) renameDialog.findViewById(R.id.name_edit_text)).setText("Units");
        // The positive button applies the new name, which the saved settings keep under the
        // display-name key Quantity.
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // a drag of HSN above Item, as the touch helper reports it
        ItemAdapter adapter = (ItemAdapter) list.getAdapter();
        // Moving 2 to 1 puts HSN at position 1 and Item at 2. The saved orders are one more than
        // these positions: HSN 2 and Item 3. onItemReleased is given the holder now at position 1,
        // as at the end of a real drag.
        adapter.onItemMoved(2, 1);
        adapter.onItemReleased(list.findViewHolderForAdapterPosition(1));
        idle();

        ((Switch) activity.findViewById(R.id.paid_icon_item)).setChecked(false);
        ((Switch) activity.findViewById(R.id.show_qr_code_item)).setChecked(true);

        // The picker swatch is found by its tag, the int 0xFFBBDEFB. After the click, the saved
        // background color is #BBDEFB.
        activity.findViewById(R.id.bg_color_button).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("color_picker");
        picker.getDialog().getWindow().getDecorView().findViewWithTag(0xFFBBDEFB).performClick();
        idle();

        // The date format row opens a plain dialog rather than a tagged fragment, so the test
        // fetches it as the latest dialog. Spinner position 4 is saved as dd MMM yyyy.
        activity.findViewById(R.id.date_format_row).performClick();
        idle();
        AlertDialog dateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dateDialog.findViewById(R.id.date_format_text)).setSelection(4);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // By the assertions, these positions save header size Large, text size Small, language hi,
        // fraction 1 and decimals 3.
        select(activity, R.id.header_size_spinner, 2);
        select(activity, R.id.text_size_spinner, 0);
        select(activity, R.id.language_spinner, 2);
        select(activity, R.id.fraction_spinner, 1);
        select(activity, R.id.decimals_spinner, 3);

        // Save finishes the activity with RESULT_OK and puts the settings, as a JSON array string,
        // in the data extra.
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("data");
    }

    @Test
    public void changesColumnsOptionsAndStyleThenSaves() throws Exception {
        ReceiptSettings saved = new ReceiptSettings(new JSONArray(editAndSave(open("Template_1", null))));

        assertEquals(true, saved.getItemValues().get("discount"));
        assertEquals(true, saved.getItemValues().get("qty"));
        assertEquals("Units", saved.getDisplayNames().get("Quantity"));
        assertEquals(2, saved.getItemOrders().get("hsn"));
        assertEquals(3, saved.getItemOrders().get("item"));
        assertFalse(saved.isPaidIcon());
        assertTrue(saved.isShowQrCode());
        // editAndSave never touches the due date or the title color, so these checks show both
        // keep their Template_1 values through a save.
        assertTrue(saved.isDueDate());
        assertEquals("#BBDEFB", saved.getBgColor());
        assertEquals("#E0E0E0", saved.getTitleColor());
        assertEquals("dd MMM yyyy", saved.getDateFormat());
        assertEquals("Large", saved.getHeaderSize());
        assertEquals("Small", saved.getTextSize());
        assertEquals("hi", saved.getLanguage());
        assertEquals("1", saved.getFraction());
        assertEquals("3", saved.getDecimals());
    }

    @Test
    public void savedSettingsComeBackOnTheNextVisit() {
        String data = editAndSave(open("Template_1", null));

        // The saved string goes back in as the data extra, and the editor must show it instead of
        // the template's stored settings.
        CustomItemsActivity again = open("Template_1", data);
        RecyclerView list = columns(again);
        // HSN/SAC at position 1 shows the drag was kept, and Units at position 3 shows the rename
        // was kept.
        assertEquals("HSN/SAC", ((TextView) row(list, 1).findViewById(R.id.column_name)).getText().toString());
        assertEquals("Units", ((TextView) row(list, 3).findViewById(R.id.column_name)).getText().toString());
        assertTrue(((CheckBox) row(list, 5).findViewById(R.id.column_enabled)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.paid_icon_item)).isChecked());
        assertEquals("dd MMM yyyy", ((TextView) again.findViewById(R.id.date_format_text)).getText().toString());
        assertEquals("Large", ((Spinner) again.findViewById(R.id.header_size_spinner)).getSelectedItem());
        assertEquals(2, ((Spinner) again.findViewById(R.id.language_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) again.findViewById(R.id.decimals_spinner)).getSelectedItemPosition());
    }

    /**
     * Builds the preview activity for the intent and returns the HTML last passed to
     * loadDataWithBaseURL on its WebView, read through the Robolectric shadow.
     */
    private static String previewPage(Intent intent) {
        ActivityController<BillFormatReviewActivity> controller =
                Robolectric.buildActivity(BillFormatReviewActivity.class, intent).setup();
        idle();
        WebView page = controller.get().findViewById(R.id.format_preview_web);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void previewShowsTheFormatAsEdited() {
        CustomItemsActivity activity = open("Template_1", null);
        columns(activity);
        // This first preview is built from the format name alone, before any edit, so it shows the
        // stored template: a Qty column, no Discount and a white background.
        String template = previewPage(new Intent(context, BillFormatReviewActivity.class).putExtra("format", "Template_1"));
        assertTrue(template.contains("<th>Qty</th>"));
        assertFalse(template.contains("Discount"));
        assertTrue(template.contains("background:#FFFFFF"));

        // These edits are never saved. The preview button's intent carries them, and the second
        // page shows them.
        row(columns(activity), 5).findViewById(R.id.column_enabled).performClick();
        ((Switch) activity.findViewById(R.id.show_qr_code_item)).setChecked(true);
        select(activity, R.id.decimals_spinner, 3);
        activity.findViewById(R.id.item_preview_button).performClick();
        // The button starts the preview with startActivity, so the shadow holds that intent for
        // previewPage.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillFormatReviewActivity.class.getName(), preview.getComponent().getClassName());

        String page = previewPage(preview);
        assertTrue(page.contains("<th>Discount</th>"));
        assertTrue(page.contains(">QR code<"));
        // 2 x (150 - 10) + 18% = 330.400, 1.5 x 80 + 5% = 126.000
        assertTrue(page.contains("<td>330.400</td>"));
        assertTrue(page.contains("<td>126.000</td>"));
        // The two line totals add up to 456.400, and the page writes this amount out in words.
        assertTrue(page.contains("four hundred fifty-six"));
    }

    @Test
    public void previewIsAddedOnceAcrossARotation() {
        // After recreate, the fragment manager holds a single fragment, which shows that restoring
        // does not add the preview a second time.
        Intent intent = new Intent(context, BillFormatReviewActivity.class).putExtra("format", "Template_2");
        ActivityController<BillFormatReviewActivity> controller =
                Robolectric.buildActivity(BillFormatReviewActivity.class, intent).setup();
        controller.recreate();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void receiptTemplateHasNoPreview() {
        // The receipt template hides the preview button and has three columns instead of eight.
        CustomItemsActivity activity = open("Template_Receipt", null);
        assertEquals(View.GONE, activity.findViewById(R.id.item_preview_button).getVisibility());
        assertEquals(3, columns(activity).getAdapter().getItemCount());
    }
}
