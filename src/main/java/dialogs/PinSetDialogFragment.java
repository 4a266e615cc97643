/*
 * Builds an alert dialog with two PIN fields, checks on OK that the first holds exactly four
 * digits and the second matches it, then writes the PIN under the settings key chosen by setFor.
 * The intent and setFor values travel in the fragment arguments and are read back both when saving
 * and when dismissing. The pinStored flag links savePin to onDismiss, so the dismissal that
 * follows a stored PIN does not also report a cancel.
 */
package dialogs;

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
 * Asks for a new 4-digit PIN twice and stores it in SettingsStore: setFor 1 is the invoice PIN
 * (sett_invoice_pin), 2 the app PIN (sett_app_pin). The listener hears onPinResult(intent, setFor)
 * once the PIN is stored, or onPinResult(RESULT_CANCELLED, setFor) when the dialog closes without
 * one.
 */
public class PinSetDialogFragment extends DialogFragment {
    /**
     * Handed to onPinResult in place of the caller's intent when the dialog closes without a
     * stored PIN, so a caller passing 0 as its own intent could not tell a success from a cancel.
     */
    public static final int RESULT_CANCELLED = 0;
    private static final String ARG_INTENT = "intent";
    private static final String ARG_SET_FOR = "set_for";

    /**
     * Held only in this instance, not in the arguments; while it is null, neither a stored PIN nor
     * a cancel is reported.
     */
    private PinSetListener listener;
    /**
     * Set only after the PIN is written; onDismiss reads it to choose between staying quiet and
     * reporting RESULT_CANCELLED.
     */
    private boolean pinStored;

    public interface PinSetListener {
        void onPinResult(int intent, int setFor);
    }

    public static PinSetDialogFragment newInstance(int intent, int setFor) {
        Bundle args = new Bundle();
        args.putInt(ARG_INTENT, intent);
        args.putInt(ARG_SET_FOR, setFor);
        PinSetDialogFragment fragment = new PinSetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PinSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pin_set, null);
        final EditText pinInput = view.findViewById(R.id.pin_input);
        final EditText confirmInput = view.findViewById(R.id.pin_confirm_input);
        int setFor = requireArguments().getInt(ARG_SET_FOR);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(setFor == 1 ? R.string.pin_set_invoice_title : R.string.pin_set_app_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // OK is wired after show so a refused PIN keeps the dialog open
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> savePin(pinInput, confirmInput)));
        return dialog;
    }

    private void savePin(EditText pinInput, EditText confirmInput) {
        String pin = pinInput.getText().toString();
        // matches needs the whole text to be four digits 0-9: "1234" passes, while "123", "12345"
        // and "12a4" put an error on the first field and the dialog stays open.
        if (!pin.matches("\\d{4}")) {
            pinInput.setError(getString(R.string.pin_format_error));
            return;
        }
        // The confirm field is checked only after the format passed; "1234" against "1243" marks
        // the second field and nothing is stored.
        if (!pin.equals(confirmInput.getText().toString())) {
            confirmInput.setError(getString(R.string.pin_mismatch_error));
            return;
        }
        int setFor = requireArguments().getInt(ARG_SET_FOR);
        String key = getString(setFor == 1 ? R.string.sett_invoice_pin : R.string.sett_app_pin);
        SettingsStore.getInstance(requireContext()).putString(key, pin);
        // Set before dismiss, because dismiss leads to onDismiss, which would otherwise report
        // RESULT_CANCELLED right after the success.
        pinStored = true;
        if (listener != null) listener.onPinResult(requireArguments().getInt(ARG_INTENT), setFor);
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!pinStored && listener != null) {
            listener.onPinResult(RESULT_CANCELLED, requireArguments().getInt(ARG_SET_FOR));
        }
    }
}
