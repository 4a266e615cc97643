/*
 * One ArrayList of lines is shared by the cart adapter, the OrderManager that adds products to it
 * and the result Intent, so every change shows in the cart after notifyDataSetChanged and goes
 * back on Done. Products are listed in repository order, so a tapped row's position picks its
 * product directly; a scan goes through BarcodeScanActivity and a lookup by code instead. Edited
 * lines are written back in place from an ItemEditDialog. The "generatetype" extra, default 1, is
 * handed to OrderManager as is.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.adapters.CartItemAdapter;
import app.dialogs.ItemEditDialog;
import app.invoice.BillLineItem;
import app.invoice.LineItem;
import app.storage.ProductRepository;
import base.BaseActivity;
import util.OrderManager;

/**
 * Adds products to a bill's lines and edits the lines: tapping a product adds one of it, tapping a
 * line opens its editor (quantity, price, notes), a scanned barcode adds its product. Done returns
 * the lines ("orderItems"); extras: "orderItems", "index" (a line to edit at once), "type"
 * (0 selling price, 1 purchase price), "inventory_enabled".
 */
public class AddItemActivity extends BaseActivity implements CartItemAdapter.CartItemListener {
    private ArrayList<BillLineItem> items;
    private CartItemAdapter cartAdapter;
    private OrderManager orderManager;
    private int transactionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        ArrayList lines = (ArrayList) getIntent().getSerializableExtra("orderItems");
        // Copied into a new list so the extra's own list is not changed; with no extra the cart
        // starts empty.
        items = lines != null ? new ArrayList<BillLineItem>(lines) : new ArrayList<BillLineItem>();
        transactionType = getIntent().getIntExtra("type", 0);
        boolean inventory = getIntent().getBooleanExtra("inventory_enabled", false);
        orderManager = new OrderManager(this, inventory, items, getIntent().getIntExtra("generatetype", 1));
        // The lambda reads cartAdapter only when a change is reported, which comes from a tap or
        // scan after the adapter is set below.
        orderManager.setChangeListener(changed -> cartAdapter.notifyDataSetChanged());

        final ArrayList<LineItem> products = ProductRepository.getInstance(this).getAll();
        ArrayList<String> names = new ArrayList<>();
        // Names are built in the same order as products, so a row's position in the product list
        // is also the product's index.
        for (LineItem product : products) {
            names.add(product.getName());
        }
        ListView productList = findViewById(R.id.product_list);
        productList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // transactionType decides whether the added line takes the selling or the purchase price.
        productList.setOnItemClickListener((parent, view, position, id) ->
                orderManager.addItem(products.get(position), transactionType, getSupportFragmentManager()));

        cartAdapter = new CartItemAdapter(this, items, this);
        ((ListView) findViewById(R.id.cart_list)).setAdapter(cartAdapter);
        findViewById(R.id.done_button).setOnClickListener(v -> {
            // The whole list goes back, untouched lines included, so the caller can replace its
            // lines with it.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("orderItems", items));
            finish();
        });
        findViewById(R.id.scan_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, BarcodeScanActivity.class), 1002));
        int index = getIntent().getIntExtra("index", -1);
        // Opens the requested line's editor only on first creation, not again after the activity
        // is recreated, and ignores an index outside the list.
        if (savedInstanceState == null && index >= 0 && index < items.size()) {
            onItemClicked(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the scan screen answers with result code 1 and the code in "barcode"
        if (requestCode == 1002 && resultCode == 1 && data != null) {
            LineItem product = ProductRepository.getInstance(this).findByCode(data.getStringExtra("barcode"));
            // A code with no matching product adds nothing and shows nothing.
            if (product != null) {
                orderManager.addItem(product, transactionType, getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onCartChanged() {
        cartAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(final int position) {
        // The editor gets the line itself and whether inventory is on, read again from the
        // starting Intent.
        ItemEditDialog editor = ItemEditDialog.newInstance(items.get(position),
                getIntent().getBooleanExtra("inventory_enabled", false));
        editor.setListener((saved, item, batch) -> {
            if (saved) {
                if (batch != null) {
                    // A chosen batch stamps its name and expiry date on the line before it is
                    // stored.
                    item.setBatch(batch.getName(), batch.getExpiryDate());
                }
                // The edited line replaces the one at the tapped position; a cancelled edit leaves
                // the list as it was.
                items.set(position, item);
                cartAdapter.notifyDataSetChanged();
            }
        });
        editor.show(getSupportFragmentManager(), "item_edit");
    }
}
