/*
 * Lets the user edit one bill line item's quantity, price and notes in a dialog, with prices,
 * profit, tax and total redrawn as they type. In inventory mode it also offers a spinner of stock
 * batches. newInstance puts the item and the flag into the arguments, and onCreate reads them
 * back, sets up the shared two-decimal format and, in inventory mode, fills the batch list.
 * onCreateView wires two text watchers that parse each edit into the item and call updateTotals.
 * Save sends the same item and the chosen batch to the listener, and Cancel sends false with
 * nulls.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.invoice.Batch;
import app.invoice.BillLineItem;
import app.storage.InventoryStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class ItemEditDialog extends DialogFragment {
    /**
     * Taken from getContext in onCreate; loadBatches and the batch adapter's inflater use it.
     */
    private Context context;
    /**
     * Read from the arguments and changed in place: the watchers store quantity and price as the
     * user types, and Save stores the notes.
     */
    private BillLineItem item;
    /**
     * Found in onCreateView; updateTotals writes all seven, so it must not run before they are
     * assigned.
     */
    private TextView priceView,minPriceView,totalView,profitView,marginView,taxView,quantityView;
    /**
     * Both parses the user's input and formats every number shown. onCreate fixes it to exactly
     * two decimals rounded half up, so 2.345 shows as "2.35" and 1234.5 as "1,234.50", with
     * grouping.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Optional; Save and Cancel call it only when it is non-null. It is not kept in the arguments,
     * so a recreated dialog has none until setListener is called again.
     */
    private SelectionListener listener;
    /**
     * Filled once in onCreate and never cleared afterwards. It backs the spinner adapter and the
     * index lookup on Save.
     */
    private ArrayList<Batch> batches = new ArrayList<>();
    private boolean inventory = false;

    public ItemEditDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * The item travels as a Parcelable, so the framework can rebuild the dialog from its
     * arguments.
     */
    public static ItemEditDialog newInstance(BillLineItem item, boolean inventory) {
        Bundle args = new Bundle();
        args.putParcelable("item",item);
        args.putBoolean("inventory", inventory);
        ItemEditDialog fragment = new ItemEditDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends rather than replaces, so it relies on being called once per instance.
     */
    private void loadBatches() {
        InventoryStore db = InventoryStore.getInstance(context);
        ArrayList<Batch> batches2 = db.getBatches(item.getProductId());
        ArrayList<Batch> filtered = new ArrayList<>();
        for (Batch batch : batches2) {
            // Keeps only batches that have stock: with quantities 5, 0 and -1, only the batch
            // holding 5 is offered.
            if (batch.getQuantity() > 0) {
                filtered.add(batch);
            }
        }
        batches.addAll(filtered);
    }

    /**
     * Every figure is read from the item, which works it out after each setQuantity or setPrice,
     * and then shown through the shared two-decimal format.
     */
    private void updateTotals() {
        double price = item.getPrice();
        double minPrice = item.getMinPrice();
        double profit = item.getProfit();
        double margin = item.getProfitMargin();
        double tax = item.getTaxAmount(true);
        // Despite its name, this local holds the unit total. The total shown is the item quantity
        // times that value: a quantity of 3 with a unit total of 12.5 shows 37.50.
        double quantity = item.getUnitTotal();
        double tvalue = item.getQuantity() * quantity;
        priceView.setText(numberFormat.format(price));
        minPriceView.setText(numberFormat.format(minPrice));
        profitView.setText(numberFormat.format(profit));
        marginView.setText(numberFormat.format(margin));
        taxView.setText(numberFormat.format(tax));
        quantityView.setText(numberFormat.format(quantity));
        totalView.setText(numberFormat.format(tvalue));
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Sizes the window to its content. This is done in onStart because the dialog and
                // its window exist by then.
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        Bundle arguments = getArguments();
        if (arguments != null) {
            item = arguments.getParcelable("item");
            inventory = arguments.getBoolean("inventory",false);
        }
        // Without an item, the dialog dismisses and skips both the format setup and the batch
        // loading.
        if (item == null) {
            dismiss();
            return;
        }
        // The format is set up here, before any view exists, so that the first setText in
        // onCreateView already shows two decimals.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Batches are loaded before the view is built, so the adapter and the visibility check at
        // the end see them. Only inventory mode offers batches, so Save never picks a hidden one.
        if (inventory) {
            loadBatches();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_item_dialog, container, false);
        Toolbar toolbar = view.findViewById(R.id.edi_dialog_toolbar);
        toolbar.setTitle(item.getName());
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the window shrink when the keyboard opens, so the input fields stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Spinner batchSpinner = view.findViewById(R.id.batchSpinner);
        LinearLayout batchLyt = view.findViewById(R.id.batchLayout);
        // The adapter reads the batches field directly, so the spinner lists whatever onCreate
        // loaded.
        batchSpinner.setAdapter(new BatchAdapter(R.layout.simple_spinner_item));
        final EditText quantity = view.findViewById(R.id.invoiceItemQuantity);
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Parses from the start of the text with the US format. "2.5" gives 2.5 and
                    // "1,000" gives 1000. Empty or non-numeric text throws ParseException, which
                    // is printed only in debug builds, and the item keeps its last quantity.
                    double qvalue = numberFormat.parse(editable.toString()).doubleValue();
                    item.setQuantity(qvalue);
                    updateTotals();
                } catch (ParseException e) {
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
        });
        final EditText price = view.findViewById(R.id.invoiceItemPrice);
        final EditText notes = view.findViewById(R.id.invoiceItemNotes);
        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Same parsing as the quantity field. Text that cannot be parsed leaves the
                    // previous price in place.
                    double pvalue = numberFormat.parse(editable.toString()).doubleValue();
                    item.setPrice(pvalue);
                    updateTotals();
                } catch (ParseException e) {
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
        });
        Button save = view.findViewById(R.id.invoice_item_save_btn);
        Button cancel = view.findViewById(R.id.invoice_item_cancel_btn);
        // These lookups must stay above the two setText calls below, because setText fires the
        // watchers and they call updateTotals.
        minPriceView = view.findViewById(R.id.invoice_item_min_price);
        priceView = view.findViewById(R.id.invoice_item_price);
        profitView = view.findViewById(R.id.invoice_item_profit);
        marginView = view.findViewById(R.id.invoice_item_profit_margin);
        taxView = view.findViewById(R.id.invoice_item_tax_amount);
        quantityView = view.findViewById(R.id.invoice_item_quantity);
        totalView = view.findViewById(R.id.invoice_item_total);
        notes.setText(item.getNotes());
        double q = item.getQuantity();

        // The value is shown rounded to two decimals, and the watcher parses that text back into
        // the item. A quantity of 2.345 is therefore stored as 2.35.
        quantity.setText(numberFormat.format(q));
        quantity.requestFocus();
        price.setText(numberFormat.format(item.getPrice()));
        updateTotals();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notes are copied into the item only here, unlike quantity and price, which
                // the watchers store as they change.
                item.setNotes(notes.getText().toString());
                Batch batch = null;
                // An empty spinner returns -1, so the range check yields a null batch. Outside
                // inventory mode the list is empty, so the batch is always null.
                int selectedIndex = batchSpinner.getSelectedItemPosition();
                if (selectedIndex >= 0 && selectedIndex < batches.size()) {
                    batch = batches.get(selectedIndex);
                }
                if (listener != null) {
                    // The listener receives the same item instance the watchers have been
                    // changing.
                    listener.onResult(true, item, batch);
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // A cancel reports false and passes no item or batch.
                    listener.onResult(false, null,null);
                }
                dismiss();
            }
        });
        // The batch row shows only in inventory mode and only when at least one batch has stock.
        if (inventory && !batches.isEmpty()) {
            batchLyt.setVisibility(View.VISIBLE);
        } else  {
            batchLyt.setVisibility(View.GONE);
        }
        return view;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * result is true on Save, with the item and a batch that may be null. It is false on Cancel,
     * with both arguments null.
     */
    public interface SelectionListener {
        void onResult(boolean result, BillLineItem item, Batch batch);
    }

    /**
     * Reads the outer batches list live and reuses the shared number format for quantities.
     */
    private class BatchAdapter extends BaseAdapter {
        private int layoutRes;

        BatchAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        @Override
        public Batch getItem(int i) {
            return batches.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as IDs, matching the index lookup that Save does on the same list.
            return i;
        }

        @Override
        public int getCount() {
            return batches.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                // Reuses the recycled row when one is given and inflates the layout only
                // otherwise.
                view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }

            TextView name = view.findViewById(R.id.spItemName);
            TextView qty = view.findViewById(R.id.spItemQty);
            TextView date = view.findViewById(R.id.spItemDate);

            if (i < batches.size()) {
                Batch batch = batches.get(i);
                String b = batch.getName();
                String d = batch.getExpiryDate();
                double q = batch.getQuantity();

                // A batch with a null or empty name is listed as "Default".
                if (b == null || b.isEmpty()) {
                    name.setText("Default");
                } else {
                    name.setText(b);
                }

                qty.setText(ItemEditDialog.this.getString(R.string.tp_quantity_format, numberFormat.format(q)));
                if (d != null) {
                    // The expiry date is reformatted to the "dd MMM yyyy" pattern; a batch with no
                    // date shows the no-expiry label instead.
                    date.setText(ItemEditDialog.this.getString(R.string.tp_batch_exp_format, AppUtils.formatDisplay(d, "dd MMM yyyy")));
                } else {
                    date.setText(ItemEditDialog.this.getString(R.string.label_no_exp));
                }
            }
            return view;
        }
    }

}
