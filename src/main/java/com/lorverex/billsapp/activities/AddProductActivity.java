package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.LineItem;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * Adds a product: kept on the device to be sent to the server (SYNC_PRODUCTS), offered on bills
 * and, when published, shown in the online catalogue.
 */
public class AddProductActivity extends BaseActivity {
    private EditText nameInput, codeInput, rateInput, unitInput, purchaseInput;
    private CheckBox publishCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameInput = findViewById(R.id.product_name);
        codeInput = findViewById(R.id.product_code);
        rateInput = findViewById(R.id.product_rate);
        unitInput = findViewById(R.id.product_unit);
        purchaseInput = findViewById(R.id.product_purchase_price);
        publishCheck = findViewById(R.id.product_publish);
        findViewById(R.id.product_save).setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.product_name_required));
            return;
        }
        ProductRepository products = ProductRepository.getInstance(this);
        String code = codeInput.getText().toString().trim();
        String unit = unitInput.getText().toString().trim();
        LineItem item = new LineItem(code.isEmpty() ? null : code, name, AppUtils.parseAmount(rateInput.getText().toString()),
                unit.isEmpty() ? null : unit, null, null, AppUtils.generateId(), null, null, false,
                AppUtils.parseAmount(purchaseInput.getText().toString()), null, null, publishCheck.isChecked(), null,
                products.getProductCount(), 1, System.currentTimeMillis());
        products.addProduct(item);
        Intent sync = new Intent(this, SyncDataService.class);
        sync.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
        SyncDataService.startSync(this, sync);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
