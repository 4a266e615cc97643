/*
 * Shows a dialog with two spinners whose choices come from string arrays, lets the user add one
 * free-text entry to each, and writes the chosen positions and entries to SettingsStore when OK is
 * pressed. onCreateView loads the saved free-text values, wires the listeners and calls
 * populateSpinners, which rebuilds both lists from the fields customPrimaryValue and
 * customSecondaryValue. Picking the last entry of either spinner opens showCustomInputDialog.
 * Closing that prompt rebuilds the spinners again, so a newly typed entry appears at the top.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.storage.SettingsStore;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomSpinnerFragment extends DialogFragment {
    private Context context;
    private SettingsStore settingsStore;
    private Spinner primarySpinner;
    private Spinner secondarySpinner;
    /**
     * Free-text entry shown at index 0 of its spinner, or null when there is none. Empty input is
     * turned into null, so null is the only "no custom entry" state for this field and the one
     * below.
     */
    private String customPrimaryValue;
    private String customSecondaryValue;

    public static CustomSpinnerFragment newInstance() {

        Bundle args = new Bundle();

        CustomSpinnerFragment fragment = new CustomSpinnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds each list as [custom value if set, array entries, "Custom"], so a custom value shifts
     * every array entry down by one and "Custom" is always the last position. For a three-entry
     * array a, b, c and custom value X, the list is X, a, b, c, Custom, with "Custom" at index 4.
     */
    private void populateSpinners() {

        ArrayList<CharSequence> primaryOptions = new ArrayList<> (Arrays.asList(getResources().getStringArray(R.array.custom_main_spinners)));
        ArrayList<CharSequence> secondaryOptions = new ArrayList<> (Arrays.asList(getResources().getStringArray(R.array.custom_second_spinners)));

        if(customPrimaryValue != null) {
            primaryOptions.add(0, customPrimaryValue);
        }
        primaryOptions.add("Custom");

        if(customSecondaryValue != null) {
            secondaryOptions.add(0, customSecondaryValue);
        }
        secondaryOptions.add("Custom");

        // Populate primary spinner
        ArrayAdapter<CharSequence> primaryAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, primaryOptions);
        primaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        primarySpinner.setAdapter(primaryAdapter);

        // Populate secondary spinner
        ArrayAdapter<CharSequence> secondaryAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, secondaryOptions);
        secondaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondarySpinner.setAdapter(secondaryAdapter);

        // Set selected positions
        int selectedPrimaryPosition = settingsStore.getInt(getString(R.string.KEY_custom_integer_prefix), 0);

        // The stored int is an index into the plain array, so it is used only when no custom entry
        // exists; with one, the custom entry at 0 is selected instead. OK writes -1 only together
        // with a non-null saved custom value, so that -1 reaches this branch only if the saved
        // text is missing on reload.
        if(customPrimaryValue != null) {
            primarySpinner.setSelection(0);
        } else {
            primarySpinner.setSelection(selectedPrimaryPosition);
        }

        int selectedSecondaryPosition = settingsStore.getInt(getString(R.string.KEY_custom_number_prefix), 0);

        if(customSecondaryValue != null) {
            secondarySpinner.setSelection(0);
        } else {
            secondarySpinner.setSelection(selectedSecondaryPosition);
        }
    }

    /**
     * Type 0 edits the primary custom value and type 1 the secondary; any other type leaves the
     * title unset and makes OK change nothing.
     */
    private void showCustomInputDialog(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(type == 0) {
            builder.setTitle(getString(R.string.custom_integer_dialog_title));
        } else if(type == 1) {
            builder.setTitle(getString(R.string.custom_number_dialog_title));
        }

        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty input becomes null, which drops the custom entry from the rebuilt list
                // instead of adding a blank one.
                if(type == 0) {
                    customPrimaryValue = input.getText().toString();
                    if(customPrimaryValue.isEmpty()) {
                        customPrimaryValue = null;
                    }
                } else if(type == 1) {
                    customSecondaryValue = input.getText().toString();
                    if(customSecondaryValue.isEmpty()) {
                        customSecondaryValue = null;
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        // Runs however the prompt closes (OK, Cancel or back), so the spinner is always rebuilt
        // and moved off the trailing "Custom" entry. After OK, the positive-button listener has
        // already stored the new value when this runs.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                populateSpinners();
            }
        });
        builder.show();
    }

    /**
     * Sizes the window after super.onStart, once the dialog window exists: full width, height
     * wrapping the content.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        android.view.View view = inflater.inflate(R.layout.fragment_custom_spinner, container, false);

        // context and settingsStore must be set before populateSpinners runs, since it uses both.
        this.context = view.getContext();
        this.settingsStore = SettingsStore.getInstance(context);

        // These window calls run in onCreateView, before the dialog's content is installed, which
        // requestWindowFeature below requires.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // remove title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.custom_spinner_dialog_title));

        // Get the spinners
        primarySpinner = view.findViewById(R.id.primarySpinner);
        secondarySpinner = view.findViewById(R.id.secondarySpinner);

        // Get buttons
        Button cancelButton = view.findViewById(R.id.closeButton);
        Button okButton = view.findViewById(R.id.okButton);

        // Set up button click listeners
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // With a custom entry present every array entry sits one slot lower, so pos_1 - 1
                // maps back to the array index. Picking the custom entry at 0 stores -1 and saves
                // its text as the global value. Example: in X, a, b, c, Custom with b chosen,
                // pos_1 is 2, so 1 is stored and the global value is cleared.
                int pos_1 = primarySpinner.getSelectedItemPosition();
                if(customPrimaryValue != null) {
                    settingsStore.putInt(getString(R.string.KEY_custom_integer_prefix), pos_1 - 1);

                    // getSelectedItemPosition returns -1 when nothing is selected, and that case
                    // also lands in this branch.
                    if(pos_1 <= 0) {
                        settingsStore.putString(getString(R.string.KEY_custom_prefix_global), customPrimaryValue);
                    } else {
                        settingsStore.putString(getString(R.string.KEY_custom_prefix_global), null);
                    }
                } else {
                    // Without a custom entry, spinner positions equal array indexes, so the
                    // position is stored unchanged and any saved global text is cleared.
                    settingsStore.putInt(getString(R.string.KEY_custom_integer_prefix), pos_1);
                    settingsStore.putString(getString(R.string.KEY_custom_prefix_global), null);
                }

                // Same mapping as the primary spinner, written to the number keys.
                int pos_2 = secondarySpinner.getSelectedItemPosition();
                if(customSecondaryValue != null) {
                    settingsStore.putInt(getString(R.string.KEY_custom_number_prefix), pos_2 - 1);

                    if(pos_2 <= 0) {
                        settingsStore.putString(getString(R.string.KEY_custom_number_global), customSecondaryValue);
                    } else {
                        settingsStore.putString(getString(R.string.KEY_custom_number_global), null);
                    }
                } else {
                    settingsStore.putInt(getString(R.string.KEY_custom_number_prefix), pos_2);
                    settingsStore.putString(getString(R.string.KEY_custom_number_global), null);
                }
                dismiss();
            }
        });

        // Handle spinner item selection
        primarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The trailing entry is always "Custom", so selecting it opens the text prompt for
                // this spinner.
                if(position == parent.getCount() - 1) {
                    showCustomInputDialog(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        secondarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                if(position == parent.getCount() - 1) {
                    showCustomInputDialog(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Saved custom values must be loaded before populateSpinners, which decides list layout
        // and initial selection from them.
        customPrimaryValue = settingsStore.getString(getString(R.string.KEY_custom_prefix_global), null);
        customSecondaryValue = settingsStore.getString(getString(R.string.KEY_custom_number_global), null);

        // Populate spinners
        populateSpinners();

        return view;
    }
}
