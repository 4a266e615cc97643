/*
 * Manages the tax list. Each Tax from TaxStore is shown with its rate, its type and a selection
 * checkbox, and TaxEditFragment opens to add or edit one. reloadTaxes re-reads the store and
 * installs a fresh TaxAdapter, which reads the activity's taxes field directly instead of holding
 * its own list. The edit fragment reports back through onTaxChanged, and only change type 1
 * triggers a reload. The options menu, present only when taxes are enabled, toggles a stored tax
 * preference.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.fragments.TaxEditFragment;

import app.invoice.Tax;
import app.storage.SettingsStore;
import app.storage.TaxStore;
import app.util.AppUtils;

import java.util.ArrayList;

public class TaxListActivity extends BaseActivity implements
        TaxEditFragment.TaxEditListener
{
    private SettingsStore preferences;
    private TaxStore taxRepository;
    /**
     * Replaced rather than refilled on every reload and every checkbox toggle. The adapter always
     * reads this field, so it sees the latest list.
     */
    private ArrayList taxes = new ArrayList();

    private RecyclerView recyclerView;
    private boolean openAddOnStart = false;

    /**
     * A new adapter is installed each time, so the RecyclerView rebinds every row from the freshly
     * read list.
     */
    private synchronized void reloadTaxes() {
        taxes.clear();
        taxes = taxRepository.getAll();
        recyclerView.setAdapter(new TaxAdapter());
    }

    @Override
    public void onTaxChanged (int changeType) {
        if (changeType == 1) {
            reloadTaxes();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_list);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            openAddOnStart = extras.getBoolean("open", false);
        }

        preferences = SettingsStore.getInstance(this);
        taxRepository = TaxStore.getInstance(this);

        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new NPALinearLayoutManager(this));

        FloatingActionButton addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null name, rate and id with type -1 open the fragment for a new tax; row taps
                // pass the tax's existing values instead.
                TaxEditFragment taxEditFragment = TaxEditFragment.newInstance(null, null, -1, null, TaxListActivity.this);
                taxEditFragment.show(getSupportFragmentManager(), "add_tax");
            }
        });

        reloadTaxes();

        // The add dialog opens by itself when the caller passes open=true or when the store holds
        // no taxes yet.
        if (openAddOnStart || taxes.size() == 0) {
            TaxEditFragment taxEditFragment = TaxEditFragment.newInstance(null, null, -1, null, TaxListActivity.this);
            taxEditFragment.show(getSupportFragmentManager(), "add_tax");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When taxes are disabled, no menu is inflated and the superclass result is returned. The
        // checked state defaults to true if the preference was never written.
        if (AppUtils.isTaxEnabled(this)) {
            getMenuInflater().inflate(R.menu.activity_tax_list, menu);

            MenuItem item = menu.findItem(R.id.action_tax);
            item.setChecked(preferences.getBoolean(getString(R.string.key_pref_tax), true));
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_tax:
                // A checkable menu item does not toggle itself, so the state is flipped here and
                // then stored under the same key that onCreateOptionsMenu reads.
                item.setChecked(!item.isChecked());
                preferences.putBoolean(getString(R.string.key_pref_tax), item.isChecked());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class TaxAdapter extends RecyclerView.Adapter {
        class TaxViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText, rateText, typeText;
            final CheckBox checkBox;

            public TaxViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.NameText);
                rateText = itemView.findViewById(R.id.RateText);
                typeText = itemView.findViewById(R.id.TypeText);
                checkBox = itemView.findViewById(R.id.CheckBox);
            }
        }

        @Override
        public TaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_tax, parent, false);
            TaxViewHolder vh = new TaxViewHolder(view);

            return  vh;
        }

        public void bindItem (final TaxViewHolder taxViewHolder, int position) {
            if (position < taxes.size()) {
                final String id = ((Tax) taxes.get(position)).getId();
                final String name = ((Tax) taxes.get(position)).getName();
                final String rate = ((Tax) taxes.get(position)).getRate();
                final boolean selected = ((Tax) taxes.get(position)).isSelected();
                final int type = ((Tax) taxes.get(position)).getType();

                taxViewHolder.nameText.setText(name);
                // The rate is stored as text and shown with a percent sign, so "18" becomes "18%".
                taxViewHolder.rateText.setText(rate.concat("%"));

                // Type 0 is labelled as a summary tax and type 1 as a product tax.
                if (type == 0) {
                    taxViewHolder.typeText.setText(getString(R.string.tax_type_summary));
                } else if (type == 1) {
                    taxViewHolder.typeText.setText(getString(R.string.tax_type_product));
                }

                // A recycled row still holds the previous tax's listener; drop it before setting.
                taxViewHolder.checkBox.setOnCheckedChangeListener(null);
                taxViewHolder.checkBox.setChecked(selected);

                // A row tap reopens the edit fragment prefilled with this tax, passing its id
                // along with its name, rate and type.
                taxViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaxEditFragment taxEditFragment = TaxEditFragment.newInstance(name, rate, type, id, TaxListActivity.this);
                        taxEditFragment.show(getSupportFragmentManager(), "add_tax");
                    }
                });

                taxViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Each toggle writes straight to the store by tax id; the in-memory list
                        // is then refreshed from the store so later binds show the stored state.
                        taxRepository.setSelected(id, isChecked);
                        taxes = taxRepository.getAll();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return taxes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TaxViewHolder) holder, position);
        }
    }
}
