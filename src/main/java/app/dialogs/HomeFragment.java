/*
 * Builds the home screen as four grids of GridMenuItem tiles and turns each tap into an activity
 * launch, a date-range report dialog or a call on the hosting HomeActivity. onCreate makes one
 * ItemGridAdapter per backing list. onCreateView attaches the adapters to the grids, fills the
 * lists through the populate methods, and sets click listeners that read the tapped item's id and
 * pass it to the matching onXItemSelected switch. A populate method changes what a grid shows by
 * clearing and refilling the shared list field and notifying that grid's adapter.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapters.ItemGridAdapter;
import app.invoice.GridMenuItem;
import app.util.AppUtils;
import app.helpers.IntentHelper;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddExpenseActivity;
import com.lorverex.billsapp.activities.AddPaymentActivity;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.HomeActivity;
import com.lorverex.billsapp.activities.InventoryPreferences;
import com.lorverex.billsapp.activities.ItemListActivity;
import com.lorverex.billsapp.activities.PosInvoicingActivity;
import com.lorverex.billsapp.activities.SettingsActivity;
import com.lorverex.billsapp.activities.ViewContactActivity;
import com.lorverex.billsapp.activities.ViewFormatActivity;
import com.lorverex.billsapp.activities.ViewProfileActivity;
import com.lorverex.billsapp.views.HomeGridView;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
    /**
     * Each adapter wraps the list field of the same rank. All four are created in onCreate, before
     * any populate method calls notifyDataSetChanged on them.
     */
    private ItemGridAdapter mainGridAdapter;
    private ItemGridAdapter secondGridAdapter;
    private ItemGridAdapter thirdGridAdapter;
    private ItemGridAdapter fourthGridAdapter;
    /**
     * Raw lists; the click listeners cast their entries back to GridMenuItem, so only that type
     * may be added.
     */
    private ArrayList mainItems = new ArrayList();
    private ArrayList secondItems = new ArrayList();
    private ArrayList thirdItems = new ArrayList();
    private ArrayList fourthItems = new ArrayList();
    /**
     * Set in onCreateView before populateSecondItems reads it. When true, the second grid and its
     * label are hidden and its list is left empty.
     */
    private boolean cloudMode = false;

    /**
     * The ids here are the keys onMainItemSelected switches on, so adding a tile or changing an id
     * needs a matching case there.
     */
    private void populateMainItems() {
        this.mainItems.clear();
        this.mainItems.add(new GridMenuItem(0, R.drawable.ic_estimate_blue_24dp, getString(R.string.menu_estimate)));
        this.mainItems.add(new GridMenuItem(1, R.drawable.ic_invoice_green_24dp, getString(R.string.menu_sales)));
        this.mainItems.add(new GridMenuItem(2, R.drawable.ic_purchase_orange_24dp, getString(R.string.menu_purchase)));
        this.mainItems.add(new GridMenuItem(3, R.drawable.ic_expense_brown_24dp, getString(R.string.menu_add_expense)));
        this.mainItems.add(new GridMenuItem(4, R.drawable.ic_cloud_24dp, getString(R.string.backup_restore)));
        this.mainItems.add(new GridMenuItem(5, R.drawable.ic_cash_register_24dp, getString(R.string.generate_quick_bill)));
        this.mainItems.add(new GridMenuItem(6, R.drawable.ic_payments_24dp, getString(R.string.menu_add_payment)));
        this.mainGridAdapter.notifyDataSetChanged();
    }

    private void populateSecondItems() {
        this.secondItems.clear();
        // Both tiles test the same flag, so in cloud mode the list ends up empty, matching the
        // grid that onCreateView hides.
        boolean cloud = this.cloudMode;
        if (!cloud) {
            this.secondItems.add(new GridMenuItem(0, R.drawable.ic_share_24dp, getString(R.string.share_via)));
        }
        if (!cloud) {
            this.secondItems.add(new GridMenuItem(1, R.drawable.ic_more_horiz_24dp, getString(R.string.view_more)));
        }
        this.secondGridAdapter.notifyDataSetChanged();
    }

    private void populateFourthItems() {
        this.fourthItems.clear();
        this.fourthItems.add(new GridMenuItem(0, R.drawable.ic_account_24dp, getString(R.string.heading_contacts)));
        this.fourthItems.add(new GridMenuItem(1, R.drawable.ic_view_list_24dp, getString(R.string.menu_items)));
        this.fourthItems.add(new GridMenuItem(2, R.drawable.ic_tune_24dp, getString(R.string.tax_slabs_settings)));
        this.fourthItems.add(new GridMenuItem(3, R.drawable.ic_profile_24dp, getString(R.string.profile_settings)));
        this.fourthItems.add(new GridMenuItem(4, R.drawable.ic_view_agenda_24dp, getString(R.string.views_and_formats)));
        this.fourthItems.add(new GridMenuItem(5, R.drawable.ic_settings_24dp, getString(R.string.pref_header_other)));
        this.fourthGridAdapter.notifyDataSetChanged();
    }

    /**
     * The subscription state is read on each call, so the two subscriber tiles appear only if a
     * subscription is active when the grid is filled. Skipped tiles leave gaps in the ids rather
     * than renumbering them. Without a subscription the list holds ids 0, 1, 2, 3, 4, 7, so
     * position 5 carries id 7 and opens the day book.
     */
    private void populateThirdItems() {
        boolean is_pro = AppUtils.hasActiveSubscription(getContext());
        this.thirdItems.clear();
        this.thirdItems.add(new GridMenuItem(0, R.drawable.ic_chart_24dp, getString(R.string.stocK_value_report)));
        this.thirdItems.add(new GridMenuItem(1, R.drawable.ic_summary_24dp, getString(R.string.summary_report)));
        this.thirdItems.add(new GridMenuItem(2, R.drawable.ic_article_24dp, getString(R.string.reports_profit)));
        this.thirdItems.add(new GridMenuItem(3, R.drawable.ic_sell_24dp, getString(R.string.sales_report)));
        this.thirdItems.add(new GridMenuItem(4, R.drawable.ic_currency_rupee_24dp, getString(R.string.PAY001)));
        if (is_pro)
            this.thirdItems.add(new GridMenuItem(5, R.drawable.ic_pro_report_24dp, getString(R.string.pro_report)));
        if (is_pro)
            this.thirdItems.add(new GridMenuItem(6, R.drawable.ic_payment_24dp, getString(R.string.purchase_report)));
        this.thirdItems.add(new GridMenuItem(7, R.drawable.ic_calendar_24dp, getString(R.string.pref_header_daybook)));
        this.thirdGridAdapter.notifyDataSetChanged();
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    private void openAddExpense() {
        Intent addIntent = new Intent(getContext(), AddExpenseActivity.class);
        addIntent.putExtra("action", 1);
        addIntent.addFlags(67108864);
        this.startActivity(addIntent);
    }

    private void openProfile() {
        Intent intent = new Intent(getContext(), ViewProfileActivity.class);
        intent.addFlags(131072);
        this.startActivity(intent);
    }

    private void showSalesReport() {
        // The report dialog is always created, but it is passed to show only when getFragmentManager() returns a
        // manager. When getFragmentManager() returns null, the tap has no visible effect. The other report methods
        // follow the same rule.
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(13, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    private void openContacts() {
        Intent intent = new Intent(getContext(), ViewContactActivity.class);
        intent.addFlags(131072);
        this.startActivity(intent);
    }

    private void showShareDialog() {
        this.showExportOptionsDialog();
    }

    private void showPurchaseReport() {
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(32, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    private void openInventorySettings() {
        Intent intent = new Intent(getContext(), InventoryPreferences.class);
        intent.addFlags(131072);
        this.startActivity(intent);
    }

    private void openViewFormat() {
        Intent intent = new Intent(getContext(), ViewFormatActivity.class);
        intent.addFlags(131072);
        this.startActivity(intent);
    }

    /**
     * Dispatches on the GridMenuItem id, not the grid position; ids outside 0 to 6 do nothing.
     */
    private void onMainItemSelected(int item_id) {
        switch (item_id) {
            case 0:
                this.openEstimateBill();
                return;
            case 1:
                this.openSaleBill();
                return;
            case 2:
                this.openPurchaseBill();
                return;
            case 3:
                this.openAddExpense();
                return;
            case 4:
                this.showBackupMenu();
                return;
            case 5:
                this.openPosInvoicing();
                break;
            case 6:
                this.openAddPayment();
                break;
        }
    }

    private void showStockReport() {
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(3, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    /**
     * The cast throws if getActivity() returns something other than a HomeActivity. A null or finishing
     * activity skips the call.
     */
    private void closeHomeActivity() {
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.openSecondTab();
        }
    }

    /**
     * When buildShareIntent returns null, no activity starts and the tap has no effect.
     */
    private void openDefaultShare() {

        Intent intent = IntentHelper.buildShareIntent(getContext());

        if (intent != null) {
            intent.addFlags(131072);
            this.startActivity(intent);
        }

    }

    /**
     * Id 0 starts the share intent and id 1 opens the host's options menu; any other id is
     * ignored.
     */
    private void onSecondItemSelected(int item_id) {
        if (item_id != 0) {
            if (item_id == 1) {
                this.openHomeMenuActivity();
            }
        } else {
            this.openDefaultShare();
        }
    }

    /**
     * Uses the same guards as closeHomeActivity.
     */
    private void openHomeMenuActivity() {
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.openOptionsMenu();
        }
    }

    /**
     * Ids 0 to 5 open the contacts, item list, inventory preferences, profile, view format and
     * settings screens. Case 5 is the last one, so its missing return changes nothing.
     */
    private void onFourthItemSelected(int item_id) {
        switch (item_id) {
            case 0:
                this.openContacts();
                return;
            case 1:
                this.openItemList();
                return;
            case 2:
                this.openInventorySettings();
                return;
            case 3:
                this.openProfile();
                return;
            case 4:
                this.openViewFormat();
                return;
            case 5:
                this.openSettings();
        }
    }

    private void openPosInvoicing() {
        Intent intent = new Intent(getContext(), PosInvoicingActivity.class);
        intent.addFlags(67108864);
        intent.putExtra("generate_type", 1);
        this.startActivity(intent);
    }

    private void openAddPayment() {
        Intent intent = new Intent(getContext(), AddPaymentActivity.class);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    private void showDayReport() {
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(16, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    private void openItemList() {
        Intent intent = new Intent(getContext(), ItemListActivity.class);
        intent.addFlags(131072);
        this.startActivity(intent);
    }

    /**
     * The sale, purchase and estimate methods open the same GenerateBillActivity and differ only
     * in the "type" extra: 1 for sales, 3 for purchase and 2 for estimate.
     */
    private void openSaleBill() {
        Intent intent = new Intent(getContext(), GenerateBillActivity.class);
        intent.putExtra("type", 1);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    private void showProfitReport() {
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(1, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    private void showBackupMenu() {
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showBackupRestore();
        }
    }

    /**
     * Ids 0 to 4 and 6 open DateRangeDialog with different codes. Id 5 opens the export options
     * menu, and id 7 asks HomeActivity to open its second tab. Ids 5 and 6 arrive only when
     * populateThirdItems saw an active subscription.
     */
    private void onThirdItemSelected(int item_id) {
        switch (item_id) {
            case 0:
                this.showStockReport();
                return;
            case 1:
                this.showSummaryReport();
                return;
            case 2:
                this.showProfitReport();
                return;
            case 3:
                this.showSalesReport();
                return;
            case 4:
                this.showDayReport();
                return;
            case 5:
                this.showShareDialog();
                return;
            case 6:
                this.showPurchaseReport();
                return;
            case 7:
                this.closeHomeActivity();
        }
    }

    private void openPurchaseBill() {
        Intent intent = new Intent(getContext(), GenerateBillActivity.class);
        intent.putExtra("type", 3);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    private void openEstimateBill() {
        Intent intent = new Intent(getContext(), GenerateBillActivity.class);
        intent.putExtra("type", 2);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    private void showSummaryReport() {
        androidx.fragment.app.DialogFragment report_dialog = DateRangeDialog.newInstance(0, null);
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            report_dialog.show(fm, "report");
        }
    }

    private void openSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    /**
     * Inflates the export menu, shows it, and then attaches click listeners to its five rows on
     * the same inflated view. Each row opens a DateRangeDialog with its own code and then
     * dismisses the menu.
     */
    private void showExportOptionsDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // This method has no inflater parameter, so onGetLayoutInflater supplies one. The layout
        // is then inflated with no parent because AlertDialog hosts it.
        final LayoutInflater inflater = onGetLayoutInflater(new Bundle());

        final android.view.View view = inflater.inflate(R.layout.dialog_export_options_menu, null);

        final LinearLayout xls_layout = view.findViewById(R.id.xls_report);
        final LinearLayout txn_layout = view.findViewById(R.id.txn_report);
        final LinearLayout item_layout = view.findViewById(R.id.item_report);
        final LinearLayout party_layout = view.findViewById(R.id.party_report);
        final LinearLayout date_layout = view.findViewById(R.id.date_report);

        builder.setView(view);

        // show() returns the AlertDialog that each row listener dismisses after starting its
        // report.
        final AlertDialog alertDialog = builder.show();

        xls_layout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                androidx.fragment.app.DialogFragment fragment_dialog = DateRangeDialog.newInstance(33, null);
                androidx.fragment.app.FragmentManager fm = HomeFragment.this.getFragmentManager();
                if (fm != null) {
                    fragment_dialog.show(fm, "report");
                }
                // The menu is dismissed even when no fragment manager was found and no report
                // opened. The other four rows work the same way.
                alertDialog.dismiss();
            }
        });
        txn_layout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                androidx.fragment.app.DialogFragment fragment_dialog = DateRangeDialog.newInstance(4, null);
                androidx.fragment.app.FragmentManager fm = HomeFragment.this.getFragmentManager();
                if (fm != null) {
                    fragment_dialog.show(fm, "report");
                }
                alertDialog.dismiss();
            }
        });
        item_layout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                androidx.fragment.app.DialogFragment fragment_dialog = DateRangeDialog.newInstance(5, null);
                androidx.fragment.app.FragmentManager fm = HomeFragment.this.getFragmentManager();
                if (fm != null) {
                    fragment_dialog.show(fm, "report");
                }
                alertDialog.dismiss();
            }
        });
        party_layout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                androidx.fragment.app.DialogFragment fragment_dialog = DateRangeDialog.newInstance(6, null);
                androidx.fragment.app.FragmentManager fm = HomeFragment.this.getFragmentManager();
                if (fm != null) {
                    fragment_dialog.show(fm, "report");
                }
                alertDialog.dismiss();
            }
        });
        date_layout.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                androidx.fragment.app.DialogFragment fragment_dialog = DateRangeDialog.newInstance(7, null);
                androidx.fragment.app.FragmentManager fm = HomeFragment.this.getFragmentManager();
                if (fm != null) {
                    fragment_dialog.show(fm, "report");
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The adapters are built here so they exist before onCreateView attaches them and the populate
     * methods notify them.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mainGridAdapter = new ItemGridAdapter(this.getContext(), this.mainItems);
        this.secondGridAdapter = new ItemGridAdapter(this.getContext(), this.secondItems);
        this.thirdGridAdapter = new ItemGridAdapter(this.getContext(), this.thirdItems);
        this.fourthGridAdapter = new ItemGridAdapter(this.getContext(), this.fourthItems);

    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        android.view.View view = inflater.inflate(R.layout.fragment_home, container, false);

        HomeGridView main_grid_view = view.findViewById(R.id.main_grid_view);
        HomeGridView second_grid_view = view.findViewById(R.id.second_grid_view);
        TextView menu2_label = view.findViewById(R.id.menu2_label);

        // cloudMode comes from a string resource compared with "cloud", not from a runtime
        // setting. It must be set before populateSecondItems runs below.
        String sync_mode = getString(R.string.pref_sync_mode);
        cloudMode = "cloud".equals(sync_mode);
        // The second grid and its label are hidden together in cloud mode; GONE also removes their
        // space from the layout.
        int visibility = cloudMode ? android.view.View.GONE : android.view.View.VISIBLE;

        second_grid_view.setVisibility(visibility);
        menu2_label.setVisibility(visibility);

        HomeGridView third_grid_view = view.findViewById(R.id.third_grid_view);

        HomeGridView fourth_grid_view = view.findViewById(R.id.fourth_grid_view);

        // Adapters are attached before the populate calls, so the notifyDataSetChanged in each
        // populate method reaches a grid that is already bound.
        main_grid_view.setAdapter(this.mainGridAdapter);
        second_grid_view.setAdapter(this.secondGridAdapter);
        third_grid_view.setAdapter(this.thirdGridAdapter);
        fourth_grid_view.setAdapter(this.fourthGridAdapter);

        this.populateMainItems();
        this.populateSecondItems();
        this.populateThirdItems();
        this.populateFourthItems();

        // Each listener looks up the tapped position in the list behind its own grid and
        // dispatches on the item's id. Positions and ids can therefore differ, as they do in the
        // third grid without a subscription.
        main_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, android.view.View itemView, int position, long id) {
                GridMenuItem item = (GridMenuItem)mainItems.get(position);
                if (item != null) {
                    HomeFragment.this.onMainItemSelected(item.getId());
                }

            }
        });
        second_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, android.view.View itemView, int position, long id) {
                GridMenuItem item = (GridMenuItem)secondItems.get(position);
                if (item != null) {
                    HomeFragment.this.onSecondItemSelected(item.getId());
                }

            }
        });
        third_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, android.view.View itemView, int position, long id) {
                GridMenuItem item = (GridMenuItem)thirdItems.get(position);
                if (item != null) {
                    HomeFragment.this.onThirdItemSelected(item.getId());
                }

            }
        });
        fourth_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, android.view.View itemView, int position, long id) {
                GridMenuItem item = (GridMenuItem)fourthItems.get(position);
                if (item != null) {
                    HomeFragment.this.onFourthItemSelected(item.getId());
                }

            }
        });

        return view;
    }
}
