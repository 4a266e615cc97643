/*
 * Blocking first-run style dialog that asks for a country and an app language and saves both to
 * settings. The country list is built from every available Java locale, sorted by display name,
 * with a name-to-ISO-code map kept beside it; the spinner shows the names in the same order as
 * countryNames. The current country and language are preselected, and Proceed is the only way out,
 * since the dialog cannot be cancelled.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.storage.SettingsStore;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment {
    /**
     * Display name to country code; when two locales share a display name, the first code found is
     * kept.
     */
    private HashMap countryCodes = new HashMap();
    /**
     * Sorted display names; each name's index is also its spinner position.
     */
    private ArrayList countryNames = new ArrayList();
    private DismissListener dismissListener;
    private Spinner countrySpinner;
    private Spinner languageSpinner;
    private ArrayAdapter countryAdapter;
    private Context context;
    private SettingsStore prefs;
    private String currentCountryCode;

    public static CountryPickerDialog newInstance() {
        Bundle arguments = new Bundle();
        CountryPickerDialog fragment = new CountryPickerDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void loadCountries() {
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {
            String countryName = locale.getDisplayCountry();
            String countryCode = locale.getCountry();

            // Locales without a region have a blank display country and are skipped, as are names
            // already added.
            if (countryName.trim().length() > 0 && !countryNames.contains(countryName)) {
                countryCodes.put(countryName, countryCode);
                countryNames.add(countryName);
            }
        }

        Collections.sort(countryNames);

        // Names go into the adapter only after sorting, so adapter positions match countryNames
        // indices used by selectCurrentCountry.
        for (String countryName : (ArrayList<String>) countryNames) {
            countryAdapter.add(countryName);
        }

        countryAdapter.notifyDataSetChanged();
    }

    private void selectCurrentCountry() {
        // A saved code wins; otherwise the region of the first system locale is used, and
        // currentCountryCode stays null.
        String currentCode = AppUtils.getCountryCode(context, null);
        Locale currentLocale;

        if (currentCode != null) {
            currentCountryCode = currentCode;
            currentLocale = new Locale("", currentCode);
        } else {
            currentLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        }

        String currentCountry = currentLocale.getDisplayCountry();
        int index = countryNames.indexOf(currentCountry);

        // A country missing from the list leaves the spinner on its first entry.
        if (index >= 0) {
            countrySpinner.setSelection(index);
        }
    }

    private void selectLanguage() {
        // Defaults to the device language when nothing is saved.
        String currentLanguage = prefs.getString(getString(R.string.pref_language), Locale.getDefault().getLanguage());
        int index = Arrays.asList(getResources().getStringArray(R.array.languages)).indexOf(currentLanguage);

        if (index >= 0) {
            languageSpinner.setSelection(index);
        } else {
            // An unknown language falls back to position 1 of the languages array.
            languageSpinner.setSelection(1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside taps cannot close it, so Proceed is the only exit.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker_dialog, container, false);
        context = getContext();
        prefs = SettingsStore.getInstance(context);
        Toolbar toolbar = view.findViewById(R.id.dialog_toolbar);
        toolbar.setTitle(getString(R.string.globalOptions));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        countrySpinner = view.findViewById(R.id.country_spinner);
        countryAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        languageSpinner = view.findViewById(R.id.language_spinner);
        Button proceedButton = view.findViewById(R.id.dialog_proceedbutton);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String country = countrySpinner.getSelectedItem().toString();
                String countryCode = (String) countryCodes.get(country);

                // An unmapped name shows a toast and returns before anything is saved, keeping the
                // dialog open.
                if (countryCode != null) {
                    // The country code is written only when none was saved or the choice differs
                    // from the saved one.
                    if(currentCountryCode == null){
                        AppUtils.setCountryCode(context, countryCode, false);
                    }
                    else{
                        if(!currentCountryCode.equals(countryCode)){
                            AppUtils.setCountryCode(context, countryCode, false);
                        }
                    }
                } else {
                    Toast.makeText(context, getString(R.string.invalidCountry), Toast.LENGTH_LONG).show();
                    return;
                }

                int position = languageSpinner.getSelectedItemPosition();
                // The spinner position indexes R.array.languages directly, so the spinner's
                // entries must follow that array's order.
                String language = getResources().getStringArray(R.array.languages)[position];
                prefs.putString(getString(R.string.pref_language), language);
                // Raises the languageReset flag each time, even when the language did not change.
                prefs.putBoolean(getString(R.string.languageReset), true);

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }

                dismiss();
            }
        });

        // The adapter must exist before loading countries, and countries must be loaded before one
        // can be selected.
        loadCountries();
        selectCurrentCountry();
        selectLanguage();

        return view;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
