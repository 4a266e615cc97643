/*
 * Drives the tax list screen under Robolectric and reads results back from two places: TaxStore
 * and the laid-out RecyclerView rows. Each test first resets the shared singletons and then starts
 * the activity. Changes go through the TaxEditFragment found under the tag "add_tax". A helper
 * fills that fragment's fields and presses save, then drains the main looper so the save and the
 * list refresh finish before the asserts run. The tests cover adding, editing and deleting a tax,
 * refusing bad input, the checkbox that marks a default tax, the menu item that turns taxes off,
 * and rows recycled while scrolling.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.TaxEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.invoice.Tax;
import app.storage.SettingsStore;
import app.storage.TaxStore;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class TaxListActivityTest {
    private Context context;
    private TaxStore store;

    @Before
    public void setUp() {
        // Clears the singleton instances so that TaxStore.getInstance below gives a store with no
        // taxes from an earlier test. The first test relies on starting with an empty list.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        store = TaxStore.getInstance(context);
    }

    private TaxListActivity start() {
        TaxListActivity activity = Robolectric.buildActivity(TaxListActivity.class).setup().get();
        // Idles the main looper so that work posted during creation has run before the test looks
        // for it, such as opening the editor when the list is empty.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private TaxEditFragment editor(TaxListActivity activity) {
        // Posted fragment transactions only commit when the looper idles. Without this, the lookup
        // by tag could return null even though the editor was requested.
        shadowOf(Looper.getMainLooper()).idle();
        return (TaxEditFragment) activity.getSupportFragmentManager().findFragmentByTag("add_tax");
    }

    private void fillAndSave(TaxEditFragment editor, String name, String rate) {
        View view = editor.getView();
        ((EditText) view.findViewById(R.id.taxName)).setText(name);
        ((EditText) view.findViewById(R.id.taxPercentage)).setText(rate);
        // Pressing the save button is what triggers the save. The idle afterwards lets the
        // dismissal and the list refresh finish.
        view.findViewById(R.id.taxSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(TaxListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // 480 by 800 pixels. Without this, getChildAt would find no bound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void addsEditsAndDeletesTaxesThroughTheEditor() {
        TaxListActivity activity = start();
        // an empty list opens the editor for a new tax, which starts on "percent"
        TaxEditFragment editor = editor(activity);
        assertNotNull(editor);
        fillAndSave(editor, "VAT", "12.5");

        ArrayList<Tax> taxes = store.getAll();
        assertEquals(1, taxes.size());
        assertEquals("VAT", taxes.get(0).getName());
        // A rate typed as 12.5 is stored with two decimals as "12.50", and the row shows that
        // string followed by a percent sign.
        assertEquals("12.50", taxes.get(0).getPercentage());
        assertEquals(0, taxes.get(0).getType());
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("VAT", ((TextView) row.findViewById(R.id.NameText)).getText().toString());
        assertEquals("12.50%", ((TextView) row.findViewById(R.id.RateText)).getText().toString());

        // tapping the row edits that tax: rename it, make it flat
        row.performClick();
        editor = editor(activity);
        assertEquals("VAT", ((EditText) editor.getView().findViewById(R.id.taxName)).getText().toString());
        // Choosing the flat radio button before saving changes the stored type from 0 to 1, which
        // the assertion further down checks.
        editor.getView().findViewById(R.id.taxRadioFlat).performClick();
        fillAndSave(editor, "Service tax", "5");
        taxes = store.getAll();
        // There is still exactly one tax, so saving from a row's editor replaces that tax instead
        // of adding a second one.
        assertEquals(1, taxes.size());
        assertEquals("Service tax", taxes.get(0).getName());
        assertEquals("5.00", taxes.get(0).getPercentage());
        assertEquals(1, taxes.get(0).getType());
        assertEquals("Service tax", ((TextView) list(activity).getChildAt(0).findViewById(R.id.NameText)).getText().toString());

        // the editor's Delete removes it
        list(activity).getChildAt(0).performClick();
        // The menu lives on the editor's toolbar. The assertion checks that Delete is visible when
        // the editor was opened from an existing row.
        Toolbar toolbar = editor(activity).getView().findViewById(R.id.dialogTitle);
        MenuItem delete = toolbar.getMenu().findItem(R.id.action_delete);
        assertTrue(delete.isVisible());
        // Runs the menu action by its id, as a tap would, then idles so the store and the adapter
        // both show the removal.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, store.getAll().size());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void editorRefusesAnEmptyNameAnEmptyRateAndARateOutOfRange() {
        // The same editor receives four invalid saves in a row: an empty name, an empty rate, a
        // rate of 250 and a rate that is not a number.
        TaxEditFragment editor = editor(start());
        fillAndSave(editor, "", "5");
        fillAndSave(editor, "VAT", "");
        fillAndSave(editor, "VAT", "250");
        fillAndSave(editor, "VAT", "abc");
        // Nothing was stored and the fragment is still attached, so each refused save leaves the
        // editor open instead of dismissing it.
        assertEquals(0, store.getAll().size());
        assertTrue(editor.isAdded());
    }

    @Test
    public void checkboxMarksDefaultTaxesAndTheMenuSwitchesTaxesOff() {
        // This tax is stored with its selected flag set to true before the activity starts.
        // Because the list is not empty, no editor opens, which the null lookup confirms.
        store.add(new Tax(null, "VAT", "5.00", true, 0, null));
        TaxListActivity activity = start();
        assertNull(editor(activity));

        CheckBox box = list(activity).getChildAt(0).findViewById(R.id.CheckBox);
        assertTrue(box.isChecked());
        // Unchecking the row's box writes the change straight to the store. The stored tax reads
        // back as not selected.
        box.performClick();
        assertFalse(((Tax) store.getAll().get(0)).isSelected());

        // A bare MenuBuilder lets the test inflate the options menu without a real action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_tax);
        assertTrue(item.isChecked());
        // Selecting the item turns it from checked to unchecked and stores false under the tax
        // preference key. Because getBoolean is given true as its default, reading false proves
        // the value was actually written.
        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        assertFalse(SettingsStore.getInstance(context).getBoolean(context.getString(R.string.key_pref_tax), true));
    }

    @Test
    public void scrollingTheListLeavesEveryDefaultFlagAsStored() {
        for (int i = 0; i < 40; i++) {
            // Forty taxes, with the even indices selected, give more rows than the 800-pixel
            // height shows, so scrolling forces row holders to be recycled.
            store.add(new Tax(null, "Tax " + i, "1.00", i % 2 == 0, 0, null));
        }
        RecyclerView list = list(start());
        // rows are recycled: a reused row must not write its new state to the previous tax
        list.scrollBy(0, 3000);
        // Scrolling down and then part of the way back makes recycled holders bind to later taxes
        // and then to earlier ones before any flags are compared.
        list.scrollBy(0, -1500);
        ArrayList<Tax> taxes = store.getAll();
        for (int i = 0; i < 40; i++) {
            // The tax name is used as the assertion message, so a failure names the row whose flag
            // changed.
            assertEquals(taxes.get(i).getName(), i % 2 == 0, taxes.get(i).isSelected());
        }
    }
}
