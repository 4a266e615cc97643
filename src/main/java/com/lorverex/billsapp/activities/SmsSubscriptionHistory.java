/*
 * Lists SMS purchase records from SmsPurchaseStore, one row per BillItem with two counts, start
 * and end dates and an active or expired status. The list is read from the local store when the
 * screen is created. The refresh menu item, when a network connection is up, runs HistorySyncTask,
 * whose completion callback calls loadHistory to re-read the store. While syncing, only the
 * loading container is visible; loadHistory hides it again and shows either the list or the empty
 * view, depending on whether any records were found.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import app.invoice.BillItem;
import remote.HistorySyncTask;
import app.storage.SmsPurchaseStore;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SmsSubscriptionHistory extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FrameLayout loadingContainer;

    private HistoryAdapter adapter;

    /**
     * onCreate hands this same list object to the adapter, so it must be refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList items = new ArrayList<>();

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = null;
        if (conMgr != null) {
            net = conMgr.getActiveNetworkInfo();
        }
        return net != null && net.isConnected();
    }

    /**
     * Hides both the list and the empty view behind the loading container until the task's
     * callback reloads the store. Only loadHistory clears the loading state, so it has to run on
     * completion.
     */
    private void startSync() {
        loadingContainer.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        new HistorySyncTask(this, new HistorySyncTask.Callback() {
            @Override
            public void onComplete() {
                loadHistory();
            }
        }).execute();
    }

    private void setupActionBar () {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Also the sync callback target. It rebuilds the shared list from getAllPurchases and notifies
     * the adapter, then picks what to show: an empty result shows the empty view and hides the
     * list.
     */
    public void loadHistory () {
        items.clear();

        SmsPurchaseStore invoiceStore = SmsPurchaseStore.getInstance(this);
        items.addAll(invoiceStore.getAllPurchases());

        adapter.notifyDataSetChanged();

        loadingContainer.setVisibility(View.GONE);
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_subscription_history);
        setupActionBar();

        recyclerView = findViewById(R.id.RecyclerView);
        emptyView = findViewById(R.id.EmptyView);
        loadingContainer = findViewById(R.id.LoadingContainer);

        // The adapter must exist before loadHistory runs, because loadHistory calls
        // notifyDataSetChanged on it.
        adapter = new HistoryAdapter(items);

        recyclerView.setAdapter(adapter);
        loadHistory();
    }

    private class HistoryAdapter extends RecyclerView.Adapter {
        private ArrayList items;

        HistoryAdapter(ArrayList myDataset) {
            items = myDataset;
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView firstCountText;
            private final TextView secondCountText;
            private final TextView startDateText;
            private final TextView endDateText;
            private final TextView statusText;

            HistoryViewHolder(View itemView) {
                super(itemView);

                firstCountText = itemView.findViewById(R.id.FirstCountText);
                secondCountText = itemView.findViewById(R.id.SecondCountText);
                startDateText = itemView.findViewById(R.id.StartDateText);
                endDateText = itemView.findViewById(R.id.EndDateText);
                statusText = itemView.findViewById(R.id.StatusText);
            }
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_plan_history, parent, false);
            HistoryViewHolder vh = new HistoryViewHolder(view);

            return vh;
        }

        /**
         * Positions past the end of the list and null items are skipped without touching the row.
         */
        public void bindItem (final HistoryViewHolder viewHolder, int position) {
            if (position < items.size()) {

                final BillItem billItem = (BillItem) items.get(position);
                if (billItem != null) {
                    final int firstCount = billItem.getSmsCount();
                    final int secondCount = billItem.getUsedCount();
                    final long startTime = billItem.getPurchaseDate();
                    final long endTime = billItem.getExpiryDate();
                    boolean isActive = billItem.isActive();

                    viewHolder.firstCountText.setText(getString(R.string.first_count, firstCount));
                    viewHolder.secondCountText.setText(getString(R.string.second_count, secondCount));

                    // Both timestamps go through AppUtils.toCalendar and are printed with a
                    // US-locale day-month-year pattern, so the month abbreviation is in English
                    // whatever the device language.
                    Calendar sTime = AppUtils.toCalendar(startTime);
                    String startDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(sTime.getTime());
                    viewHolder.startDateText.setText(startDate);

                    Calendar eTime = AppUtils.toCalendar(endTime);
                    String endDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(eTime.getTime());
                    viewHolder.endDateText.setText(endDate);

                    // The status colour follows isActive: the primary colour for active, pink for
                    // expired.
                    if (isActive) {
                        viewHolder.statusText.setText(getString(R.string.status_active));
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPrimary));
                    } else {
                        viewHolder.statusText.setText(getString(R.string.status_expired));
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPink));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HistoryViewHolder) holder, position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_refresh:
                // Sync is only attempted with a connection; otherwise a toast reports the network
                // error and the current list stays as it is.
                if (isNetworkAvailable()) {
                    Toast.makeText(this, getString(R.string.toast_sms_sub_sync_started), Toast.LENGTH_SHORT).show();
                    startSync();
                } else {
                    Toast.makeText(this, getString(R.string.sync_network_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
