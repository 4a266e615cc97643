/*
 * Collects a feedback text and a type chosen from a spinner, and hands them to a background
 * FeedbackSender while a blocking progress dialog is shown. In onCreate the views and the submit
 * button are wired up, and the click checks connectivity and that the text is not empty before
 * building the request. The sender reports back through FeedbackHandler, which holds the screen
 * only weakly, closes the dialog and reads an int result from the message data to decide whether
 * to close the screen. onDestroy closes the dialog if it is still up when the screen goes away.
 */
package com.lorverex.billsapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import analytics.Analytics;
import app.remote.FeedbackSender;
import app.invoice.CategoryRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FeedbackActivity extends AppCompatActivity {
    private EditText feedbackInput;
    private Spinner typeSpinner;
    private Button submitButton;
    private FeedbackHandler feedbackHandler;
    private ProgressDialog progressDialog;

    /**
     * True only when there is an active network and it reports itself connected; when no network
     * is active the result is false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Logs a create_activity event tagged with the class's simple name, here
        // "FeedbackActivity"; onResume logs resume_activity the same way.
        HashMap<String, String> map = new HashMap<>();
        map.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", map);

        feedbackInput = findViewById(R.id.content);
        typeSpinner = findViewById(R.id.type);
        submitButton = findViewById(R.id.action);
        feedbackHandler = new FeedbackHandler(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until the handler dismisses it once the task
        // reports back, or until the screen is destroyed.
        progressDialog.setCancelable(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkConnected()) {
                    String feedbackContent = feedbackInput.getText().toString();
                    String feedbackType = typeSpinner.getSelectedItem().toString();
                    // Only an empty string is rejected; text made only of spaces passes and is
                    // sent.
                    if (feedbackContent.isEmpty()) {
                        feedbackInput.setError(getString(R.string.txt_feedback_words));
                        feedbackInput.requestFocus();
                    } else {
                        // The middle argument of the request is always an empty string here; the
                        // first is the typed text and the third is the spinner label.
                        CategoryRequest feedbackObj = new CategoryRequest(feedbackContent, "", feedbackType);
                        progressDialog.show();
                        // The dialog is shown before the task starts, so it is already up when any
                        // result comes back to feedbackHandler.
                        new FeedbackSender(FeedbackActivity.this, feedbackHandler).execute(feedbackObj);
                    }
                } else
                    Snackbar.make(view, getString(R.string.txt_network_error), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> map = new HashMap<>();
        map.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", map);
    }

    @Override
    protected void onDestroy() {
        // Checks isShowing so a dialog already closed by the handler is left alone; closing it
        // before super keeps it from staying attached to the destroyed screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Static and holding only a weak reference, so a message queued after the screen is gone does
     * not keep it in memory; handleMessage then returns early.
     */
    public static class FeedbackHandler extends Handler {
        private final WeakReference<FeedbackActivity> activityRef;

        FeedbackHandler(FeedbackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();
            FeedbackActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A message without a "result" key reads as -1, which matches no case: the dialog is
            // still closed, but nothing else happens. Result 0 shows the toast and finishes the
            // screen; 1 and 2 show the same toast and keep it open.
            int result = b.getInt("result", -1);
            activity.progressDialog.dismiss();
            switch (result) {
                case 0:
                    Toast.makeText(activity, activity.getString(R.string.txt_feedback_toast_1), Toast.LENGTH_SHORT).show();
                    activity.finish();
                    break;
                case 1:
                case 2:
                    Toast.makeText(activity, activity.getString(R.string.txt_feedback_toast_1), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
