/*
 * Drives the stock screen for one product. onCreate resolves the item_token extra and the matching
 * product, finishing early if either is missing. It then registers with InventoryStore, loads the
 * summary and fills the text views. Each onDataChanged from the store repeats that reload-and-show
 * pair. The two buttons pass the same token on to the history and add screens, and refresh runs
 * InventorySyncTask.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import invoice.InventorySummary;
import app.invoice.LineItem;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import app.util.AppUtils;
import util.InventorySyncTask;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows stock figures for the product named by the item_token extra. The figures are refreshed
 * whenever InventoryStore reports a change.
 */
public class StockEntryActivity extends BaseActivity implements
        InventoryStore.Listener
{
    private String itemToken;
    private InventoryStore inventoryRepository;
    private LineItem item;

    private TextView quantityText, valueText, countText, totalPurchaseText, totalSaleText, profitText, costText;

    private InventorySummary stockSummary;

    /**
     * One formatter shared across calls. onCreate sets it to exactly two decimals, HALF_UP
     * rounding and no grouping, and showValues turns grouping on only for its own output. With a
     * US default locale, 1234.567 prints as "1,234.57".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    /**
     * Calls getSummary with null for both extra arguments. The result is cached in stockSummary
     * for showValues, so reloadSummary must run before showValues.
     */
    private void reloadSummary () {
        stockSummary = inventoryRepository.getSummary(itemToken, null, null);
    }

    private void syncInventory () {
        new InventorySyncTask(this).execute();
    }

    /**
     * Quantity comes straight from the store's getValue for the token, while the other figures
     * come from the cached summary. Purchase, sale and sale-value amounts carry the currency
     * symbol as a prefix; the rest are plain numbers.
     */
    private void showValues () {
        setTitle(item.getName());

        String symbol = AppUtils.getCurrencySymbol(this);
        numberFormat.setGroupingUsed(true);

        quantityText.setText(numberFormat.format(inventoryRepository.getValue(itemToken)));

        totalPurchaseText.setText(symbol.concat(numberFormat.format(stockSummary.getTotalPurchase())));
        totalSaleText.setText(symbol.concat(numberFormat.format(stockSummary.getTotalSale())));
        profitText.setText(numberFormat.format(stockSummary.getStockValue()));
        costText.setText(numberFormat.format(stockSummary.getCost()));

        valueText.setText(symbol.concat(numberFormat.format(stockSummary.getSaleValue())));
        countText.setText(numberFormat.format(stockSummary.getCount()));

        // Restores the no-grouping state set in onCreate, so the shared formatter leaves this
        // method as it found it.
        numberFormat.setGroupingUsed(false);
    }

    @Override
    public void onDataChanged(int changeType, HashMap itemData) {
        reloadSummary();
        showValues();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_entry);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            itemToken = extras.getString("item_token", null);
        }

        // Without a token there is nothing to show, so the activity finishes and returns before
        // any store or view setup.
        if (itemToken == null) {
            finish();
            return;
        }

        inventoryRepository = InventoryStore.getInstance(this);
        // Registration comes before the product lookup. If the item is missing and the activity
        // finishes, onDestroy still finds a non-null store to unregister from.
        inventoryRepository.register(this, new Handler());

        ProductRepository productStore = ProductRepository.getInstance(this);
        item = productStore.getItem(itemToken);
        if (item == null) {
            finish();
            return;
        }

        quantityText = findViewById(R.id.QuantityText);
        valueText = findViewById(R.id.ValueText);
        countText = findViewById(R.id.CountText);
        totalPurchaseText = findViewById(R.id.TotalPurchaseText);
        totalSaleText = findViewById(R.id.TotalSaleText);
        profitText = findViewById(R.id.ProfitText);
        costText = findViewById(R.id.CostText);

        Button buttonView = findViewById(R.id.ButtonHistory);
        Button addButton = findViewById(R.id.ButtonAdd);

        reloadSummary();
        showValues();

        // Both buttons forward the same item_token extra. REORDER_TO_FRONT brings an existing
        // instance of the target screen forward instead of stacking a new one.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StockEntryActivity.this, StockHistory.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("item_token", itemToken);
                startActivity(intent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StockEntryActivity.this, AddStock.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("item_token", itemToken);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not registered when the activity finished early for a missing item token
        if (inventoryRepository != null) {
            inventoryRepository.unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_refresh:
                // The sync task is started without a callback. Updated figures reach this screen
                // only through onDataChanged, if the store reports a change.
                syncInventory();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
