/*
 * Lists every currency Java's Currency class knows, sorted by ISO code, each labelled with its
 * code and symbol, with the stored choice marked. A tap saves that code in SettingsStore and
 * closes the dialog; Cancel leaves the setting as it was.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;

/**
 * Picks the currency of the bills. The chosen ISO code is kept under pref_currency_code, which
 * AppUtils reads before falling back to the currency of the company's country.
 */
public class CurrencyPickerDialog extends DialogFragment {

    public static CurrencyPickerDialog newInstance() {
        return new CurrencyPickerDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingsStore prefs = SettingsStore.getInstance(requireContext());
        final String key = getString(R.string.pref_currency_code);
        final ArrayList<String> codes = new ArrayList<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            codes.add(currency.getCurrencyCode());
        }
        // The labels are built from the sorted codes, so labels[i] and codes.get(i) line up and
        // the tapped index picks the right code.
        Collections.sort(codes);
        String[] labels = new String[codes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = codes.get(i) + "  " + Currency.getInstance(codes.get(i)).getSymbol();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_select_currency)
                .setSingleChoiceItems(labels, codes.indexOf(prefs.getString(key, null)), (dialog, which) -> {
                    // The choice is saved at once on tap; there is no OK button.
                    prefs.putString(key, codes.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
