package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

/**
 * The bill's discount: a percent of the subtotal or an amount.
 */
public class DiscountDialogFragment extends DialogFragment {
    private DiscountListener discountListener;

    public interface DiscountListener {
        /** action 1: the discount is value, of type 1 (percent) or 2 (amount); 0: no discount. */
        void onDiscountSaved(int action, int type, double value, int target);
    }

    public static DiscountDialogFragment newInstance(int discountType, double value, DiscountListener listener) {
        DiscountDialogFragment fragment = new DiscountDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", discountType);
        args.putDouble("value", value);
        fragment.setArguments(args);
        fragment.discountListener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_amount, null);
        final RadioGroup type = view.findViewById(R.id.discount_type);
        final EditText amount = view.findViewById(R.id.amount_edit);
        type.setVisibility(View.VISIBLE);
        type.check(requireArguments().getInt("type") == 2 ? R.id.discount_amount : R.id.discount_percent);
        double value = requireArguments().getDouble("value");
        amount.setText(value > 0 ? String.valueOf(value) : "");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_discount)
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    int discountType = type.getCheckedRadioButtonId() == R.id.discount_amount ? 2 : 1;
                    try {
                        double discount = Double.parseDouble(amount.getText().toString().trim());
                        discountListener.onDiscountSaved(1, discountType, discount, -1);
                    } catch (NumberFormatException e) {
                        discountListener.onDiscountSaved(0, discountType, 0, -1);
                    }
                })
                .setNeutralButton(R.string.action_remove, (dialog, which) -> discountListener.onDiscountSaved(0, 1, 0, -1))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
