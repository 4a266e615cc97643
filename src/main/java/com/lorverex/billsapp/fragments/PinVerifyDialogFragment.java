/*
 * Checks a typed PIN against one stored in SettingsStore and reports the outcome once: verified on
 * a match, cancelled on any other close. The OK button gets its own click handler after the dialog
 * shows, so a wrong entry clears the field with an error instead of closing. The verified flag
 * links checkPin to onDismiss, so a successful check is not followed by a cancel report.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

/**
 * Asks for a stored PIN before an action: pinType 1 checks the invoice PIN, 2 the app PIN. A
 * wrong PIN is refused and the dialog stays open. The listener hears
 * onPinAction(RESULT_VERIFIED, pinType, action) after a right PIN, and
 * onPinAction(RESULT_CANCELLED, pinType, action) when the dialog closes without one.
 */
public class PinVerifyDialogFragment extends DialogFragment {
    /**
     * Sent as the first argument of onPinAction.
     */
    public static final int RESULT_VERIFIED = 1;
    public static final int RESULT_CANCELLED = 3;
    private static final String ARG_PIN_TYPE = "pin_type";
    private static final String ARG_ACTION = "action";

    private PinVerifyListener listener;
    private boolean verified;

    public interface PinVerifyListener {
        void onPinAction(int intent, int target, int action);
    }

    public static PinVerifyDialogFragment newInstance(int pinType, int action) {
        Bundle args = new Bundle();
        args.putInt(ARG_PIN_TYPE, pinType);
        args.putInt(ARG_ACTION, action);
        PinVerifyDialogFragment fragment = new PinVerifyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PinVerifyListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pin_verify, null);
        final EditText pinInput = view.findViewById(R.id.pin_input);
        // OK has no builder listener, because a builder button dismisses the dialog on click; its
        // real handler is attached in the show listener.
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pin_verify_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> checkPin(pinInput)));
        return dialog;
    }

    private void checkPin(EditText pinInput) {
        int pinType = requireArguments().getInt(ARG_PIN_TYPE);
        String key = getString(pinType == 1 ? R.string.sett_invoice_pin : R.string.sett_app_pin);
        // With no PIN stored under the key, every entry is refused.
        String stored = SettingsStore.getInstance(requireContext()).getString(key, null);
        if (stored == null || !stored.equals(pinInput.getText().toString())) {
            pinInput.setText("");
            pinInput.setError(getString(R.string.pin_wrong_error));
            return;
        }
        // Set before dismiss so that onDismiss, which runs on every close, skips the cancel
        // report.
        verified = true;
        if (listener != null) {
            listener.onPinAction(RESULT_VERIFIED, pinType, requireArguments().getInt(ARG_ACTION));
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers Cancel, back and a tap outside alike; with no listener nothing is reported.
        if (!verified && listener != null) {
            listener.onPinAction(RESULT_CANCELLED, requireArguments().getInt(ARG_PIN_TYPE),
                    requireArguments().getInt(ARG_ACTION));
        }
    }
}
