/*
 * Shows a yes/no question and hands the caller's action and option types back with the answer, 1
 * for yes and 0 for no. The listener is only a field, set after newInstance, so a re-created
 * dialog, or one closed by back or a tap outside, reports nothing.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

/**
 * Asks before an action (action type 1: acting on a stock entry); the listener gets the action
 * and option types with the answer (1 go on, 0 not).
 */
public class OptionsDialogFragment extends DialogFragment {
    public interface Listener {
        void onOptionsSelected(int actionType, int optionType, int selection);
    }

    private Listener listener;

    public static OptionsDialogFragment newInstance(int actionType, int optionType) {
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putInt("option_type", optionType);
        OptionsDialogFragment fragment = new OptionsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.options_stock_entry_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> answer(1))
                .setNegativeButton(android.R.string.no, (dialog, which) -> answer(0))
                .create();
    }

    /**
     * The types are read from the arguments at click time, so they survive re-creation even though
     * the listener does not.
     */
    private void answer(int selection) {
        if (listener != null) {
            listener.onOptionsSelected(requireArguments().getInt("action_type"),
                    requireArguments().getInt("option_type"), selection);
        }
    }
}
