/*
 * Lists the stock entries for the product in item_token, with totals shown above them. showTotals
 * reads the InventoryStore summary, and loadEntries refills the list the adapter was built with;
 * both run at creation and on every onDataChanged from the store. The adapter reports a tap
 * through onEntrySelected. When the warn-delete setting is on, the tap first passes through an
 * options dialog; otherwise it goes straight to handleSelection. handleSelection then offers to
 * delete the entry or to open the bill it belongs to.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import adapters.StockEntriesAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.fragments.OptionsDialogFragment;
import com.lorverex.billsapp.services.SyncDataService;

import invoice.InventorySummary;
import app.storage.BillDatabase;
import app.storage.InventoryStore;
import app.storage.SettingsStore;
import util.InventorySyncTask;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StockHistory extends BaseActivity implements
        InventoryStore.Listener,
        StockEntriesAdapter.Listener
{
    private String itemToken;
    private InventoryStore inventoryRepository;

    private StockEntriesAdapter adapter;

    /**
     * Filled in place by loadEntries and never reassigned, because this object is the one passed
     * to the adapter.
     */
    private ArrayList entries = new ArrayList<>();
    private TextView emptyView, purchasedText, soldText, valueText, costText, profitText;
    private RecyclerView recyclerView;

    /**
     * For an entry tied to an invoice, the bill id is looked up from the reference token before
     * the dialog opens.
     */
    private void handleSelection (String token, String type, String reference) {
        // Entries with a type or without a bill reference can be deleted; others belong to an invoice
        if (type != null || reference == null) {
            confirmDelete(token);
        } else {
            BillDatabase billDatabase = BillDatabase.getInstance(this);
            confirmOpenInvoice(billDatabase.getBillIdByToken(reference));
        }
    }

    /**
     * A null or empty id, such as when no bill matched the reference, makes Open Invoice do
     * nothing.
     */
    private void openBill (String id) {
        if (id != null && !id.isEmpty()) {
            Intent intent = new Intent(StockHistory.this, ViewBillActivity.class);
            intent.putExtra("_id", id);
            startActivity(intent);
        }
    }

    /**
     * Entries come from getEntries with null for both extra arguments. The adapter is notified
     * before the visibility switch, and an empty list shows the empty view instead.
     */
    private void loadEntries () {
        entries.clear();
        entries.addAll(inventoryRepository.getEntries(itemToken, null, null));
        adapter.notifyDataSetChanged();
        if (entries.size() > 0)  {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshStock () {
        new InventorySyncTask(this).execute();
    }

    /**
     * Uses its own US-locale formatter, so figures always have a dot decimal and no grouping.
     * Profit is derived here: a stock value of 250.5 and a cost of 100 give "150.50". A null
     * summary leaves the previous texts unchanged.
     */
    private void showTotals () {
        InventorySummary summary = inventoryRepository.getSummary(itemToken, null, null);

        if (summary != null) {
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);

            purchasedText.setText(numberFormat.format(summary.getTotalPurchase()));
            soldText.setText(numberFormat.format(summary.getTotalSale()));
            valueText.setText(numberFormat.format(summary.getStockValue()));
            costText.setText(numberFormat.format(summary.getCost()));
            profitText.setText(numberFormat.format(summary.getStockValue() - summary.getCost()));
        }
    }

    private void confirmDelete (final String stockId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Delete Inventory");
        alertDialogBuilder
                .setMessage(getString(R.string.stock_delete_message))
                .setCancelable(true)
                .setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InventoryStore inventoryStore = InventoryStore.getInstance(StockHistory.this);
                                // Nothing is removed from the list here. The entry is marked in
                                // the store with value 2 and SyncDataService is started with a
                                // delete action, so the list only changes when the store later
                                // calls onDataChanged.
                                inventoryStore.markForDeletion(stockId, 2);

                                Intent initIntent = new Intent(StockHistory.this, SyncDataService.class);
                                initIntent.setAction("com.lorverex.billsapp.services.action.DELETE_INVENTORY");
                                SyncDataService.startSync(StockHistory.this, initIntent);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void confirmOpenInvoice (final String billId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Invoice Inventory");
        alertDialogBuilder
                .setMessage(getString(R.string.stock_open_invoice))
                .setCancelable(true)
                .setPositiveButton("Open Invoice",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openBill(billId);
                            }
                        })
                .setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Wraps handleSelection in an OptionsDialogFragment. Only a callback with actionType 1 and
     * selection 1 goes ahead; any other choice drops the selection.
     */
    private void confirmThenHandle (final String token, final String type, final String reference) {
        OptionsDialogFragment optionsDialogFragment = OptionsDialogFragment.newInstance(1, 1);
        optionsDialogFragment.setListener(new OptionsDialogFragment.Listener() {
            @Override
            public void onOptionsSelected(int actionType, int optionType, int selection) {
                if (actionType == 1 &&
                        selection == 1) {
                    handleSelection(token, type, reference);
                }
            }
        });
        optionsDialogFragment.show(getSupportFragmentManager(), "invoice");
    }

    @Override
    public void onEntrySelected(String token, String type, String reference) {
        SettingsStore settings = SettingsStore.getInstance(this);
        // The setting defaults to false, so when no value is stored the selection is handled
        // without the extra dialog.
        boolean isWarnDeleteStock = settings.getBoolean(getString(R.string.key_pref_warn_delete_stock), false);
        if (isWarnDeleteStock) {
            confirmThenHandle(token, type, reference);
        } else {
            handleSelection(token, type, reference);
        }
    }

    @Override
    public void onDataChanged(int changeType, HashMap itemData) {
        showTotals();
        loadEntries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_history);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        inventoryRepository = InventoryStore.getInstance(this);
        // Registration happens before the token check, so inventoryRepository is always set by the
        // time onDestroy unregisters, even when the activity finishes early.
        inventoryRepository.register(this, new Handler());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            itemToken = extras.getString("item_token", null);
        }

        if (itemToken == null) {
            finish();
            return;
        }

        emptyView = findViewById(R.id.EmptyView);
        purchasedText = findViewById(R.id.TotalPurchaseText);
        soldText = findViewById(R.id.TotalSaleText);
        valueText = findViewById(R.id.ProfitText);
        costText = findViewById(R.id.CostText);
        profitText = findViewById(R.id.TotalSoldText);

        recyclerView = findViewById(R.id.StockEntriesRecyclerView);
        RecyclerView.LayoutManager layoutManager = new NPALinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reports taps back through onEntrySelected on this activity.
        adapter = new StockEntriesAdapter(entries, this);

        recyclerView.setAdapter(adapter);

        // Same order as onDataChanged: totals first, then the list.
        showTotals();
        loadEntries();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inventoryRepository.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_refresh:
                refreshStock();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
