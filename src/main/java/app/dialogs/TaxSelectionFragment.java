/*
 * Lists the stored taxes except those named exactly CGST, SGST or IGST, each as a checkable row
 * labelled with its name, rate and whether it is inclusive or exclusive. The starting ticks come
 * from a JSON array passed through newInstance, matched on "real_name" against each tax name. The
 * ticks map keyed by tax id holds every change, so it survives adapter rebuilds in onResume.
 * getCheckedTaxes reads that map and needs onCreateView and onResume to have run first, so that
 * taxListView and its adapter exist.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.invoice.Tax;
import app.storage.TaxStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.TaxListActivity;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  Lets the user choose which of the stored taxes apply,
 *  leaving out the GST components.
 */
public class TaxSelectionFragment extends Fragment {

    /**
     * Reloaded from TaxStore on every onResume; the adapter and getCheckedTaxes index into this
     * list by position.
     */
    private ArrayList taxes = new ArrayList();
    private ListView taxListView;


    /**
     * Null when no list was passed or the argument string failed to parse, in which case no box
     * starts ticked.
     */
    private JSONArray savedTaxes;
    // Tick state by tax id, kept as rows are shown and tapped; row views are not kept.
    private final HashMap<String, Boolean> ticks = new HashMap<>();

    /**
     * The iterator's remove is used so entries can be dropped while walking the list.
     */
    private void removeGstComponents() {
        Iterator iterator = taxes.iterator();
        while (iterator.hasNext()) {
            Tax currentTax = (Tax) iterator.next();
            String taxName = currentTax.getName();
            if (taxName != null && isGstComponent(taxName))
                iterator.remove();
        }
    }

    private boolean isGstComponent(String name) {
        // The match is exact and case-sensitive: "CGST" is removed, but "cgst" or "CGST 9%" stays.
        return name != null && (
                name.equals("CGST") || name.equals("SGST") ||
                        name.equals("IGST")
        );
    }

    public static TaxSelectionFragment newInstance(JSONArray savedTaxes) {
        TaxSelectionFragment fragment = new TaxSelectionFragment();

        Bundle args = new Bundle();
        // The JSONArray is passed as its string form in the Bundle and parsed back in onCreate;
        // null stays null.
        args.putString("taxes", savedTaxes != null ? savedTaxes.toString() : null);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        TaxStore taxStore = TaxStore.getInstance(getContext());
        // Reloading here means taxes added in TaxListActivity appear when the user comes back.
        taxes = taxStore.getAll();
        removeGstComponents();

        TaxSelectionAdapter taxSelectionAdapter = new TaxSelectionAdapter(getContext(),
                R.layout.tax_selection_item);
        // A new adapter is set on each resume; ticks still hold earlier choices because they are
        // keyed by tax id, not by position.
        taxListView.setAdapter(taxSelectionAdapter);
    }

    /**
     * Reads the tick state of every tax, shown or not. A row never shown yet is bound once, which
     * gives it its starting state from the saved taxes.
     */
    public JSONArray getCheckedTaxes() {
        JSONArray taxes = new JSONArray();

        // The local array shadows the field, so the tax list is reached through this.taxes.
        for (int i = 0; i < this.taxes.size(); i++) {
            String taxId = ((Tax) this.taxes.get(i)).getId();
            if (!ticks.containsKey(taxId))
                taxListView.getAdapter().getView(i, null, taxListView);
            // After the binding above, every tax id has an entry, so unboxing the value cannot hit
            // a missing key.
            if (ticks.get(taxId)) {
                taxes.put(((Tax) this.taxes.get(i))
                        .toJson());
            }
        }

        return taxes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String taxesString = args.getString("taxes", null);

            if (taxesString != null) {
                try {
                    savedTaxes = new JSONArray(taxesString);
                } catch (JSONException e) {
                    // Input that cannot be parsed is treated as having no saved taxes.
                    savedTaxes = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_selection, container, false);

        taxListView = view.findViewById(R.id.taxSelect);
        Button addTaxButton = view.findViewById(R.id.taxSettingsAddButton);

        addTaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        getContext(),
                        TaxListActivity.class
                );

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // REORDER_TO_FRONT brings an existing tax list screen forward instead of stacking
                // a new one.
                startActivity(intent);
            }
        });

        return view;
    }

    private class TaxSelectionAdapter extends ArrayAdapter {

        private Context context;
        private NumberFormat numberFormat;

        TaxSelectionAdapter(Context context, int resId) {
            super(context, resId);
            this.context = context;

            this.numberFormat = NumberFormat.getInstance(Locale.US);
            this.numberFormat.setMaximumFractionDigits(2);
            this.numberFormat.setMinimumFractionDigits(2);
            this.numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        @Override
        public int getCount() {
            return taxes.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call; its box starts from the saved list, then from
            // the tick kept for this tax.
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.tax_selection_item, parent, false);

            TextView taxNameText = v.findViewById(R.id.taxNamePercentage);
            CheckBox taxSelectionCheckBox = v.findViewById(R.id.taxSettingsSelectCheckBox);

            String taxName = ((Tax) taxes.get(position)).getName();
            String taxRate = ((Tax) taxes.get(position)).getRate();
            int taxRateType = ((Tax) taxes.get(position)).getRateType();

            if (taxName != null) {

                // A rate type of 0 gets the inclusive label, and any other value gets the
                // exclusive one. For example, name "VAT" with rate "5" passes "VAT", "5%" and the
                // label to the taxNamePercentageParts format.
                String percent = taxRateType == 0 ?
                        getString(R.string.taxNamePercentageParts,
                                taxName, String.valueOf(taxRate).concat("%"),
                                getString(R.string.action_status_tax_inclusive)) :
                        getString(R.string.taxNamePercentageParts,
                                taxName, String.valueOf(taxRate).concat("%"),
                                getString(R.string.action_status_tax_exclusive));

                taxNameText.setText(percent);

                // Check the box when this tax is among the saved ones
                if (savedTaxes != null && savedTaxes.length() > 0) {
                    // The box is ticked when any saved entry's real_name equals the name, and the
                    // loop stops at the first match. Entries without real_name, or ones that fail
                    // to parse, are skipped. With a null name, this whole block is skipped.
                    for (int i = 0; i < savedTaxes.length(); i++) {
                        try {
                            JSONObject savedTax = savedTaxes.getJSONObject(i);

                            String savedTaxName = savedTax.isNull("real_name") ? null :
                                    savedTax.getString("real_name");

                            if (savedTaxName != null && savedTaxName.equals(taxName)) {
                                taxSelectionCheckBox.setChecked(true);
                                break;
                            } else {
                                taxSelectionCheckBox.setChecked(false);
                            }
                        } catch (JSONException e) {

                            if (AppUtils.DEBUG)
                                e.printStackTrace();
                        }
                    }
                }
            }

            final String taxId = ((Tax) taxes.get(position)).getId();
            // A tick that was kept overrides the saved-list state, so the user's changes win over
            // the initial selection.
            if (ticks.containsKey(taxId))
                taxSelectionCheckBox.setChecked(ticks.get(taxId));
            ticks.put(taxId, taxSelectionCheckBox.isChecked());
            // The listener is attached after the programmatic setChecked calls, so those calls do
            // not fire it; from here on, each tap updates the map.
            taxSelectionCheckBox.setOnCheckedChangeListener((button, isChecked) -> ticks.put(taxId, isChecked));

            return v;
        }
    }
}
