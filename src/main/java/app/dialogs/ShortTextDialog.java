package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

/**
 * Edits the catalogue's notice board: a short text (at most 160 characters) kept in the settings,
 * which go to the server with the next upload of the settings. An empty text clears it.
 */
public class ShortTextDialog extends DialogFragment {
    public static ShortTextDialog newInstance() {
        return new ShortTextDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingsStore settings = SettingsStore.getInstance(requireContext());
        final String key = getString(R.string.catalogue_notice_board);
        final EditText input = new EditText(requireContext());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        input.setText(settings.getString(key, ""));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_board_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    settings.putString(key, text.isEmpty() ? null : text);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
