/*
 * Tests three settings dialogs by what they leave in SettingsStore. CustomSpinnerFragment stores
 * the bill title and number prefix; its last title entry opens an AlertDialog for a typed title.
 * TermsDialogFragment stores a due-date mode and day count, with day-count validation.
 * CountryPickerDialog stores the country and language, preselecting the country of the saved
 * company. Each dialog is opened a second time where needed to check that it reads back what it
 * saved.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.account.CompanyStore;
import app.invoice.Company;
import app.storage.SettingsStore;
import app.util.AppUtils;
import testsupport.Singletons;

/** The settings screen's local choice dialogs, hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    private Context context;
    private SettingsStore settings;
    private AppCompatActivity host;

    @Before
    public void setUp() {
        // Resetting singletons starts each test with empty settings, so every default in the
        // getters below applies.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStore.getInstance(context);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draining the looper commits the dialog so its view exists before the test looks at it.
     */
    private View show(DialogFragment dialog, String tag) {
        dialog.show(host.getSupportFragmentManager(), tag);
        idle();
        return dialog.getView();
    }

    private String key(int id) {
        return context.getString(id);
    }

    /**
     * The drain lets the spinner's selection callback run before the next step reads its effects.
     */
    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void spinnerChoicesTakeCustomTypedValues() {
        View view = show(CustomSpinnerFragment.newInstance(), "title");
        Spinner titles = view.findViewById(R.id.primarySpinner);
        Spinner prefixes = view.findViewById(R.id.secondarySpinner);
        // Three listed titles plus the last entry, which asks for a typed one.
        assertEquals(4, titles.getCount());

        // the last entry asks for a typed title, which then heads the list
        pick(titles, titles.getCount() - 1);
        // The typed-title prompt is the latest AlertDialog, and its content view is the EditText.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Estimate");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed title is added at the head, so the count goes from 4 to 5 and "Estimate"
        // becomes the selection.
        assertEquals(5, titles.getCount());
        assertEquals("Estimate", titles.getSelectedItem().toString());

        pick(prefixes, 1);
        view.findViewById(R.id.okButton).performClick();
        idle();
        // A typed title is stored as text with index -1; a listed prefix stores its position, here
        // 1, with no text.
        assertEquals("Estimate", settings.getString(key(R.string.KEY_custom_prefix_global), null));
        assertEquals(-1, settings.getInt(key(R.string.KEY_custom_integer_prefix), 0));
        assertNull(settings.getString(key(R.string.KEY_custom_number_global), null));
        assertEquals(1, settings.getInt(key(R.string.KEY_custom_number_prefix), 0));

        // next time the typed title is offered first and chosen; picking a listed one drops it
        View again = show(CustomSpinnerFragment.newInstance(), "title");
        Spinner titlesAgain = again.findViewById(R.id.primarySpinner);
        assertEquals("Estimate", titlesAgain.getSelectedItem().toString());
        // Prefix position 1 is "BILL", restored from the stored index.
        assertEquals("BILL", ((Spinner) again.findViewById(R.id.secondarySpinner)).getSelectedItem().toString());
        // The typed title heads the list, so position 2 stores index 2 − 1 = 1 and the typed text
        // is cleared.
        pick(titlesAgain, 2);
        again.findViewById(R.id.okButton).performClick();
        idle();
        assertNull(settings.getString(key(R.string.KEY_custom_prefix_global), null));
        assertEquals(1, settings.getInt(key(R.string.KEY_custom_integer_prefix), 0));
    }

    @Test
    public void dueDateRuleIsStoredForTheBillScreen() {
        View view = show(TermsDialogFragment.newInstance(), "select_due_date");
        // With nothing stored, the days mode is checked by default.
        assertTrue(((RadioButton) view.findViewById(R.id.radioDays)).isChecked());

        view.findViewById(R.id.btnSaveTerm).performClick();
        idle();
        // An empty day count sets an error on the field and stores nothing; the -1 default is
        // still read back.
        assertNotNull(((EditText) view.findViewById(R.id.edtNumDays)).getError());
        assertEquals(-1, settings.getInt(key(R.string.termDaysKey), -1));

        ((EditText) view.findViewById(R.id.edtNumDays)).setText("15");
        view.findViewById(R.id.btnSaveTerm).performClick();
        idle();
        // Days mode is stored as 1 and the count 15 under its own key.
        assertEquals(1, settings.getInt(key(R.string.termDaysKey), -1));
        assertEquals(15, settings.getInt(key(R.string.termValuekey), -1));

        View again = show(TermsDialogFragment.newInstance(), "select_due_date");
        assertEquals("15", ((EditText) again.findViewById(R.id.edtNumDays)).getText().toString());
        ((RadioButton) again.findViewById(R.id.radioMode3)).setChecked(true);
        ((EditText) again.findViewById(R.id.edtNumDays)).setText("x");
        again.findViewById(R.id.btnSaveTerm).performClick();
        idle();
        assertEquals(3, settings.getInt(key(R.string.termDaysKey), -1));
    }

    @Test
    public void aBadDayCountLeavesTheRuleAsItWas() {
        settings.putInt(key(R.string.termDaysKey), 2);
        View view = show(TermsDialogFragment.newInstance(), "select_due_date");
        // The stored mode 2 chooses the radio button that starts checked.
        assertTrue(((RadioButton) view.findViewById(R.id.radioMode2)).isChecked());
        ((RadioButton) view.findViewById(R.id.radioDays)).setChecked(true);
        ((EditText) view.findViewById(R.id.edtNumDays)).setText("99999999999");
        view.findViewById(R.id.btnSaveTerm).performClick();
        idle();
        assertNotNull(((EditText) view.findViewById(R.id.edtNumDays)).getError());

        view.findViewById(R.id.btnCancelTerm).performClick();
        idle();
        // Cancelling after the error leaves the earlier mode 2 in place.
        assertEquals(2, settings.getInt(key(R.string.termDaysKey), -1));
    }

    @Test
    public void countryAndLanguageAreStored() {
        // A saved company with country "US" makes the picker open on United States.
        CompanyStore.getInstance(context).saveCompany(new Company("Shop", "pub-1", "tok-1", 1, "Asha", null, null,
                "google", null, null, 1, "pub-1", "US", 5L));
        CountryPickerDialog dialog = CountryPickerDialog.newInstance();
        final boolean[] dismissed = {false};
        dialog.setDismissListener(() -> dismissed[0] = true);
        View view = show(dialog, "regional_dialog");
        Spinner countries = view.findViewById(R.id.country_spinner);
        assertEquals("United States", countries.getSelectedItem().toString());

        // India is found by its label; if it were missing, india would stay -1 and be passed to
        // setSelection.
        int india = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if ("India".equals(countries.getItemAtPosition(i))) india = i;
        }
        pick(countries, india);
        // Language position 2 is stored as the code "hi".
        pick((Spinner) view.findViewById(R.id.language_spinner), 2);
        view.findViewById(R.id.dialog_proceedbutton).performClick();
        idle();

        // Proceeding both calls the dismiss listener and removes the dialog.
        assertTrue(dismissed[0]);
        assertFalse(dialog.isAdded());
        assertEquals("IN", AppUtils.getCountryCode(context, null));
        // stored where the settings and sign-in screens read the language
        assertEquals("hi", settings.getString(key(R.string.pref_language), null));
        // The languageReset flag is set together with the language.
        assertTrue(settings.getBoolean(key(R.string.languageReset), false));
    }
}
