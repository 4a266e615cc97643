/*
 * One DialogFragment type serves two dialogs, chosen by which factory made it. With items set it
 * shows a multi-choice list of every stored product; otherwise it shows a discount editor filled
 * from the arguments. Ticked products go through OrderManager onto the shared items list, and the
 * target fragment, if it implements OnItemsChangedListener, gets that same list back. The discount
 * editor reports through DiscountListener, falling back to the parent fragment after re-creation,
 * while the pick-list's items exist only in a field, so onCreate closes a re-created pick-list at
 * once.
 */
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
import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.invoice.BillLineItem;
import app.invoice.LineItem;
import app.storage.ProductRepository;
import util.OrderManager;

/**
 * Two dialogs of a bill under one name: its discount (a percent of the subtotal or an amount), and
 * the pick-list that adds products to its lines (one of each product ticked).
 */
public class DiscountDialogFragment extends DialogFragment {
    private DiscountListener discountListener;
    /**
     * Raw list owned by the caller; OrderManager adds to it in place, and null is what selects the
     * discount dialog.
     */
    private ArrayList items;
    /**
     * Held only in memory; if it is null or not a listener, picks still reach the list but no
     * fragment is told.
     */
    private Fragment target;

    public interface OnItemsChangedListener {
        void onItemsChanged(ArrayList<BillLineItem> items);
    }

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
        // Not in the arguments, so it is lost on re-creation; notifyDiscount then looks at the
        // parent fragment.
        fragment.discountListener = listener;
        return fragment;
    }

    /** The pick-list adding to the bill's lines (the list itself is changed). */
    public static DiscountDialogFragment newInstance(boolean inventoryEnabled, ArrayList items, int billType) {
        DiscountDialogFragment fragment = new DiscountDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("inventory_enabled", inventoryEnabled);
        args.putInt("bill_type", billType);
        fragment.setArguments(args);
        fragment.items = items;
        return fragment;
    }

    /** The fragment told (an OnItemsChangedListener) once the picked products are on the bill. */
    public void setTarget(Fragment target) {
        this.target = target;
    }

    private Dialog pickList() {
        int billType = requireArguments().getInt("bill_type");
        // names and picked are indexed like products, so a ticked row i maps back to
        // products.get(i).
        final ArrayList<LineItem> products = ProductRepository.getInstance(requireContext()).getAll();
        String[] names = new String[products.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = products.get(i).getName();
        }
        final boolean[] picked = new boolean[names.length];
        final OrderManager orders = new OrderManager(requireContext(),
                requireArguments().getBoolean("inventory_enabled"), items, billType);
        // Bill types 1 and 2 pass transaction type 0 to OrderManager; every other type passes 1.
        final int transactionType = (billType == 1 || billType == 2) ? 0 : 1;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_pick_items)
                .setMultiChoiceItems(names, picked, (dialog, which, checked) -> picked[which] = checked)
                .setPositiveButton(R.string.action_done, (dialog, which) -> {
                    // Products are added only on Done, in list order, each ticked one once;
                    // cancelling adds nothing.
                    for (int i = 0; i < picked.length; i++) {
                        if (picked[i]) {
                            orders.addItem(products.get(i), transactionType, null);
                        }
                    }
                    if (target instanceof OnItemsChangedListener) {
                        ((OnItemsChangedListener) target).onItemsChanged(items);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a pick-list re-created by the system has lost the bill's lines it adds to: it closes
        // rather than come back as the discount dialog
        if (items == null && requireArguments().containsKey("bill_type")) {
            // With showsDialog off, onCreateDialog is not called, so no discount editor is built
            // before the dismiss takes effect.
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null items field is the only sign of the pick-list; the arguments are not checked
        // here.
        if (items != null) {
            return pickList();
        }
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_amount, null);
        final RadioGroup type = view.findViewById(R.id.discount_type);
        final EditText amount = view.findViewById(R.id.amount_edit);
        type.setVisibility(View.VISIBLE);
        // Any stored type other than 2 opens on percent.
        type.check(requireArguments().getInt("type") == 2 ? R.id.discount_amount : R.id.discount_percent);
        double value = requireArguments().getDouble("value");
        // A value of 0 or less shows an empty field rather than "0.0".
        amount.setText(value > 0 ? String.valueOf(value) : "");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_discount)
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    // Percent ticked with "10" typed reports onDiscountSaved(1, 1, 10.0, -1); a
                    // blank or non-numeric text reports action 0 and value 0 with the ticked type.
                    int discountType = type.getCheckedRadioButtonId() == R.id.discount_amount ? 2 : 1;
                    try {
                        double discount = Double.parseDouble(amount.getText().toString().trim());
                        notifyDiscount(1, discountType, discount);
                    } catch (NumberFormatException e) {
                        notifyDiscount(0, discountType, 0);
                    }
                })
                .setNeutralButton(R.string.action_remove,
                        (dialog, which) -> notifyDiscount(0, 1, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void notifyDiscount(int action, int type, double value) {
        // re-created, the dialog answers the page that shows it
        if (discountListener == null && getParentFragment() instanceof DiscountListener) {
            discountListener = (DiscountListener) getParentFragment();
        }
        if (discountListener != null) {
            // The last argument is always -1 from this dialog.
            discountListener.onDiscountSaved(action, type, value, -1);
        }
    }
}
