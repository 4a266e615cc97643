/*
 * A dialog where the user enters a code of 1 to 8 characters and sends it to SetAliasTask, with
 * the field prefilled from the saved value under the shareActivityAlias key. onCreate builds the
 * settings handle and a spinner dialog; onCreateView reads both, so this order is required.
 * Tapping OK checks connectivity, shows the spinner and validates; only valid input starts the
 * task. The task reports back through onAliasSet, which hides the spinner, shows a snackbar and
 * closes the dialog on success. Every dismissal is passed on to an optional DismissCallback.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.remote.SetAliasTask;
import app.storage.SettingsStore;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.billsapp.R;

import java.util.Objects;

public class CodeLookupDialog extends DialogFragment
        implements SetAliasTask.SetAliasCallback {

    /**
     * Built in onCreate as a spinner that cannot be cancelled, so it must exist before
     * showProgress or dismissProgress runs, and it closes only through dismissProgress.
     */
    private ProgressDialog progressDialog;

    private SettingsStore settings;

    private TextInputEditText codeInput;
    private TextInputLayout codeLayout;

    private DismissCallback dismissCallback;

    /**
     * The isShowing guard makes this safe to call from the validation branches, the task callback
     * and onDestroy, whether or not the spinner is currently up.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true only when there is an active network and it reports connected; a null active
     * network counts as offline. requireNonNull makes this throw if the fragment has no context.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                Objects.requireNonNull(getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();

        return (
                activeNetworkInfo != null
                        && activeNetworkInfo.isConnected()
        );
    }

    public static CodeLookupDialog newInstance() {
        CodeLookupDialog dialog = new CodeLookupDialog();
        return dialog;
    }

    /**
     * The click handler shows the spinner before calling this, so each rejection branch must hide
     * it again; only the valid branch leaves it up until onAliasSet. For example, a 9-character
     * entry hits the too-large branch, while 1 to 8 characters go to the task.
     */
    private void submitCode() {
        String code = Objects.requireNonNull(codeInput.getText()).toString();

        if (code.isEmpty()) {
            dismissProgress();
            codeLayout.setError(getString(R.string.action_code_too_small));
            codeInput.requestFocus();
        }

        else if (code.length() > 8) {
            dismissProgress();
            codeLayout.setError(getString(R.string.action_code_too_large));
            codeInput.requestFocus();
        }

        else {
            // Passing this dialog as the callback routes the outcome back to onAliasSet.
            SetAliasTask task = new SetAliasTask(getContext(), this);
            task.execute(new String[]{code});
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here because onCreateView runs after onCreate and prefills the field from these
        // settings.
        settings = SettingsStore.getInstance(getContext());

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.action_request_alias));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onDestroy() {
        // Hides the spinner if the fragment is destroyed while a request is still running.
        dismissProgress();
        super.onDestroy();
    }

    public void setDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
    }

    @Override
    public void onAliasSet(int statusCode, boolean result) {
        dismissProgress();

        if (getView() != null) {
            if (result) {
                Snackbar.make(getView(),
                        getString(R.string.action_alias_set_successfully),
                        Snackbar.LENGTH_SHORT).show();

                dismiss();
            }

            else {
                Snackbar.make(getView(),
                        getString(R.string.action_alias_set_failure),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.code_settings, container, false);

        // Window tweaks apply only when the fragment is shown as a dialog; when embedded,
        // getDialog() is null and they are skipped.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                );
            }
        }

        codeInput = baseView.findViewById(R.id.codeSettingsTextInputEditText);
        codeLayout = baseView.findViewById(R.id.codeSettingsInputLayout);

        Button okButton = baseView.findViewById(R.id.codeSettingsOkButton);

        // A null default leaves the field empty when no code has been saved yet.
        String existingCode = settings
                .getString(getString(R.string.shareActivityAlias), null);

        if (existingCode != null) {
            codeInput.setText(existingCode);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, neither the spinner nor the task is started; a snackbar is shown
                // if the view exists.
                if (isNetworkAvailable()) {
                    showProgress();
                    submitCode();
                }

                else if (getView() != null) {
                    Snackbar.make(getView(),
                            getString(R.string.browseActivityNetworkErrorMessage),
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        return baseView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The callback fires however the dialog is closed, including after a successful alias
        // call.
        super.onDismiss(dialog);

        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
