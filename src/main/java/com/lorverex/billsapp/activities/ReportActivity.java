/*
 * Draws a bar chart of bill totals for one customer token, split into payables or receivables,
 * filtered by category and grouped by day or month over a chosen period. onCreate builds the
 * category list and configures a single renderer. It binds that renderer and a dataset to the
 * chart view and wires both buttons and both spinners so that any change calls refreshChart.
 * refreshChart queries BillDatabase for each date range's total and passes the list to drawChart,
 * which rewrites the renderer's labels and axis limits and repaints. The payables/receivables
 * choice lives in a static flag.
 */
package com.lorverex.billsapp.activities;

import androidx.appcompat.app.ActionBar;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorverex.billsapp.R;
import analytics.Analytics;
import app.invoice.Bill;
import app.storage.BillDatabase;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ReportActivity extends AppCompatActivity {

    private LinearLayout payablesButton;
    private LinearLayout receivablesButton;
    private Spinner categorySpinner;
    private Spinner durationSpinner;

    private ArrayList<String> categories = new ArrayList<>();

    /**
     * configureChart replaces this before the chart view is created. The view keeps the instance
     * passed to it, so drawChart's later edits to this field reach the drawn chart.
     */
    private XYMultipleSeriesRenderer chartConfig = new XYMultipleSeriesRenderer();
    private GraphicalView chartView;
    /**
     * Holds one series after each drawChart call, because drawChart clears it before adding the
     * new series.
     */
    private XYMultipleSeriesDataset chartData;

    /**
     * Static, so every instance shares it and it outlives the activity; onDestroy sets it back to
     * true.
     */
    private static boolean payablesSelected = true;
    /**
     * Passed as the first argument to every total query. It stays "%" unless the launching intent
     * carries extras, in which case the "customertoken" extra is used, or "%" if that key is
     * absent.
     */
    private String customerToken = "%";

    private ArrayAdapter<String> categoryAdapter;

    /**
     * Indexed by Calendar.MONTH, where 0 is January, to build chart titles.
     */
    private String[] monthNames = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    /**
     * Axis labels for yearly charts, indexed by month number in drawChart.
     */
    private String[] shortMonthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"};

    /**
     * Compared by ordinal with the duration spinner's selected position, so this constant order is
     * the order the code assumes for that spinner's entries.
     */
    private enum Duration {
        CURRENT_YEAR,
        LAST_YEAR,
        CURRENT_MONTH,
        LAST_MONTH
    }

    // Largest amount in the list, never below zero
    private Double maxValue(ArrayList<Double> amounts) {
        // An empty list returns 0.0; for [120.0, 0.0, 75.5] the result is 120.0. A null element
        // would throw when unboxed in the comparison.
        Double maxAmount = 0.0;
        for (Double amount : amounts) {
            if (amount > maxAmount) {
                maxAmount = amount;
            }
        }
        return maxAmount;
    }

    /**
     * Rebuilds the chart from values, one bar per element at x = 0..size-1, with tick labels
     * chosen by the duration spinner's current selection. The dataset is cleared and the
     * renderer's text labels removed first, so nothing from the previous period remains.
     */
    private void drawChart(String seriesTitle, ArrayList<Double> values) {
        int index = durationSpinner.getSelectedItemPosition();
        chartData.clear();
        chartConfig.clearXTextLabels();
        chartConfig.setYTitle(getString(R.string.txt_y_title_amount));
        // Zero automatic x labels, so only the text labels added below appear under the bars.
        chartConfig.setXLabels(0);
        // With the -0.5 minimum set in configureChart, ten values span -0.5 to 10, leaving room on
        // both sides of the bars.
        chartConfig.setXAxisMax((double) values.size());
        // The y axis tops out at the largest total. If every total is zero, the maximum is zero
        // too.
        chartConfig.setYAxisMax(maxValue(values).doubleValue());
        chartConfig.setShowGrid(false);
        chartConfig.setLabelsTextSize(24.0F);
        chartConfig.setAxisTitleTextSize(24.0F);
        chartConfig.setLegendTextSize(30.0F);

        XYSeries series = new XYSeries(seriesTitle);
        for (int i = 0; i < values.size(); i++) {
            // Monthly views label each bar with its day number, so index 0 shows "1".
            if (Duration.CURRENT_MONTH.ordinal() == index || Duration.LAST_MONTH.ordinal() == index) {
                chartConfig.addXTextLabel(i, Integer.toString(i + 1));
                series.add(i, values.get(i).doubleValue());
            }
            else if (Duration.CURRENT_YEAR.ordinal() == index) {
                // The yearly view starts at the current month one year back, so labels rotate from
                // it. In March (month 2), index 0 is "Mar", index 10 is "Jan" and index 12 wraps
                // back to "Mar".
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                chartConfig.addXTextLabel(i, shortMonthNames[(currentMonth + i) % 12]);
                series.add(i, values.get(i).doubleValue());
            }
            else if (Duration.LAST_YEAR.ordinal() == index) {
                // Last year runs January to December, so the index is the month itself.
                chartConfig.addXTextLabel(i, shortMonthNames[i]);
                series.add(i, values.get(i).doubleValue());
            }
        }
        chartData.addSeries(series);
        // Repaint after changing the dataset and renderer so the view shows the new data.
        chartView.repaint();
    }

    /**
     * Rebuilds the category spinner's backing list from the descriptions of the stored bills, with
     * "All" at position 0. refreshChart turns "All" into the wildcard "%".
     */
    private synchronized void loadCategories() {
        ArrayList<Bill> transactions = BillDatabase.getInstance(this).getAll();
        categories.clear();
        categories.add("All");
        for (Bill transaction : transactions) {
            String category = transaction.getDescription();
            String[] descItems = getResources().getStringArray(R.array.descItems);
            // The first and last descItems entries are left out. Every other description is added
            // once, however many transactions share it. A null description throws here.
            if(!category.equals(descItems[0]) && !category.equals(descItems[descItems.length - 1])
                    && !categories.contains(category)) {
                categories.add(category);
            }
        }
        // categories is the adapter's own list, so the adapter must be told after the list is
        // refilled in place.
        categoryAdapter.notifyDataSetChanged();
        // Resets the choice to "All" so the selection points at an entry that exists in the
        // rebuilt list.
        categorySpinner.setSelection(0, true);
    }

    // "1" selects payables, "0" receivables; "%" matches every category
    private void refreshChart() {
        // Each branch builds a list of totals, sets the x-axis title and passes a period title to
        // drawChart. A position matching no Duration constant leaves the chart as it was.
        int index = durationSpinner.getSelectedItemPosition();
        BillDatabase billRepository = BillDatabase.getInstance(this);
        if (Duration.CURRENT_MONTH.ordinal() == index) {
            ArrayList<Double> transactionList = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            // Today's day of month is the number of bars: on the 10th, there are ten ranges
            // covering day 1 to day 10.
            int numberOfDays = cal.get(Calendar.DATE);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // Each range runs from midnight of one day to midnight of the next, so element i
            // covers day i+1.
            for (int i = 0; i < numberOfDays; i++) {
                Date startDate = cal.getTime();
                cal.add(Calendar.DATE, 1);
                Date endDate = cal.getTime();

                // The selected category is read on each pass, and "All" becomes "%" so the query
                // matches every description.
                if (payablesSelected) {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "1", categorySelected, startDate, endDate));
                }
                else {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "0", categorySelected, startDate, endDate));
                }
            }
            // The loop leaves cal on the day after today; stepping back one day restores today's
            // month and year for the title.
            cal.add(Calendar.DATE, -1);
            chartConfig.setXTitle(getString(R.string.txt_x_title_dates));
            drawChart(getString(R.string.txt_current_month, monthNames[cal.get(Calendar.MONTH)],
                    cal.get(Calendar.YEAR)), transactionList);
        }
        else if (Duration.LAST_MONTH.ordinal() == index) {
            ArrayList<Double> transactionList = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            // Step back one month and then pin to the 1st. On 31 March, add first lands on the
            // last day of February and the set moves it to 1 February.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // One bar per day of that month (its own length, not the longest month's).
            int numberOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < numberOfDays; i++) {
                Date startDate = cal.getTime();
                cal.add(Calendar.DATE, 1);
                Date endDate = cal.getTime();

                if (payablesSelected) {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "1", categorySelected, startDate, endDate));
                }
                else {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "0", categorySelected, startDate, endDate));
                }
            }
            // The loop leaves cal on the 1st of the next month, so stepping back one month restores
            // the charted month for the title. For example, 1 February plus 28 days is 1 March, and
            // one month back is February.
            cal.add(Calendar.MONTH, -1);
            chartConfig.setXTitle(getString(R.string.txt_x_title_dates));
            drawChart(getString(R.string.txt_current_month, monthNames[cal.get(Calendar.MONTH)],
                    cal.get(Calendar.YEAR)), transactionList);
        }
        else if (Duration.CURRENT_YEAR.ordinal() == index) {
            ArrayList<Double> transactionList = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            // Rolling the year back keeps the current month, so after DATE is set the range starts
            // on the 1st of this month one year earlier.
            cal.roll(Calendar.YEAR, -1);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // Thirteen month-long ranges: for March of year Y they run from March Y-1 through
            // March Y, matching the 13 labels drawChart rotates from the current month.
            for (int i = 0; i < 13; i++) {
                Date startDate = cal.getTime();
                cal.add(Calendar.MONTH, 1);
                Date endDate = cal.getTime();

                if (payablesSelected) {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "1", categorySelected, startDate, endDate));
                }
                else {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "0", categorySelected, startDate, endDate));
                }
            }

            // Example in March of year Y: the loop starts at March Y-1 and ends at April Y.
            // Stepping back one month gives March Y, rolling back gives Y-1, and the title shows
            // Y-1 and Y.
            cal.add(Calendar.MONTH, -1);
            cal.roll(Calendar.YEAR, -1);
            chartConfig.setXTitle(getString(R.string.txt_x_title_months));
            // The title shows the year the range starts in and the following year.
            drawChart(getString(R.string.txt_current_month_1, cal.get(Calendar.YEAR),
                    cal.get(Calendar.YEAR) + 1), transactionList);
        }
        else if (Duration.LAST_YEAR.ordinal() == index) {
            ArrayList<Double> transactionList = new ArrayList<>();

            Calendar cal = Calendar.getInstance();
            // Together with the next two sets, this moves to 1 January of the previous year, so
            // the loop below covers that whole calendar year.
            cal.roll(Calendar.YEAR, -1);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // getMaximum(MONTH) is 11 for the Gregorian calendar, so this makes twelve ranges,
            // January to December.
            for (int i = 0; i <= cal.getMaximum(Calendar.MONTH); i++) {
                Date startDate = cal.getTime();
                cal.add(Calendar.MONTH, 1);
                Date endDate = cal.getTime();

                if (payablesSelected) {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "1", categorySelected, startDate, endDate));
                }
                else {
                    String categorySelected = categorySpinner.getSelectedItem().toString();
                    if("All".equals(categorySelected))
                        categorySelected = "%";
                    transactionList.add(billRepository.getTotalAmount(customerToken, "0", categorySelected, startDate, endDate));
                }
            }
            // The loop ends on 1 January of the current year, and rolling back gives the charted
            // year for the title.
            cal.roll(Calendar.YEAR, -1);
            chartConfig.setXTitle(getString(R.string.txt_x_title_months));
            drawChart(getString(R.string.txt_current_year, cal.get(Calendar.YEAR)), transactionList);
        }
    }

    /**
     * Builds a new renderer with one gray bar-series renderer and fixed layout settings. drawChart
     * later overrides the text sizes, axis maxima and labels on each draw.
     */
    private void configureChart() {
        XYSeriesRenderer renderSeries = new XYSeriesRenderer();
        renderSeries.setColor(Color.GRAY);
        renderSeries.setDisplayChartValues(true);
        renderSeries.setChartValuesTextSize(10.0F);
        renderSeries.setFillPoints(true);
        renderSeries.setDisplayChartValuesDistance(10);
        renderSeries.setChartValuesSpacing(24.0F);
        renderSeries.setLineWidth(30.0F);

        // A new instance replaces the field's initial one, so this must run before the chart view
        // is created from chartConfig.
        chartConfig = new XYMultipleSeriesRenderer();
        chartConfig.setXLabels(0);
        chartConfig.setChartTitleTextSize(38.0F);
        chartConfig.setAxisTitleTextSize(34.0F);
        // Zoom and pan are allowed on the x axis only, so the y scale set by drawChart stays
        // fixed.
        chartConfig.setZoomEnabled(true, false);
        chartConfig.setPanEnabled(true, false);
        chartConfig.setShowLabels(true);
        chartConfig.setShowLegend(true);
        chartConfig.setAntialiasing(true);
        chartConfig.setShowAxes(true);
        chartConfig.setFitLegend(true);

        chartConfig.setBackgroundColor(0);
        chartConfig.setXLabelsAlign(Paint.Align.CENTER);
        chartConfig.setYLabelsAlign(Paint.Align.LEFT);
        chartConfig.setTextTypeface("sans_serif", Typeface.BOLD);
        chartConfig.setYLabels(10);
        // drawChart overwrites this with the largest total on each draw.
        chartConfig.setYAxisMax(4000.0);
        chartConfig.setXAxisMin(-0.5);
        chartConfig.setBarSpacing(1.0);
        chartConfig.setLegendHeight(0);
        chartConfig.setMarginsColor(getResources().getColor(R.color.transparent_background));
        chartConfig.setApplyBackgroundColor(true);
        chartConfig.setMargins(new int[]{30, 30, 30, 30});
        chartConfig.addSeriesRenderer(renderSeries);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        HashMap<String, String> logParams = new HashMap<>();
        logParams.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", logParams);

        // getExtras returns null when the intent has no extras, and customerToken then keeps its
        // "%" default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customerToken = extras.getString("customertoken", "%");
        }

        ActionBar _actionBar = getSupportActionBar();
        if(_actionBar != null)
            _actionBar.setDisplayHomeAsUpEnabled(true);

        LinearLayout chartLayout = findViewById(R.id.chart);
        payablesButton = findViewById(R.id.payables);
        receivablesButton = findViewById(R.id.receivables);

        categorySpinner = findViewById(R.id.categories);

        durationSpinner = findViewById(R.id.duration);

        // The adapter wraps the categories list itself, which loadCategories refills in place.
        categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        // Runs after setAdapter, so the adapter exists when loadCategories notifies it and selects
        // position 0.
        loadCategories();

        // Must come before getBarChartView, which takes the renderer instance that configureChart
        // creates.
        configureChart();

        // An empty series, so the view has a dataset to draw before the first refreshChart.
        XYSeries expenses = new XYSeries(getString(R.string.txt_expenses));
        chartData = new XYMultipleSeriesDataset();
        chartData.addSeries(expenses);
        chartView = ChartFactory.getBarChartView(this, chartData, chartConfig, BarChart.Type.DEFAULT);
        // Index 0 places the chart first in its container layout.
        chartLayout.addView(chartView, 0);

        payablesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance(ReportActivity.this).logEvent("report_payable", null);
                payablesButton.setBackgroundColor(getResources().getColor(R.color.Coral));
                receivablesButton.setBackgroundColor(getResources().getColor(R.color.White));
                // The flag is set before refreshing so the new chart queries payables.
                payablesSelected = true;
                refreshChart();
            }
        });

        receivablesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance(ReportActivity.this).logEvent("report_receivable", null);
                receivablesButton.setBackgroundColor(getResources().getColor(R.color.Coral));
                payablesButton.setBackgroundColor(getResources().getColor(R.color.White));
                payablesSelected = false;
                refreshChart();
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int index, long id) {
                Analytics.getInstance(ReportActivity.this).logEvent("report_category", null);
                refreshChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int index, long pos) {
                Analytics.getInstance(ReportActivity.this).logEvent("report_duration", null);
                refreshChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Draws the first chart from the spinners' current selections and whatever value the
        // static flag holds.
        refreshChart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar behaves like the back button.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Returns the shared flag to payables when the activity is destroyed.
        payablesSelected = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a resume event named after the class, as onCreate does for creation.
        HashMap<String, String> logParams = new HashMap<>();
        logParams.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", logParams);
    }
}
