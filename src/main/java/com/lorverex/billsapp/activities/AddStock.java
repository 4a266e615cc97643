package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.InventoryItem;
import app.invoice.LineItem;
import app.storage.InventoryStore;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Adds a stock entry to the product of the "item_token" extra: stock that came in (type "1") or
 * went out (type "2", kept as a quantity below zero), at a price (the product's buying or selling
 * price when none is typed); the entry is then sent to the server (SYNC_INVENTORY).
 */
public class AddStock extends BaseActivity {
    private LineItem product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product = ProductRepository.getInstance(this).getItem(getIntent().getStringExtra("item_token"));
        if (product == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_stock);
        setTitle(product.getName());
        findViewById(R.id.stock_save).setOnClickListener(v -> save());
    }

    private void save() {
        EditText quantityInput = findViewById(R.id.stock_quantity);
        double quantity = AppUtils.parseAmount(quantityInput.getText().toString());
        if (quantity <= 0) {
            quantityInput.setError(getString(R.string.stock_quantity_required));
            return;
        }
        boolean in = ((RadioButton) findViewById(R.id.stock_in)).isChecked();
        String priceText = ((EditText) findViewById(R.id.stock_price)).getText().toString().trim();
        double price = priceText.isEmpty() ? (in ? product.getAmount() : product.getRate()) : AppUtils.parseAmount(priceText);
        String note = ((EditText) findViewById(R.id.stock_note)).getText().toString().trim();
        String now = AppUtils.getCurrentTimestamp();
        InventoryStore.getInstance(this).addItem(new InventoryItem(product.getItemToken(), AppUtils.generateId(),
                in ? "1" : "2", in ? quantity : -quantity, String.valueOf(price), note.isEmpty() ? null : note, now, now,
                null, null, null));
        Intent sync = new Intent(this, SyncDataService.class);
        sync.setAction("com.lorverex.billsapp.services.action.SYNC_INVENTORY");
        SyncDataService.startSync(this, sync);
        finish();
    }
}
