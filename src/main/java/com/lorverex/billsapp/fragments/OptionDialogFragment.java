package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

/**
 * Asks the user to pick one of a few options and tells the listener which (1 for the first),
 * with the dialog type and item id it was made with. Type 2: the sign-in prompt of the home
 * screen (continue, later, close the app).
 */
public class OptionDialogFragment extends DialogFragment {
    private OptionListener listener;

    public interface OptionListener {
        void onOptionSelected(int option, int dialogType, int itemId);
    }

    public static OptionDialogFragment newInstance(int dialogType, int itemId) {
        OptionDialogFragment fragment = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putInt("item_id", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogType = requireArguments().getInt("dialog_type");
        final int itemId = requireArguments().getInt("item_id");
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.login_prompt_title)
                .setItems(R.array.login_prompt_options, (dialog, which) -> {
                    if (listener != null) {
                        listener.onOptionSelected(which + 1, dialogType, itemId);
                    }
                })
                .create();
    }
}
