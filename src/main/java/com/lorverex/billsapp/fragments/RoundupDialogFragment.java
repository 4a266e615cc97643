/*
 * Lets the user set or clear the round-up on a bill and reports the choice through a
 * RoundupListener. newInstance keeps the grand total (with the round-up in it) and the current
 * round-up in the arguments. onCreateDialog works out the unrounded base and fills in a suggested
 * amount. Save reports action 1 with the parsed number. Remove, or an entry that cannot be parsed,
 * reports action 0. notifyRoundup finds a listener when none was passed in.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.util.AppUtils;

/**
 * Sets the amount added to (or taken from) a bill's total to round it. It offers the amount that
 * brings the total without round-up to the nearest whole number.
 */
public class RoundupDialogFragment extends DialogFragment {
    private RoundupListener listener;

    public interface RoundupListener {
        /** action 1: the round-up is value; 0: no round-up. */
        void onRoundupSaved(int action, double value);
    }

    public static RoundupDialogFragment newInstance(double grandTotal, double roundup, RoundupListener listener) {
        RoundupDialogFragment fragment = new RoundupDialogFragment();
        Bundle args = new Bundle();
        args.putDouble("total", grandTotal);
        args.putDouble("roundup", roundup);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        double roundup = requireArguments().getDouble("roundup");
        // Taking the current round-up off the total gives the bill before rounding; a total of
        // 100.00 with a round-up of 0.40 gives a base of 99.60.
        double base = requireArguments().getDouble("total") - roundup;
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_amount, null);
        final EditText amount = view.findViewById(R.id.amount_edit);
        // A non-zero round-up is shown as it is. Otherwise the field offers the step to the
        // nearest whole number: a base of 99.60 gives 100 - 99.60 = 0.40, and 99.40 gives 99 -
        // 99.40 = -0.40.
        amount.setText(String.valueOf(roundup != 0 ? roundup : AppUtils.round(Math.round(base) - base, 2)));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_roundup)
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    try {
                        notifyRoundup(1, Double.parseDouble(amount.getText().toString().trim()));
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric entry counts as Remove: action 0, value 0.
                        notifyRoundup(0, 0);
                    }
                })
                .setNeutralButton(R.string.action_remove, (dialog, which) -> notifyRoundup(0, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * With no listener given, falls back to the parent fragment and then the host activity, and
     * keeps whichever implements RoundupListener first for later calls. If neither does, the
     * choice is dropped.
     */
    private void notifyRoundup(int action, double value) {
        if (listener == null) {
            if (getParentFragment() instanceof RoundupListener) {
                listener = (RoundupListener) getParentFragment();
            } else if (getActivity() instanceof RoundupListener) {
                listener = (RoundupListener) getActivity();
            }
        }
        if (listener != null) {
            listener.onRoundupSaved(action, value);
        }
    }
}
