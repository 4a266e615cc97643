/*
 * Tests TaxPickerFragment hosted in a plain activity. The picker lists TaxStore's taxes and ticks
 * those matching the JSONArray it is opened with. OK hands the ticked taxes back through the
 * callback with code 1; cancel hands back code 0 and null. The callback writes pickedCode and
 * picked, which each test reads after pressing a button. Further tests cover recreation of the
 * host, the button that opens the tax list, ticks on rows that are recycled or never drawn, and
 * the extra GST page shown on large screens.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.TaxListActivity;
import com.lorverex.billsapp.fragments.TaxPickerFragment;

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

import app.invoice.Tax;
import app.storage.TaxStore;
import testsupport.Singletons;

/** The picker and its pages, hosted in a plain activity the way a bill screen would host them. */
@RunWith(RobolectricTestRunner.class)
public class TaxDialogsTest {
    private Context context;
    private TaxStore store;
    private AppCompatActivity host;
    private TaxPickerFragment picker;
    /**
     * Starts at -2 so an untouched value differs from the 0 and 1 the callback reports.
     */
    private int pickedCode = -2;
    private JSONArray picked;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        store = TaxStore.getInstance(context);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void showPicker(JSONArray saved) {
        // The callback stores the result code and taxes and ignores the index.
        picker = TaxPickerFragment.newInstance(saved, true, (resultCode, taxes, index) -> {
            pickedCode = resultCode;
            picked = taxes;
        });
        picker.show(host.getSupportFragmentManager(), "tax_pager");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int buttonId) {
        picker.getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A ListView has no child rows until it is measured and laid out, so this forces a 480×400
     * layout. Only the rows that fit become children, which the 30-tax test relies on.
     */
    private ListView selectionList() {
        ListView list = picker.getView().findViewById(R.id.taxSelect);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        return list;
    }

    private String rowText(ListView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.taxNamePercentage)).getText().toString();
    }

    private CheckBox rowBox(ListView list, int child) {
        return list.getChildAt(child).findViewById(R.id.taxSettingsSelectCheckBox);
    }

    /**
     * Joins each tax's real_name in returned order with commas, giving strings like "VAT,Cess".
     */
    private static String names(JSONArray taxes) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < taxes.length(); i++) {
            names.append(names.length() > 0 ? "," : "").append(taxes.getJSONObject(i).getString("real_name"));
        }
        return names.toString();
    }

    @Test
    public void selectionTicksStoredTaxesAndHandsThemBack() throws Exception {
        // Tax arguments are name, percent, inclusive flag, type and HSN code, judging by the row
        // text and JSON asserted below.
        store.add(new Tax(null, "VAT", "5.00", true, 0, null));
        store.add(new Tax(null, "CGST", "9.00", true, 0, null));
        store.add(new Tax(null, "Cess", "1.00", false, 1, null));
        showPicker(new JSONArray().put(new Tax(null, "VAT", "5.00", true, 0, null).toJson()));

        // one "select" tab on a phone; the GST parts are left out of the stored list
        assertEquals(1, ((ViewPager) picker.getView().findViewById(R.id.pager)).getAdapter().getCount());
        ListView list = selectionList();
        // Three taxes are stored but only two rows show: CGST is left out of this list.
        assertEquals(2, list.getChildCount());
        // A row reads name, percent with "%", then inclusive or exclusive from the third argument.
        assertEquals("VAT 5.00% (inclusive)", rowText(list, 0));
        assertEquals("Cess 1.00% (exclusive)", rowText(list, 1));
        // VAT is ticked because it matches an entry in the saved array.
        assertTrue(rowBox(list, 0).isChecked());
        assertFalse(rowBox(list, 1).isChecked());

        rowBox(list, 1).performClick();
        press(R.id.positiveButton);
        assertEquals(1, pickedCode);
        // Ticking Cess and pressing OK returns both taxes, in list order, and closes the picker.
        assertEquals("VAT,Cess", names(picked));
        assertFalse(picker.isAdded());

        // Reopened with the previous result, cancel reports code 0 and clears picked to null.
        showPicker(picked);
        press(R.id.negativeButton);
        assertEquals(0, pickedCode);
        assertNull(picked);
    }

    @Test
    public void aPickerRecreatedWithItsScreenStillHandsBackTheTicks() throws Exception {
        store.add(new Tax(null, "VAT", "5.00", true, 0, null));
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = screen.get();
        showPicker(new JSONArray().put(new Tax(null, "VAT", "5.00", true, 0, null).toJson()));
        // Recreating destroys and rebuilds the host; the restored picker, found by its tag in the
        // new fragment manager, must still deliver to this test's callback.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        picker = (TaxPickerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("tax_pager");
        press(R.id.positiveButton);
        assertEquals("VAT", names(picked));
    }

    @Test
    public void manageButtonOpensTheTaxList() {
        showPicker(null);
        // The add button starts TaxListActivity rather than editing in place.
        press(R.id.taxSettingsAddButton);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(TaxListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void selectionKeepsTicksOfRowsScrolledAwayOrNeverShown() throws Exception {
        for (int i = 0; i < 30; i++) {
            store.add(new Tax(null, "Tax " + i, "1.00", true, 0, null));
        }
        // Tax 29 is ticked from the saved array even though its row is never drawn at first.
        showPicker(new JSONArray().put(new Tax(null, "Tax 29", "1.00", true, 0, null).toJson()));
        ListView list = selectionList();
        assertTrue(list.getChildCount() < 30);
        // Ticks Tax 0 and then scrolls to 20, so row 0's view is recycled. The result must still
        // hold both ticks, which means they are kept apart from the row views.
        rowBox(list, 0).performClick();

        list.setSelection(20);
        // Lays the list out again so setSelection takes effect.
        selectionList();
        assertEquals(20, list.getFirstVisiblePosition());
        press(R.id.positiveButton);
        assertEquals("Tax 0,Tax 29", names(picked));
    }

    @Test
    @Config(qualifiers = "large")
    public void gstPageSetsRatesFromQuickButtonsWithTypeAndHsn() throws Exception {
        store.add(new Tax(null, "VAT", "5.00", true, 0, null));
        JSONArray saved = new JSONArray()
                .put(new Tax(null, "CGST", "9", true, 1, "1006").toJson())
                .put(new Tax(null, "SGST", "9", true, 1, "1006").toJson());
        showPicker(saved);

        ViewPager pager = picker.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(context.getString(R.string.tax_configure), pager.getAdapter().getPageTitle(0));
        View page = picker.getView();
        EditText cgst = page.findViewById(R.id.cgstField);
        EditText sgst = page.findViewById(R.id.sgstField);
        EditText igst = page.findViewById(R.id.igstField);
        EditText hsn = page.findViewById(R.id.hsnField);
        // the saved GST taxes fill the page
        assertEquals("9.00", cgst.getText().toString());
        assertEquals("9.00", sgst.getText().toString());
        assertEquals("", igst.getText().toString());
        assertEquals("1006", hsn.getText().toString());
        assertTrue(((android.widget.RadioButton) page.findViewById(R.id.inclusiveRadio)).isChecked());
        assertEquals(View.VISIBLE, page.findViewById(R.id.hsnLayout).getVisibility());

        // with CGST or SGST focused a per-part rate goes to both, otherwise the full rate to IGST
        igst.requestFocus();
        page.findViewById(R.id.sixCGSTButton).performClick();
        assertEquals("", cgst.getText().toString());
        assertEquals("6.0", igst.getText().toString());
        cgst.requestFocus();
        page.findViewById(R.id.twoPointFiveSGSTButton).performClick();
        assertEquals("2.5", cgst.getText().toString());
        assertEquals("2.5", sgst.getText().toString());
        assertEquals("", igst.getText().toString());
        // Choosing exclusive and a new HSN code before OK changes what is returned.
        page.findViewById(R.id.exclusiveRadio).performClick();
        hsn.setText("2106");

        press(R.id.positiveButton);
        assertEquals(1, pickedCode);
        // Only the GST page's taxes come back, SGST before CGST; the stored VAT was not ticked.
        assertEquals("SGST,CGST", names(picked));
        JSONObject sgstTax = picked.getJSONObject(0);
        // The rate is returned with two decimals, "2.50", together with type 0 and the new HSN
        // code.
        assertEquals("2.50", sgstTax.getString("percent"));
        assertEquals(0, sgstTax.getInt("type"));
        assertEquals("2106", sgstTax.getString("hsncode"));
    }
}
