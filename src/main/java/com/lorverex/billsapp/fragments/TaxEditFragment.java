/*
 * Shows a dialog for creating or editing one tax: a name, an amount with two decimals, and a type
 * of percent or flat. newInstance puts the starting values in the arguments, which onCreate reads
 * back. onCreateView builds the views, fills them through populateViews, and wires the buttons.
 * Save checks the input, writes a Tax to TaxStore and calls the static listener with action 1.
 * Delete removes the tax by id and reports the same way. The listener is kept in a static field,
 * so it is shared by every instance.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import app.invoice.Tax;

import app.storage.TaxStore;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import app.util.AppUtils;

public class TaxEditFragment extends DialogFragment {

    /**
     * The numberFormat field initializer runs before this body, so the format exists here. It is
     * set to exactly two fraction digits with half-up rounding, so "7" is saved as "7.00" and
     * 12.345 as "12.35".
     */
    public TaxEditFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static TaxEditFragment newInstance(String taxName, String taxPercent, int defaultTaxType, String taxId, TaxEditListener taxListener) {
        // The listener is not put in the Bundle, because a listener cannot be stored there. It
        // stays in the static field until onDismiss clears it.
        listener = taxListener;
        TaxEditFragment fragment = new TaxEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tax_name", taxName);
        bundle.putString("tax_percentage", taxPercent);
        bundle.putInt("tax_type", defaultTaxType);
        bundle.putString("tax_id", taxId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface TaxEditListener {
        void onTaxChanged(int action);
    }

    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private String invalidChars;
    private String taxName = null, taxPercentage = null, taxId = null;
    private int taxType = 0;

    private RadioButton percentRadio, flatRadio;
    private TextView nameField, percentageField;

    private Button cancelButton, saveButton;
    private MenuItem deleteItem;

    private RadioGroup typeGroup;
    private static TaxEditListener listener;

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is cleared only on a real dismiss. When the activity is being recreated
        // after a configuration change, it is kept so the restored dialog can still report.
        if (getActivity() == null || !getActivity().isChangingConfigurations())
            listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            taxName = getArguments().getString("tax_name", null);
            taxPercentage = getArguments().getString("tax_percentage", null);
            // getInt returns 0 when the key is missing, so a dialog without arguments starts on
            // the percent type.
            taxType = getArguments().getInt("tax_type");
            taxId = getArguments().getString("tax_id", null);
        }
        // The filter needs invalidChars before any text reaches it. The filter is attached in
        // onCreateView, which runs after this.
        invalidChars = getString(R.string.customer_invalid_name_chars);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tax_edit, container, false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        nameField = rootView.findViewById(R.id.taxName);
        nameField.setFilters(new InputFilter[] {nameFilter});

        percentageField = rootView.findViewById(R.id.taxPercentage);
        typeGroup = rootView.findViewById(R.id.taxType);
        percentRadio = rootView.findViewById(R.id.taxRadioPercent);
        flatRadio = rootView.findViewById(R.id.taxRadioFlat);
        saveButton = rootView.findViewById(R.id.taxSaveButton);
        cancelButton = rootView.findViewById(R.id.taxCancelButton);

        final Toolbar toolbar = rootView.findViewById(R.id.dialogTitle);
        toolbar.setTitle(getString(R.string.dialog_tax_edit_title));
        toolbar.inflateMenu(R.menu.options_delete);
        deleteItem = toolbar.getMenu().findItem(R.id.action_delete);
        
        // This must run after deleteItem and all the views are looked up, because it uses them. It
        // also runs before the radio listener is attached, so setting the first checked radio does
        // not go through that listener.
        populateViews();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored fields are overwritten with the current text, so each later step
                // works on what the user typed.
                taxName = nameField.getText().toString();
                taxPercentage = percentageField.getText().toString();

                if (taxName.isEmpty()) {
                    Snackbar.make(v, getString(R.string.tax_save_name_empty), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if (taxPercentage.isEmpty()) {
                    Snackbar.make(v, getString(R.string.tax_save_percentage_empty), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // If parsing fails, the -1 sentinel stays and the range check below rejects it.
                // NumberFormat.parse reads only a leading number, so "12abc" is taken as 12.
                double percentage = -1;

                try {
                    percentage = numberFormat.parse(taxPercentage).doubleValue();
                } catch (ParseException e) {
                    if (AppUtils.debug)
                        e.printStackTrace();
                }

                // Accepted amounts run from 0 to 200 inclusive. For example, 200 is saved and
                // 200.01 shows the invalid message.
                if (percentage < 0 || percentage > 200) {
                    Snackbar.make(v, getString(R.string.tax_save_percentage_invalid), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // The type is read again from the radios, so the saved type matches what is on
                // screen. If neither radio is checked, the type set earlier is kept.
                if (percentRadio.isChecked()) {
                    taxType = 0;
                } else if (flatRadio.isChecked()) {
                    taxType = 1;
                }

                taxPercentage = numberFormat.format(percentage);
                // taxId is the id passed in, and it is null for a new tax. Only the id and the
                // fields decide how TaxStore.add treats the record.
                TaxStore.getInstance(requireContext()).add(new Tax(taxId, taxName, taxPercentage, true, taxType, null));

                if (listener != null) {
                    listener.onTaxChanged(1);
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports an id that matches neither radio, so taxType is left
                // unchanged.
                int radioId = checkedId;
                if (radioId == percentRadio.getId()) {
                    taxType = 0;
                } else if (radioId == flatRadio.getId()) {
                    taxType = 1;
                }
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    boolean result = false;
                    TaxStore store = TaxStore.getInstance(requireContext());
                    // Without an id there is nothing to remove. In that case, or when removeById
                    // returns false, the listener is not called, but the dialog still closes.
                    if (TaxEditFragment.this.taxId != null) {
                        result = store.removeById(taxId);
                        if (result && listener != null) {
                            listener.onTaxChanged(1);
                        }
                    }
                }

                // This runs for any item on the toolbar menu. Returning true marks the click as
                // handled.
                TaxEditFragment.this.dismiss();
                return true;
            }
        });

        return rootView;
    }

    /**
     * A tax with both a name and a percentage counts as existing and shows Delete. Otherwise
     * Delete is hidden. Type 1 checks flat; any other type, such as -1 for a new tax, checks
     * percent.
     */
    public void populateViews() {
        if (taxName != null && taxPercentage != null) {
            nameField.setText(taxName);
            percentageField.setText(taxPercentage);
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }

        switch (taxType) {
            default:
            case 0:
                percentRadio.setChecked(true);
                break;
            case 1:
                flatRadio.setChecked(true);
                break;
        }
    }

    // Rejects typed text that contains a character from the list of invalid name characters.
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
            // The filter sees each inserted chunk. The chunk is dropped when any of its
            // characters occurs in the invalid list, so listed characters are blocked. Returning
            // null keeps the input as typed.
            if (charSequence != null) {
                // Only the range from i to i2 is the inserted text. The rest of charSequence is
                // not checked.
                for (int k = i; k < i2; k++) {
                    if (invalidChars.indexOf(charSequence.charAt(k)) >= 0) {
                        return "";
                    }
                }
            }
            return null;
        }
    };
}
