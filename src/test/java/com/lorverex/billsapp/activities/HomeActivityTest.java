/*
 * Robolectric tests of the home screen, covering its tabs and search, the actions of its grids and
 * menu, the alerts badge, the reminder alarm, logout, and the report tiles with their figures.
 * setUp clears the shared singletons, starts the providers and signs in to a stub backend, keeping
 * the company it returns. open() builds HomeActivity through setup, idles the main looper and
 * keeps the controller, so that tests can later recreate it or pause and resume it. tap() clicks a
 * grid cell and returns the next intent Home started. report() moves the date dialog to 1–10 March
 * 2025, confirms it and builds the ReportsActivity from the intent Home sends. shown() flattens
 * that screen into a list that can be compared.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.account.CompanyStore;
import app.dialogs.DateRangeDialog;
import app.dialogs.OrdersFragment;
import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.invoice.CompanyMessage;
import app.remote.OrdersFetcher;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import app.storage.SettingsStore;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.backend.Store;
import testsupport.Backend;
import testsupport.Bills;
import testsupport.Orders;
import testsupport.Screens;
import testsupport.Singletons;

/** Home: its tabs and search, the actions of its grid and menu, the reminder alarm, logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * This is the signed-in company from the stub backend. Its uniquecode appears in the shared
     * customer-id link, and its token is used to check that logout removed the session on the
     * server.
     */
    private Store.Company company;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.startProviders();
        company = Backend.signIn(ctx);
    }

    /**
     * Holds the controller from the latest open(), which later tests recreate, pause and resume.
     */
    private org.robolectric.android.controller.ActivityController<HomeActivity> controller;

    private HomeActivity open() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** A sale kept on the device: total, amount paid so far, day. */
    private void sale(String customer, double total, double paid, String day) {
        // The payment JSON is built only when something was paid. The status is "3" when paid
        // covers the total and "1" otherwise: sale(100, 100) gives "3", and sale(50, 20) gives
        // "1".
        String payments = paid > 0 ? "{\"paymentitems\":[{\"type\":\"Cash\",\"amount\":" + paid + "}]}" : null;
        // The bill id is built from customer and total, for example "b-c-1100.0", so every sale in
        // one test needs a different pair of customer and total.
        BillDatabase.getInstance(ctx).saveLocalBill(new Bill("b-" + customer + total, "Tea", day + " 10:00:00",
                String.valueOf(total), null, paid >= total ? "3" : "1", "{}", null, "1", null, "0", null, customer,
                null,
                "1", "g-" + total, day + " 10:00:00", payments, true, "{}", "{}", customer));
    }

    /** The menu of the home screen's tool bar. */
    private static android.view.Menu menu(HomeActivity home) {
        return ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static Intent started(HomeActivity home) {
        // Robolectric removes each started intent from its queue when it is read. Each call
        // therefore returns the next intent, or null when nothing more was started.
        return shadowOf(home).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static Intent tap(HomeActivity home, int grid, int position) {
        GridView view = home.findViewById(grid);
        // The click passes no view, only the position and the adapter's id. Idling afterwards lets
        // the click handler run before the started intent is read. Tiles that open a dialog start
        // nothing, so callers ignore the result.
        view.performItemClick(null, position, view.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return started(home);
    }

    @Test
    public void theTabsShowTheBillsByCustomerAndTheSalesWithSearch() {
        CustomerRepository.getInstance(ctx).addCustomer(new CustomerInfo("c-1", "9876543210", "Asha", null, 0));
        CustomerRepository.getInstance(ctx).addCustomer(new CustomerInfo("c-2", "9876501234", "Ravi", null, 0));
        sale("c-1", 100, 100, "2026-03-01");
        sale("c-1", 50, 20, "2026-03-02");
        sale("c-2", 80, 0, "2026-03-02");
        HomeActivity home = open();
        ViewPager pager = home.findViewById(R.id.pager);
        // The pager has four pages with orders at index 3, and Home opens on index 1, the
        // bills-by-customer list.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(ctx.getString(R.string.tab_title_orders), pager.getAdapter().getPageTitle(3));
        assertEquals(1, pager.getCurrentItem());

        ListView customers = home.findViewById(R.id.bill_contacts_list);
        assertEquals(2, customers.getCount());
        // Asha has bills of 100 and 50, which total 150; 100 + 20 was paid, so 30 is due.
        assertEquals("2 bills · total 150.00 · due 30.00",
                ((java.util.Map) customers.getItemAtPosition(0)).get("summary"));
        SearchView search = (SearchView) menu(home).findItem(R.id.action_search).getActionView();
        // Setting the query without submitting filters the list at once. "rav" matches "Ravi"
        // regardless of case.
        search.setQuery("rav", false);
        assertEquals(1, customers.getCount());
        assertEquals("Ravi", ((java.util.Map) customers.getItemAtPosition(0)).get("name"));

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The sales tab adds up all three sales (100 + 50 + 80 = 230). Days are listed newest
        // first, so 2026-03-02 shows 2 sales totalling 130.
        assertEquals("All sales: 230.00", ((TextView) home.findViewById(R.id.sales_total)).getText().toString());
        ListView days = home.findViewById(R.id.sales_days);
        assertEquals("2026-03-02: 2 sales, 130.00", days.getItemAtPosition(0));
        assertEquals("2026-03-01: 1 sales, 100.00", days.getItemAtPosition(1));
    }

    @Test
    public void aPaymentResultAfterARotationRefreshesTheBillsTab() {
        open();
        // recreate() stands in for a rotation and destroys the old instance, so the new one is
        // read back from the controller. The sale is stored only afterwards, which means the list
        // can show it only if the result with request code 123 reloads the tab.
        controller.recreate();
        HomeActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        sale("c-1", 100, 0, "2026-03-01");
        home.onActivityResult(123, Activity.RESULT_OK, null);
        ListView customers = home.findViewById(R.id.bill_contacts_list);
        assertEquals(1, customers.getCount());
    }

    @Test
    public void theOrdersTabIsSearchedToo() throws Exception {
        Orders.place(company, "Asha", "9876543210", "Leave at the door", "Tea", 2, 100.0);
        Orders.place(company, "Ravi", "9123456780", "Ring twice", "Soap", 1, 50.0);
        // Fetching moves the orders placed on the stub backend onto the device before Home opens,
        // so the orders tab has rows to show.
        assertTrue(new OrdersFetcher(ctx).fetchOrders());
        HomeActivity home = open();
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        OrdersFragment orders = null;
        // Every fragment is checked and the last OrdersFragment found is kept. It is then copied
        // into an effectively final local so the settle lambdas can capture it.
        for (androidx.fragment.app.Fragment page : home.getSupportFragmentManager().getFragments()) {
            orders = page instanceof OrdersFragment ? (OrdersFragment) page : orders;
        }
        OrdersFragment tab = orders;
        // settle is given a condition to wait for instead of an immediate assertion, because the
        // rows may not be in place straight after the tab is shown.
        Orders.settle(() -> Orders.rows(tab).size() == 2);
        SearchView search = (SearchView) menu(home).findItem(R.id.action_search).getActionView();
        search.setQuery("ravi", false);
        Orders.settle(() -> Orders.rows(tab).size() == 1);
    }

    @Test
    public void eachActionOfTheHomeGridOpensItsScreen() {
        HomeActivity home = open();
        ViewPager pager = home.findViewById(R.id.pager);
        // The action grids are on page 0, so the pager is switched there before any tap.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Main-grid cells 0 to 2 all open GenerateBillActivity, with "type" extras 2, 1 and 3 in
        // that order. Cell 3 opens AddExpenseActivity with action 1.
        Intent estimate = tap(home, R.id.main_grid_view, 0);
        assertEquals(GenerateBillActivity.class.getName(), screen(estimate));
        assertEquals(2, estimate.getIntExtra("type", 0));
        assertEquals(1, tap(home, R.id.main_grid_view, 1).getIntExtra("type", 0));
        assertEquals(3, tap(home, R.id.main_grid_view, 2).getIntExtra("type", 0));
        Intent expense = tap(home, R.id.main_grid_view, 3);
        assertEquals(AddExpenseActivity.class.getName(), screen(expense));
        assertEquals(1, expense.getIntExtra("action", 0));
        assertEquals(ViewSubscriptionsActivity.class.getName(), screen(tap(home, R.id.main_grid_view, 4)));
        assertEquals(PosInvoicingActivity.class.getName(), screen(tap(home, R.id.main_grid_view, 5)));
        assertEquals(AddPaymentActivity.class.getName(), screen(tap(home, R.id.main_grid_view, 6)));

        // The first cell of the second grid opens a chooser that wraps a text intent carrying
        // sharing_body.
        Intent share = tap(home, R.id.second_grid_view, 0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(ctx.getString(R.string.sharing_body),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the reports open their date dialog in the report's mode
        int[] modes = {3, 0, 1, 13, 16};
        // Each report tile shows a DateRangeDialog tagged "report" whose "mode" argument matches
        // the array at the same index. Each dialog is dismissed and the looper idled so that the
        // next lookup finds the new one.
        for (int i = 0; i < modes.length; i++) {
            tap(home, R.id.third_grid_view, i);
            DialogFragment report = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("report");
            assertTrue(report instanceof DateRangeDialog);
            assertEquals(modes[i], report.requireArguments().getInt("mode"));
            report.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sixth report tile has no date dialog here. With no plan code set, it switches the
        // pager to the sales tab at index 2, whereas the paid-plan test shows export options for
        // it.
        tap(home, R.id.third_grid_view, 5);
        assertEquals(2, pager.getCurrentItem());

        // Each cell of the fourth grid, in this order, opens the matching settings or list screen.
        Class<?>[] screens = {ViewContactActivity.class, ItemListActivity.class, InventoryPreferences.class,
                ViewProfileActivity.class, ViewFormatActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), screen(tap(home, R.id.fourth_grid_view, i)));
        }
    }

    @Test
    public void theMenuSharesRatesInvitesAndShowsTheAlerts() {
        // A single stored message makes the alerts badge read "1" and visible.
        app.storage.CompanyMessageStore messages = app.storage.CompanyMessageStore.getInstance(ctx);
        messages.addMessage(new CompanyMessage("m-1", "Welcome", "[{\"text\":\"Hello\"}]", "2026-03-01 10:00:00", null, "[]",
                "1", "2", null, null));
        HomeActivity home = open();
        TextView badge = menu(home).findItem(R.id.action_alerts).getActionView()
                .findViewById(R.id.cart_badge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        shadowOf(home).clickMenuItem(R.id.action_share_customer_id);
        // The shared text is URL-encoded ("%2C" for the comma, "%20" for spaces) and ends with the
        // company's uniquecode.
        assertEquals(ctx.getString(R.string.whatsapp_url) + "Hello%2C%20My%20customer%20id%20is%3A%20"
                + company.uniquecode,
                started(home).getDataString());
        shadowOf(home).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=com.lorverex.billsapp", started(home).getDataString());
        // Rating opens the store link for the app's package and also records key_app_rated as
        // true.
        assertTrue(SettingsStore.getInstance(ctx).getBoolean(ctx.getString(R.string.key_app_rated), false));
        shadowOf(home).clickMenuItem(R.id.action_invite);
        assertEquals(ctx.getString(R.string.sharing_body),
                ((Intent) started(home).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        menu(home).findItem(R.id.action_alerts).getActionView().performClick();
        assertEquals(AlertActivity.class.getName(), screen(started(home)));
        // The alerts screen is built here because starting an intent does not run it under
        // Robolectric. Its first row shows the "Hello" text from the message JSON.
        AlertActivity alerts = Robolectric.buildActivity(AlertActivity.class).setup().get();
        ListView list = alerts.findViewById(R.id.alerts_list);
        assertEquals("Hello", ((java.util.Map) list.getItemAtPosition(0)).get("text"));
        // After the alerts screen has been built, pausing and resuming Home must hide the badge,
        // since the one message is no longer counted.
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void theDailyReminderFollowsTheReminderSettings() {
        SettingsStore settings = SettingsStore.getInstance(ctx);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // While reminders are off, opening Home schedules no alarm. Once they are on with time
        // "18:30", a second open() schedules one for 18:30 local time.
        settings.putBoolean(ctx.getString(R.string.enable_sms_reminders), false);
        open();
        assertNull(alarms.getNextScheduledAlarm());

        settings.putBoolean(ctx.getString(R.string.enable_sms_reminders), true);
        settings.putString(ctx.getString(R.string.sms_reminder_time), "18:30");
        open();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    /**
     * A depth-first search for the first CheckBox anywhere in the view tree. It returns null when
     * the tree has none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndGoesBackToSignIn() throws Exception {
        HomeActivity home = open();
        shadowOf(home).clickMenuItem(R.id.action_logout);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The logout dialog holds a checkbox, and this test ticks it before confirming. waitFor
        // then blocks until Home is finishing, because logout has to reach the stub server first.
        checkBox(dialog.getWindow().getDecorView()).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(home::isFinishing);

        assertTrue(home.isFinishing());
        // The company's token is gone on the server, no company is selected on the device, and
        // sign-in starts with CLEAR_TASK so that Home is not left behind it.
        assertNull(Backend.server().data().company(company.token));
        assertFalse(CompanyStore.getInstance(ctx).hasSelectedCompany());
        Intent signIn = started(home);
        assertEquals(LoginActivity.class.getName(), screen(signIn));
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Builds a payments JSON with a single Cash entry of the given amount and date. The date may
     * be null.
     */
    private static String payment(double amount, String date) throws Exception {
        return new JSONObject().put("paymentitems", new JSONArray().put(new JSONObject().put("type", "Cash")
                .put("amount", amount).put("date", date))).toString();
    }

    /**
     * Asha's and Ravi's sales of 1 and 5 March 2025 (Tea at cost 30, Milk with no product), a
     * purchase, an expense, stock of Tea, and a sale and stock entry of 20 March, out of the range.
     */
    private void reportData() throws Exception {
        CustomerRepository.getInstance(ctx).addCustomer(new CustomerInfo("c-1", "9876543210", "Asha", null, 0));
        CustomerRepository.getInstance(ctx).addCustomer(new CustomerInfo("c-2", "9876501234", "Ravi", null, 0));
        // Tea is a product with price 50, cost 30 and token "p-tea". Bill lines tagged with that
        // token are costed at 30, and Milk has no product, so it adds no cost.
        ProductRepository.getInstance(ctx).saveProducts(Collections.singletonList(new LineItem("T1", "Tea", 50.0,
                "kg", null, null, "p-tea", null, null, false, 30, null, null, true, null, 0, 1, 0)));
        // Each tea line is 2 × 50 = 100. S2 adds a Milk line of 50, which brings its total to 150.
        JSONObject tea = Bills.line("Tea", 2, 50).put("itemtoken", "p-tea");
        Bills.add(ctx, "S1", "0", "2025-03-01 10:00:00", 100, "c-1", "Tea", Bills.detail(null, tea),
                payment(60, "2025-03-02 09:00:00"));
        Bills.add(ctx, "S2", "0", "2025-03-05 10:00:00", 150, "c-2", "Tea, Milk",
                Bills.detail(null, tea, Bills.line("Milk", 1, 50)), payment(50, "2025-03-06 09:00:00"));
        Bills.add(ctx, "S3", "0", "2025-03-20 10:00:00", 500, "c-1", "Tea", Bills.detail(null, tea),
                payment(500, "2025-03-20 10:00:00"));
        Bills.add(ctx, "P1", "1", "2025-03-03 10:00:00", 40, null, "Sugar", null, null);
        // An expense with no number, stored as type "1" and paid 25 in full. The summary shows it
        // as Expenses 25 and Paid 25, apart from the 40 purchase P1.
        Bills.add(ctx, null, "1", "2025-03-04 10:00:00", 25, null, "Rent", null, payment(25, null));
        // Stock entries of +10, −3 and +5. Only the first two fall on or before 10 March, so the
        // range holds 7 kg of Tea at cost 30, which is 210.
        double[] quantities = {10, -3, 5};
        String[] days = {"2025-03-02", "2025-03-05", "2025-03-20"};
        for (int i = 0; i < 3; i++) {
            InventoryStore.getInstance(ctx).addItem(new InventoryItem("p-tea", "g-" + i, "1", quantities[i], "30", null,
                    days[i] + " 10:00:00", null, null, null, "i-" + i));
        }
    }

    /** Picks 1 to 10 March 2025 in the report dialog Home shows, taps OK and opens what it asks for. */
    private Activity report(HomeActivity home) {
        DateRangeDialog dialog = (DateRangeDialog) home.getSupportFragmentManager().findFragmentByTag("report");
        // The loop runs twice, for day 1 and then day 10, setting the start button first and the
        // end button second. DatePicker months count from zero, so 2 means March.
        for (int day = 1; day <= 10; day += 9) {
            dialog.getDialog().findViewById(day == 1 ? R.id.reportStartDateButton : R.id.reportEndDateButton).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2025, 2, day);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        dialog.getDialog().findViewById(R.id.reportOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK does not show the report inside Home. It starts an intent, and the test builds
        // ReportsActivity from that same intent.
        Intent request = started(home);
        return Robolectric.buildActivity(ReportsActivity.class, request).setup().get();
    }

    /** The report's title, period, rows and total. */
    private static List<Object> shown(Activity report) {
        ListView list = report.findViewById(R.id.report_list);
        // The list starts with the screen title and period, then adds each row, and ends with the
        // total line.
        List<Object> rows = new ArrayList<>(Arrays.asList(report.getTitle().toString(),
                ((TextView) report.findViewById(R.id.report_period)).getText().toString()));
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        rows.add(((TextView) report.findViewById(R.id.report_total)).getText().toString());
        return rows;
    }

    @Test
    public void theReportTilesShowTheirFiguresForThePickedDates() throws Exception {
        reportData();
        HomeActivity home = open();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        String period = "01 Mar 2025 to 10 Mar 2025";
        // Sales are 100 + 150 = 250, received is 60 + 50 = 110, and the amount due is 250 − 110 =
        // 140. Cost of sales is 4 kg of Tea × 30 = 120, so profit is 130. S3 on 20 March is
        // outside the range.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Stock value", period, "Tea: 7.00 × 30.00 = 210.00", "Total: 210.00"),
                Arrays.asList("Summary", period, "Sales: 250.00", "Purchases: 40.00", "Expenses: 25.00",
                        "Received: 110.00", "Paid: 25.00", "Amount due: 140.00"),
                Arrays.asList("Profit", period, "Sales: 250.00", "Cost of sales: 120.00", "Profit: 130.00"),
                Arrays.asList("Sales", period, "01 Mar 2025 · No. S1 · Asha · 100.00",
                        "05 Mar 2025 · No. S2 · Ravi · 150.00", "Total: 250.00"),
                Arrays.asList("Payments of the day", period, "02 Mar 2025 · No. S1 · Asha · 60.00",
                        "06 Mar 2025 · No. S2 · Ravi · 50.00", "Total: 110.00"));
        // Report tiles 0 to 4 are tapped in the same order as the expected lists above.
        for (int i = 0; i < expected.size(); i++) {
            tap(home, R.id.third_grid_view, i);
            assertEquals(expected.get(i), shown(report(home)));
        }
    }

    @Test
    public void thePaidExportOptionsShowTheirReportsAndShareTheBillsAsASpreadsheet() throws Exception {
        reportData();
        // the paid plan, set here by the test
        SettingsStore.getInstance(ctx).putInt(ctx.getString(R.string.pref_plan_code), 9002);
        HomeActivity home = open();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        String period = "01 Mar 2025 to 10 Mar 2025";
        int[] options = {R.id.txn_report, R.id.item_report, R.id.party_report, R.id.date_report};
        // Transactions add sales and subtract purchases: 100 − 40 − 25 + 150 = 185. Items show Tea
        // as 2 + 2 = 4 units worth 200.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Transactions", period, "01 Mar 2025 · No. S1 · Tea · 100.00",
                        "03 Mar 2025 · No. P1 · Sugar · -40.00", "04 Mar 2025 · No. - · Rent · -25.00",
                        "05 Mar 2025 · No. S2 · Tea, Milk · 150.00", "Total: 185.00"),
                Arrays.asList("Items", period, "Tea: 4.00, 200.00", "Milk: 1.00, 50.00", "Total: 250.00"),
                Arrays.asList("Parties", period, "Asha: 1 sales, 100.00", "Ravi: 1 sales, 150.00", "Total: 250.00"),
                Arrays.asList("By date", period, "01 Mar 2025: 1 sales, 100.00", "05 Mar 2025: 1 sales, 150.00",
                        "Total: 250.00"));
        // The loop goes one step past the four options, and that last step picks xls_report.
        for (int i = 0; i <= options.length; i++) {
            tap(home, R.id.third_grid_view, 5);
            ShadowDialog.getLatestDialog().findViewById(i < options.length ? options[i] : R.id.xls_report).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Activity report = report(home);
            if (i < options.length) {
                assertEquals(expected.get(i), shown(report));
                continue;
            }
            // For the spreadsheet option, the report screen finishes and shares a text/csv stream
            // through the app's file provider. The "\A" delimiter reads the whole file as one
            // token. A description that contains a comma, "Tea, Milk", is written in quotes.
            assertTrue(report.isFinishing());
            Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/csv", share.getType());
            Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.lorverex.billsapp.fileprovider", file.getAuthority());
            java.util.Scanner in = new java.util.Scanner(ctx.getContentResolver().openInputStream(file), "UTF-8");
            String text = in.useDelimiter("\\A").next();
            in.close();
            assertEquals("Date,Number,Type,Customer,Description,Amount,Paid\n"
                    + "2025-03-01 10:00:00,S1,Sale,Asha,Tea,100.0,60.0\n"
                    + "2025-03-03 10:00:00,P1,Purchase,-,Sugar,40.0,0.0\n"
                    + "2025-03-04 10:00:00,,Purchase,-,Rent,25.0,25.0\n"
                    + "2025-03-05 10:00:00,S2,Sale,Ravi,\"Tea, Milk\",150.0,50.0\n", text);
        }
    }
}
