/*
 * Shows one customer's bills and details in two swipeable tabs and routes toolbar actions for that
 * customer. The customer token comes from the launching intent; onCreate uses it for the title and
 * to look up the phone number, and the pager adapter passes it to both pages. The adapter also
 * records the bills page in currentFragment, which the search box and onActivityResult use to
 * forward filter text and payment results. The menu opens bill, order and sales creation, payment
 * marking, dialling, settings and a report dialog.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.BillConversationFragment;

import app.storage.CustomerRepository;
import app.storage.SyncStatusStore;

import app.dialogs.DateRangeDialog;
import app.dialogs.CustomerDetailsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppUtils;

public class BillConversationActivity extends BaseActivity {

    private BillPagerAdapter pagerAdapter;
    /**
     * Holds the bills page as last created or restored by the adapter. It is null until the pager
     * builds page 0 and is cast to BillConversationFragment wherever it is used.
     */
    private Fragment currentFragment;
    private String customerToken = null;
    private String customerPhone = null;
    /**
     * Kept from onCreateOptionsMenu so page changes can show or hide the search item; it is null
     * until the menu exists.
     */
    private Menu optionsMenu;
    private CustomerRepository store = null;
    private ViewPager viewPager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 123 and 2002 are forwarded to the bills page, so this relies
        // on the pager having already set currentFragment.
        if (requestCode == 123 || requestCode == 2002) {
            ((BillConversationFragment) currentFragment).onPaymentResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill_conversation);
        store = CustomerRepository.getInstance(this);

        HashMap<String, String> eventData = new HashMap<String, String>();
        eventData.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", eventData);

        // Without extras the token stays null and the screen opens anyway. With extras but no
        // token, finish() is called, yet the setup below still runs because finish does not return
        // from onCreate.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            customerToken = bundle.getString("customertoken", null);
            if (customerToken != null) {
                setTitle(AppUtils.getCustomerName(this, customerToken));
                // The phone number may be null; the call item is then hidden and dialling is
                // skipped.
                customerPhone = store.getPhoneNumber(customerToken);
            } else {
                finish();
            }
        }

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new BillPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.billsPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The menu can be created after a page is first selected, so a null menu is
                // skipped here.
                if (optionsMenu != null) {
                    // Search filters only the bills list, so it is shown on page 0 and hidden on
                    // the details page.
                    switch (position) {
                        case 0:
                            optionsMenu.findItem(R.id.menuSearch).setVisible(true);
                            break;
                        default:
                            optionsMenu.findItem(R.id.menuSearch).setVisible(false);
                    }
                }
            }
        });

        TabLayout customerTabs = findViewById(R.id.customerTabs);
        customerTabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bills, menu);

        ArrayList<String> regIds = SyncStatusStore.getInstance(this).getNumbers();

        // The call action is hidden when there is no phone number or when the number appears in
        // the list from SyncStatusStore.
        if (customerPhone == null || regIds.contains(customerPhone)) {
            menu.findItem(R.id.menuCall).setVisible(false);
        }

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuSearch));

        // When the search item has no action view, no search handler is attached and typing
        // filters nothing.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to the SearchView's default handling;
                    // filtering already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change of text refilters the bills page; before that page exists the
                    // text is ignored.
                    if (currentFragment != null) {
                        ((BillConversationFragment) currentFragment).filterBills(newText);
                    }
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menuPayment:
                showPaymentOptionsDialog();
                break;
            case R.id.menuCall:
                if (customerPhone != null) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + customerPhone));
                    startActivity(intent);
                }
                break;
            // Bill, order and sales all open GenerateBillActivity and differ only in the type
            // extra: 1, 2 and 3 respectively, each with the token under "customertoken".
            case R.id.menuBill:
                intent = new Intent(this, GenerateBillActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", 1);
                intent.putExtra("customertoken", customerToken);
                startActivity(intent);
                break;
            case R.id.menuSettings:
                // by name until SettingsActivity is in the build (as NotificationManagerService opens HomeActivity)
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menuOrder:
                intent = new Intent(this, GenerateBillActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", 2);
                intent.putExtra("customertoken", customerToken);
                startActivity(intent);
                break;
            case R.id.menuSales:
                intent = new Intent(this, GenerateBillActivity.class);
                intent.putExtra("type", 3);
                intent.putExtra("customertoken", customerToken);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.menuReport:
                showReport();
                break;
        }

        // The base class is still called for every item, including ones not matched above such as
        // the home button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mark a bill as being fully paid
     */
    private void markPaidFull(AlertDialog dlg, View v) {
        Intent intent = new Intent(BillConversationActivity.this,
                MarkInvoicePaidActivity.class);
        // MarkInvoicePaidActivity receives the token under "customer_token" with type 1 for a full
        // payment; markPaidPartial sends type 2 with the same key.
        intent.putExtra("customer_token", customerToken);
        intent.putExtra("type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The dialog closes once the activity is started; v is not used.
        dlg.dismiss();
    }

    /**
     * Mark a partial payment
     */
    private void markPaidPartial(AlertDialog dlg, View v) {
        Intent intent = new Intent(BillConversationActivity.this,
                MarkInvoicePaidActivity.class);
        intent.putExtra("customer_token", customerToken);
        intent.putExtra("type", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        dlg.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> eventData = new HashMap<String, String>();
        eventData.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", eventData);
    }

    private void showPaymentOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View payOptions = getLayoutInflater()
                .inflate(R.layout.dialog_payment_options, null);
        builder.setView(payOptions);

        TextView markPaidFull = payOptions.findViewById(R.id.markPaidFull);
        TextView markPaidPartially = payOptions.findViewById(R.id.markPaidPartially);

        // The listeners are attached after show() so each lambda can capture the dialog and
        // dismiss it when an option is picked.
        AlertDialog dlg = builder.show();

        markPaidFull.setOnClickListener((View v) -> {
            markPaidFull(dlg, v);
        });

        markPaidPartially.setOnClickListener((View v) -> {
            markPaidPartial(dlg, v);
        });
    }

    /**
     * Show the report dialog for a customer
     */
    private void showReport() {
        DateRangeDialog dlg = DateRangeDialog
                .newInstance(3, customerToken);
        // Shown through the fragment manager under the tag "report", so the dialog is restored
        // with the activity.
        dlg.show(getSupportFragmentManager(),
                "report");
    }

    /**
     * Adapter to manage fragments for the view pager
     * contains bills and customer details fragments
     */
    public class BillPagerAdapter extends FragmentPagerAdapter {

        public BillPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: getPageTitle and getItem map 0 to the bills page and 1 to
            // customer details, and return null for any other position.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String ret = null;
            switch (position) {
                case 0:
                    ret = getString(R.string.bills);
                    break;
                case 1:
                    ret = getString(R.string.customer_details);
                    break;
            }
            return ret;
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fmt = null;
            switch (pos) {
                case 0:
                    // Creating the bills page also records it, so the search box and payment
                    // results can reach it.
                    fmt = currentFragment = BillConversationFragment
                            .newInstance(customerToken);
                    break;
                case 1:
                    fmt = CustomerDetailsFragment.newInstance(customerToken);
                    break;
            }
            return fmt;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            // A page the pager restores after the activity was re-created does not pass through
            // getItem, so the bills page is taken here as well.
            Object page = super.instantiateItem(container, position);
            if (position == 0) {
                currentFragment = (Fragment) page;
            }
            return page;
        }
    }
}
