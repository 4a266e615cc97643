/*
 * Checks the report screen's bar chart for one customer. setUp adds three payable bills on the 1st
 * of this month, two for "asha" and one for "ravi", and one receivable for "asha" dated now, then
 * opens the screen with "asha" as the customer token. Each test moves the duration or category
 * spinner or presses the receivables button, idling the main looper so the chart is rebuilt. It
 * then reads the first series of the screen's private chart dataset.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.lorverex.billsapp.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import app.util.AppUtils;
import testsupport.Bills;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    private Context context;
    private ReportActivity activity;
    private int today;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset so bills and stores from an earlier test cannot add to these
        // totals.
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        Calendar first = Calendar.getInstance();
        // today is read before the calendar moves to day 1. It is the bar count of the this-month
        // view, and today - 1 is the index of today's bar.
        today = first.get(Calendar.DAY_OF_MONTH);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 10);
        String firstDay = AppUtils.formatDate(first.getTime());
        // Only asha's bills count: 300 + 200 = 500 on day 1, while ravi's 1000 on the same day
        // never shows in her bars.
        Bills.add(context, "P1", "1", firstDay, 300, "asha", "Rent", null, null);
        Bills.add(context, "P2", "1", firstDay, 200, "asha", "Travel", null, null);
        Bills.add(context, "P3", "1", firstDay, 1000, "ravi", "Rent", null, null);
        Bills.add(context, "S1", "0", AppUtils.now(), 700, "asha", "Rent", null, null);
        activity = Robolectric.buildActivity(ReportActivity.class,
                new Intent(context, ReportActivity.class).putExtra("customertoken", "asha")).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    /**
     * The chart data is a private field of the activity, so it is read by reflection; series 0
     * holds the bars.
     */
    private XYSeries bars() {
        XYMultipleSeriesDataset chart = ReflectionHelpers.getField(activity, "chartData");
        return chart.getSeriesAt(0);
    }

    @Test
    public void customersPayablesAndReceivablesByMonthAndByDayFilteredByCategory() {
        // this year by month: the last of the 13 bars is this month
        XYSeries bars = bars();
        assertEquals(13, bars.getItemCount());
        // Index 12 is this month, so it totals asha's payables: 300 + 200 = 500.
        assertEquals(500, bars.getY(12), 0.001);

        select(R.id.duration, 2);
        bars = bars();
        // Duration position 2 gives one bar per day of this month up to today, so bar 0 is the
        // 1st.
        assertEquals(today, bars.getItemCount());
        assertEquals(500, bars.getY(0), 0.001);

        Spinner categories = activity.findViewById(R.id.categories);
        // The position of "Travel" comes from the spinner's own adapter, so category order does
        // not matter; only P2's 200 is left.
        select(R.id.categories, ((android.widget.ArrayAdapter<String>) categories.getAdapter()).getPosition("Travel"));
        assertEquals(200, bars().getY(0), 0.001);

        select(R.id.categories, 0);
        activity.findViewById(R.id.receivables).performClick();
        // The receivable S1 is dated now, so its 700 lands on bar today - 1 (index 0 on the 1st).
        assertEquals(700, bars().getY(today - 1), 0.001);
    }

    @Test
    public void lastMonthHasABarForEachOfItsDays() {
        select(R.id.duration, 3);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        // Day 1 is set before going back a month so the date stays valid; a 30-day last month must
        // give 30 bars.
        assertEquals(lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH), bars().getItemCount());
    }
}
