/*
 * Drives the report date-range dialog on a contact screen that has two saved customers. Dates are
 * picked through the platform DatePickerDialog, OK is pressed, and the intent the dialog starts is
 * checked. Some modes open their report directly. Others go through ReportsActivity, which route
 * launches so the test can see where it forwards and check that it finishes. A picked start day
 * becomes its first second and a picked end day becomes its last second.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.Gstr3bReportActivity;
import com.lorverex.billsapp.activities.ReportActivity;
import com.lorverex.billsapp.activities.ReportsActivity;
import com.lorverex.billsapp.activities.ViewContactActivity;
import com.lorverex.billsapp.activities.ViewInventoryReportActivity;
import com.lorverex.billsapp.activities.ViewLedgerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class DateRangeDialogTest {
    private Context context;
    private ViewContactActivity host;

    @Before
    public void setUp() {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        // These customers fill the report spinner; the ledger test selects position 0 and expects
        // the token "asha".
        CustomerRepository.getInstance(context).save(new CustomerInfo(null, "asha", "Asha Stores", null, null, null,
                "+919800000001", null, null, null, null, null, 0));
        CustomerRepository.getInstance(context).save(new CustomerInfo(null, "ravi", "Ravi Traders", null, null, null,
                null, null, null, null, null, null, 0));
        host = Robolectric.buildActivity(ViewContactActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DateRangeDialog show(int mode) {
        DateRangeDialog dialog = DateRangeDialog.newInstance(mode, null);
        dialog.show(host.getSupportFragmentManager(), "report");
        idle();
        return dialog;
    }

    /**
     * Taps the dialog's date button, takes the DatePickerDialog it opened as the latest dialog,
     * sets the date and confirms it. DatePicker months are zero-based, so (2025, 2, 1) arrives as
     * "2025-03-01".
     */
    private static void pick(DateRangeDialog dialog, int button, int year, int month, int day) {
        dialog.getDialog().findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the next started activity, or null if OK started nothing; customDatesNeedBothEnds
     * relies on the null.
     */
    private Intent ok(DateRangeDialog dialog) {
        dialog.getDialog().findViewById(R.id.reportOkButton).performClick();
        idle();
        return shadowOf(host).getNextStartedActivity();
    }

    /** What the reports screen opens for the request. */
    private static Intent route(Intent request) {
        // The reports screen must finish itself after forwarding; the intent it started is
        // returned.
        Activity reports = Robolectric.buildActivity(ReportsActivity.class, request).setup().get();
        assertTrue(reports.isFinishing());
        return shadowOf(reports).getNextStartedActivity();
    }

    @Test
    public void customerReportForPickedDatesOpensTheCustomersLedger() {
        DateRangeDialog dialog = show(3);
        pick(dialog, R.id.reportStartDateButton, 2025, 2, 1);
        // Day 31 of month 2 is March 31, which the ledger receives as "2025-03-31 23:59:59".
        pick(dialog, R.id.reportEndDateButton, 2025, 2, 31);
        ((Spinner) dialog.getDialog().findViewById(R.id.reportReportSpinner)).setSelection(0);
        idle();
        Intent request = ok(dialog);
        assertEquals(ReportsActivity.class.getName(), request.getComponent().getClassName());
        // Mode 3 goes to ReportsActivity under EXTRA_MODE instead of opening the ledger directly.
        assertEquals(3, request.getIntExtra(ReportsActivity.EXTRA_MODE, -1));

        Intent ledger = route(request);
        assertEquals(ViewLedgerActivity.class.getName(), ledger.getComponent().getClassName());
        assertEquals("asha", ledger.getStringExtra(ViewLedgerActivity.EXTRA_CUSTOMER_TOKEN));
        assertEquals("2025-03-01 00:00:00", ledger.getStringExtra(ViewLedgerActivity.EXTRA_FROM_DATE));
        // The end of the range travels under EXTRA_FROM_TO.
        assertEquals("2025-03-31 23:59:59", ledger.getStringExtra(ViewLedgerActivity.EXTRA_FROM_TO));
    }

    @Test
    public void eachModeOpensItsReport() {
        // Mode 32 opens the GSTR-3B report directly, with the dates under the plain keys
        // "from_date" and "from_to".
        DateRangeDialog gstr = show(32);
        pick(gstr, R.id.reportStartDateButton, 2025, 2, 1);
        pick(gstr, R.id.reportEndDateButton, 2025, 2, 31);
        Intent gstrReport = ok(gstr);
        assertEquals(Gstr3bReportActivity.class.getName(), gstrReport.getComponent().getClassName());
        assertEquals("2025-03-01 00:00:00", gstrReport.getStringExtra("from_date"));
        assertEquals("2025-03-31 23:59:59", gstrReport.getStringExtra("from_to"));

        // Mode 18 opens the inventory report directly with report type 2, and no dates are picked
        // first.
        Intent stockEntries = ok(show(18));
        assertEquals(ViewInventoryReportActivity.class.getName(), stockEntries.getComponent().getClassName());
        assertEquals(2, stockEntries.getIntExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 0));

        // Mode 17 reaches the same inventory screen only through ReportsActivity, and with type 1
        // instead.
        Intent stockSummary = route(ok(show(17)));
        assertEquals(ViewInventoryReportActivity.class.getName(), stockSummary.getComponent().getClassName());
        assertEquals(1, stockSummary.getIntExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 0));

        // Mode 2 is forwarded by ReportsActivity to the chart-style ReportActivity.
        Intent chart = route(ok(show(2)));
        assertEquals(ReportActivity.class.getName(), chart.getComponent().getClassName());
    }

    @Test
    public void customDatesNeedBothEnds() {
        DateRangeDialog dialog = show(0);
        pick(dialog, R.id.reportStartDateButton, 2025, 2, 1);
        // With only a start date, OK starts nothing and shows the invalid-end-date toast.
        assertNull(ok(dialog));
        assertEquals(context.getString(R.string.invalidEndDate), ShadowToast.getTextOfLatestToast());
    }
}
