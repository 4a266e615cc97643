/*
 * Lets the user pick a payment-term mode and, for the days mode, a day count, storing both as ints
 * in SettingsStore. The key from termDaysKey holds the mode (1 for days, 2 or 3 for the other
 * options) and termValuekey holds the days. onCreateView binds the views, wires the save, cancel
 * and mode-change listeners, then calls restoreSelection to show the stored values. Saving writes
 * the mode and, only for mode 1, the days before dismissing; cancelling writes nothing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import com.lorverex.billsapp.R;
import app.storage.SettingsStore;
import app.util.AppUtils;

public class TermsDialogFragment extends DialogFragment {

  private Button saveButton, cancelButton;
  private RadioGroup modeGroup;
  private RadioButton radioDays, radioMode2, radioMode3;
  private EditText daysInput;
  private TextInputLayout daysLayout;

  private SettingsStore settingsStore;

  public static TermsDialogFragment newInstance() {
    Bundle args = new Bundle();
    TermsDialogFragment fragment = new TermsDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * A missing mode reads as -1 and falls back to the days option with an empty input; the stored
   * days are shown only for mode 1 and when not negative.
   */
  private void restoreSelection() {
    int mode = settingsStore.getInt(getString(R.string.termDaysKey), -1);
    int days = settingsStore.getInt(getString(R.string.termValuekey), -1);
    if (mode < 0) {
      radioDays.setChecked(true);
      daysLayout.setHintEnabled(true);
      daysInput.requestFocus();
    } else if (mode == 1) {
      radioDays.setChecked(true);
      daysLayout.setHintEnabled(true);
      daysInput.requestFocus();
      if (days >= 0) daysInput.setText(String.valueOf(days));
    } else {
      if (mode == 2) {
        radioMode2.setChecked(true);
        daysLayout.setHintEnabled(false);
      } else if (mode == 3) {
        radioMode3.setChecked(true);
        daysLayout.setHintEnabled(false);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog is null when the fragment is shown embedded rather than as a dialog, hence the
    // checks; otherwise the window is widened to full width with height wrapping the content.
    Dialog d = getDialog();
    if (d != null) {
      Window window = d.getWindow();
      if (window != null) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.saved_term_layout, container, false);
    final Context appContext = getActivity().getApplicationContext();

    Toolbar toolbar = v.findViewById(R.id.toolbar);
    toolbar.setTitle(getString(R.string.setTermValues));

    // Adjust-resize lets the soft keyboard shrink the window instead of covering it; this line and
    // the next assume the fragment is shown as a dialog.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    saveButton = v.findViewById(R.id.btnSaveTerm);
    cancelButton = v.findViewById(R.id.btnCancelTerm);
    modeGroup = v.findViewById(R.id.radioMode);
    radioDays = v.findViewById(R.id.radioDays);
    radioMode2 = v.findViewById(R.id.radioMode2);
    radioMode3 = v.findViewById(R.id.radioMode3);
    daysInput = v.findViewById(R.id.edtNumDays);
    daysLayout = v.findViewById(R.id.numDaysLayout);

    settingsStore = SettingsStore.getInstance(appContext);

    saveButton.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            int selectedId = modeGroup.getCheckedRadioButtonId();
            // With no button checked the id is -1, so nothing is stored but the dialog still
            // closes.
            if (selectedId >= 0) {
              if (selectedId == radioDays.getId()) {
                // Get the number of days and save it
                String daysText = daysInput.getText().toString();
                // An empty count keeps the dialog open with an error on the field.
                if (daysText.isEmpty()) {
                  daysInput.setError("Please enter number of days");
                  daysInput.requestFocus();
                  return;
                } else {
                  try {
                    int days = Integer.parseInt(daysText);
                    // A negative count closes the dialog without storing anything, e.g. "-5"; "30"
                    // stores mode 1 and 30 days.
                    if (days < 0) {
                      dismiss();
                      return;
                    }
                    settingsStore.putInt(getString(R.string.termDaysKey), 1);
                    settingsStore.putInt(getString(R.string.termValuekey), days);
                  } catch (Exception e) {
                    daysInput.setError("Invalid number of days");
                    daysInput.requestFocus();
                    if (AppUtils.debug) e.printStackTrace();
                    return;
                  }
                }
              } else if (selectedId == radioMode2.getId()) {
                // Modes 2 and 3 leave the stored day count as it was.
                settingsStore.putInt(getString(R.string.termDaysKey), 2);
              } else if (selectedId == radioMode3.getId()) {
                settingsStore.putInt(getString(R.string.termDaysKey), 3);
              }
            }
            dismiss();
          }
        });

    cancelButton.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
          }
        });

    modeGroup.setOnCheckedChangeListener(
        new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // The checked id is read from the group again rather than taken from the parameter.
            id = radioGroup.getCheckedRadioButtonId();
            if (id == radioDays.getId()) {
              daysLayout.setHintEnabled(true);
              daysInput.requestFocus();
            } else if (id == radioMode2.getId()) {
              // Leaving the days option clears and unfocuses the input and hides its hint;
              // choosing days again restores the hint and focus.
              daysInput.setText("");
              daysInput.clearFocus();
              daysLayout.clearFocus();
              daysLayout.setHintEnabled(false);
            } else if (id == radioMode3.getId()) {
              daysInput.setText("");
              daysLayout.clearFocus();
              daysInput.clearFocus();
              daysLayout.setHintEnabled(false);
            }
          }
        });

    // Runs after the listener is registered, so its setChecked calls also trigger the listener
    // whenever the checked button actually changes.
    restoreSelection();

    return v;
  }
}
