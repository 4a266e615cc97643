/*
 * Shows a dialog with one text field, filled with the stored remarks text. Save trims the entry
 * and stores it, and sets the allow flag to whether the trimmed text is non-empty. It then asks
 * the listener, if one was given, to refresh. Cancel closes the dialog without touching the
 * settings.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

/**
 * Edits the remarks printed on bills. The text is kept in the settings, and remarks are on for
 * new bills while it is not empty.
 */
public class RemarksDialogFragment extends DialogFragment {
    /**
     * Set only through newInstance and may be null; Save then stores the settings without any
     * callback.
     */
    private RemarksListener listener;

    public interface RemarksListener {
        void refreshRemarks();
    }

    public static RemarksDialogFragment newInstance(RemarksListener listener) {
        RemarksDialogFragment fragment = new RemarksDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingsStore prefs = SettingsStore.getInstance(requireContext());
        // The layout's root is cast straight to EditText, so dialog_remarks must be a single
        // EditText. It is inflated without a parent because setView attaches it.
        final EditText text = (EditText) LayoutInflater.from(requireContext()).inflate(R.layout.dialog_remarks, null);
        text.setText(prefs.getString(getString(R.string.remarks_key_text), ""));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_remarks)
                .setView(text)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    String remarks = text.getText().toString().trim();
                    prefs.putString(getString(R.string.remarks_key_text), remarks);
                    // A blank entry trims to "", so remarks are turned off. For example, "  "
                    // stores "" with allow false, and "Thank you " stores "Thank you" with allow
                    // true.
                    prefs.putBoolean(getString(R.string.remarks_key_allow), !remarks.isEmpty());
                    if (listener != null) {
                        listener.refreshRemarks();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
