/*
 * Lists the stored products by name and selling price and reloads them from ProductRepository each
 * time the screen resumes, so products added, edited or deleted elsewhere show on return. The
 * `products` list is filled by load() and read by the adapter by position. A tap on a row opens
 * StockEntryActivity with that product's token. A long press shows a dialog whose first choice
 * opens AddProductActivity with the token and whose other choice deletes the product, queues a
 * product sync and reloads.
 */
package com.lorverex.billsapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.invoice.LineItem;
import app.storage.ProductRepository;
import app.util.AppUtils;
import base.BaseActivity;

/**
 * The products with their selling prices; a product opens its stock figures, a long press edits
 * it (AddProductActivity) or deletes it (SYNC_PRODUCTS), the button adds one.
 */
public class ItemListActivity extends BaseActivity {
    /**
     * The adapter reads this list by position; load() refills it in place, so the adapter keeps
     * seeing the same object.
     */
    private final ArrayList<LineItem> products = new ArrayList<>();
    private RecyclerView list;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        list = findViewById(R.id.item_list);
        emptyView = findViewById(R.id.item_list_empty);
        list.setLayoutManager(new NPALinearLayoutManager(this));
        list.setAdapter(new ProductsAdapter());
        // No item token is passed, so AddProductActivity opens for a new product, which appears
        // when onResume reloads.
        findViewById(R.id.item_list_add).setOnClickListener(
                v -> startActivity(new Intent(this, AddProductActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume rather than once in onCreate picks up changes made while another
        // screen was on top.
        load();
    }

    private void load() {
        // Clearing first replaces the contents; without it each resume would append the products
        // again as duplicates.
        products.clear();
        products.addAll(ProductRepository.getInstance(this).getAll());
        // The whole list may have changed, so every row is redrawn.
        list.getAdapter().notifyDataSetChanged();
        // The empty message shows only when no product is stored.
        emptyView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void delete(LineItem item) {
        // The product is removed locally first, then the SYNC_PRODUCTS sync is queued, then load()
        // drops the row at once.
        ProductRepository.getInstance(this).deleteProduct(item.getItemToken());
        Intent sync = new Intent(this, SyncDataService.class);
        sync.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
        SyncDataService.startSync(this, sync);
        load();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * US grouping with exactly two decimals: a rate of 1234.5 shows as "1,234.50" after
         * whatever AppUtils.getCurrencySymbol returns.
         */
        private final NumberFormat format = NumberFormat.getInstance(Locale.US);

        ProductsAdapter() {
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row's
            // views are looked up on every bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_product, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final LineItem item = products.get(position);
            ((TextView) holder.itemView.findViewById(R.id.product_item_name)).setText(item.getName());
            ((TextView) holder.itemView.findViewById(R.id.product_item_price)).setText(
                    AppUtils.getCurrencySymbol(ItemListActivity.this).concat(format.format(item.getRate())));
            // Listeners are set again on every bind, so a recycled row acts on the product it now
            // shows.
            holder.itemView.setOnClickListener(v -> startActivity(new Intent(ItemListActivity.this,
                    StockEntryActivity.class).putExtra("item_token", item.getItemToken())));
            holder.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(ItemListActivity.this).setTitle(item.getName())
                        .setItems(R.array.product_actions, (dialog, which) -> {
                            // Index 0 is the first entry of product_actions; any other index
                            // deletes.
                            if (which == 0) {
                                startActivity(new Intent(ItemListActivity.this, AddProductActivity.class)
                                        .putExtra("item_token", item.getItemToken()));
                            } else {
                                delete(item);
                            }
                        }).show();
                // Returning true consumes the long press, so the plain click does not fire as
                // well.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }
}
