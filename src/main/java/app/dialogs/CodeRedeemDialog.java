/*
 * Dialog that takes a code from the user, resolves it through BillUrlEncoder, and if valid hands
 * it to TelephoneRegistrar. The live result line under the field shows the resolved form as the
 * user types. The registrar reports back through postResult, which moves to the UI thread, shows a
 * toast, notifies the optional ResultListener and closes the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import app.remote.TelephoneRegistrar;
import app.util.AppUtils;
import app.util.BillUrlEncoder;

public class CodeRedeemDialog extends DialogFragment {
    private EditText inputField;
    private TextView resultView;
    private ResultListener resultListener;

    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the given view's window token, so the view must still be attached when called.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showResult(boolean success, String error) {
        Toast toast;

        if (success) {
            toast = Toast.makeText(getContext(), getString(R.string.setSuccess), Toast.LENGTH_SHORT);
        } else {
            // A null error falls back to the generic failure text.
            toast = error != null ? Toast.makeText(getContext(), error, Toast.LENGTH_SHORT) : Toast.makeText(getContext(), getString(R.string.setFailed), Toast.LENGTH_SHORT);
        }

        toast.show();

        if (resultListener != null) {
            // The listener is told before dismiss, so it runs while the dialog is still attached.
            resultListener.onResult(success);
        }

        dismiss();
    }

    private void postResult(boolean success, String error) {
        // Moves the registrar callback onto the UI thread before the toast and dismiss. A dialog
        // closed before the answer came shows nothing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    showResult(success, error);
                }
            });
        }
    }

    private void submitCode(View view) {
        String rawCode = inputField.getText().toString();

        // An empty code is rejected before resolving, and the dialog stays open.
        if (rawCode.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.missingCodeMessage), Toast.LENGTH_SHORT).show();
            return;
        }

        String resolved = BillUrlEncoder.resolve(rawCode, requireContext());

        if (BillUrlEncoder.isValidCode(resolved)) {
            TelephoneRegistrar registrar = new TelephoneRegistrar(getContext());
            // The dialog is dismissed only when the registrar calls back; an invalid code just
            // toasts and keeps it open.
            registrar.setTelephone(resolved, this::postResult);
        } else {
            Toast.makeText(requireContext(), getString(R.string.codeInvalidMessage), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeOnCancel(View view) {
        hideKeyboard(view);
        dismiss();
    }

    private void fillFromSaved() {
        String savedCode = AppUtils.getSavedRedeemCode(getContext());
        if (savedCode != null) {
            // Setting the text fires the watcher, so a saved code also fills the result line at
            // once.
            inputField.setText(savedCode);
        }
    }

    private void updateResultText(String rawCode) {
        if (rawCode != null) {
            String resolved = BillUrlEncoder.resolve(rawCode, getContext());
            // Shows the raw text when resolving yields null.
            String displayCode = resolved != null ? resolved : rawCode;
            resultView.setText(getString(R.string.resultsFormat, displayCode));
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.code_redeem_dialog, container, false);

        Toolbar toolbar = view.findViewById(R.id.dialog_toolbar);
        toolbar.setTitle(getString(R.string.redeemTitle));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        inputField = view.findViewById(R.id.dialog_codefield);
        resultView = view.findViewById(R.id.dialog_resultview);
        Button matchButton = view.findViewById(R.id.dialog_matchbutton);
        Button cancelButton = view.findViewById(R.id.dialog_cancelbutton);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();

                // Clearing the field empties the result line instead of resolving an empty string.
                if (!code.isEmpty()) {
                    updateResultText(code);
                } else {
                    resultView.setText("");
                }
            }
        });

        matchButton.setOnClickListener(v -> submitCode(v));
        cancelButton.setOnClickListener(v -> closeOnCancel(v));

        fillFromSaved();
        return view;
    }

    /**
     * Optional; a null listener means the result is only toasted.
     */
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public interface ResultListener {
        void onResult(boolean success);
    }
}
