/*
 * Shows a single-line text box prefilled with the name from the arguments, and on OK passes the
 * trimmed text to the listener set through setResultListener. The listener is a plain field and
 * not part of the arguments. A dialog the system rebuilds therefore has none until the caller sets
 * it again, and OK then does nothing.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

/**
 * Asks for a new name, starting from the current one, and hands the typed text to the listener
 * on OK.
 */
public class NameEditDialog extends DialogFragment {
    private static final String ARG_NAME = "name";
    private ResultListener resultListener;

    public static NameEditDialog newInstance(String currentName) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, currentName);
        NameEditDialog dialog = new NameEditDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireContext());
        // With an id, the text box's typed content is saved and restored with the view state when
        // the dialog is rebuilt.
        input.setId(R.id.name_edit_text);
        input.setSingleLine(true);
        // The name is filled in only on first creation, so a rebuilt dialog keeps what the user
        // typed instead of resetting it.
        if (savedInstanceState == null) {
            input.setText(requireArguments().getString(ARG_NAME));
            // The cursor is placed at the end of the prefilled name.
            input.setSelection(input.getText().length());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.name_edit_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (resultListener != null) {
                        // Surrounding spaces are trimmed, so "  Rate " arrives as "Rate"; an
                        // all-space entry arrives as an empty string.
                        resultListener.onNameEdited(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface ResultListener {
        void onNameEdited(String newName);
    }
}
