/*
 * Verifies the user's mobile number by OTP in three modes, chosen by the action button's text:
 * send an OTP, verify the entered OTP, or unlock a stored number for change. Clicks start
 * OtpSendTask or OtpVerifyTask behind a blocking progress dialog, and both report an int result to
 * OtpResultHandler. That handler switches the button's mode, starts the five-minute OtpTimerTask
 * countdown, or finishes the screen. A local broadcast carrying the OTP fills the field and clicks
 * the button for the user. onResume reloads the stored user so a known number puts the screen in
 * update mode, and a caller that passed a ResultReceiver hears result 3 on success.
 */
package com.lorverex.billsapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import analytics.Analytics;
import com.lorverex.billsapp.tasks.OtpSendTask;
import com.lorverex.billsapp.tasks.OtpVerifyTask;
import com.lorverex.billsapp.models.UserInfo;
import app.storage.SettingsStore;
import app.storage.UserInfoStore;
import app.util.AppUtils;
import com.lorverex.billsapp.util.PhoneFormatter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MobileVerificationActivity extends AppCompatActivity {
    /**
     * Optional callback taken from the starting intent; it is null when the caller passed none,
     * which is why result 3 checks it before sending.
     */
    protected ResultReceiver resultReceiver;
    private ProgressDialog progressDialog;
    private EditText otpInput, mobileInput;
    private Button actionButton;
    private ProgressBar timerProgress;
    private OtpResultHandler otpResultHandler;
    private SettingsStore prefsManager;
    private BroadcastReceiver otpReceiver;
    private OtpTimerTask timerTask;
    private Spinner countryCodeSpinner;
    private UserInfoStore userRepository;
    private String authToken;
    private UserInfo userInfo;

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Asks for SMS permission so a received OTP can be filled in automatically
    private void requestSmsPermission() {
        // Does nothing when the permission is already granted. When the system says a rationale
        // should be shown, the user sees a dialog first and the request is only made if they press
        // Enable; otherwise the request is made straight away. Request code 1 is the one
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txt_sms_permission_alert_title))
                        .setMessage(getString(R.string.txt_sms_permission_alert_msg))
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MobileVerificationActivity.this,
                                        new String[]{Manifest.permission.RECEIVE_SMS}, 1);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        setTitle("Mobile Verification");

        HashMap<String, String> map = new HashMap<>();
        map.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", map);

        // The extra key is the full class-qualified string; a caller must use exactly the same
        // string for the receiver to arrive.
        resultReceiver = getIntent().getParcelableExtra("com.lorverex.billsapp.activities.MobileVerificationActivity.RECEIVER");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        otpInput = findViewById(R.id.otp);
        mobileInput = findViewById(R.id.mobile);
        actionButton = findViewById(R.id.otp_action);
        timerProgress = findViewById(R.id.otp_timer);
        countryCodeSpinner = findViewById(R.id.country_code);

        otpResultHandler = new OtpResultHandler(this);
        userRepository = UserInfoStore.getInstance(this);
        prefsManager = SettingsStore.getInstance(this);
        // The session token of the selected company. onResume uses it to load the user.
        authToken = AppUtils.getToken(this);
        // The countdown; a new one starts each time the send result is 1.
        timerTask = new OtpTimerTask();
        // Fills the OTP field from a local broadcast and clicks the button, which acts on whatever
        // mode the button text is in at that moment; in verify mode this submits the OTP without
        // the user tapping.
        otpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("otp");
                otpInput.setText(message);
                actionButton.performClick();
            }
        };

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only at exactly 10 characters; 9 or 11 disable it. The
                // country code is chosen separately in the spinner and is not counted.
                if (mobileInput.length() == 10)
                    actionButton.setEnabled(true);
                else
                    actionButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    // Takes the text before the first space of the spinner label, so an item "A B"
                    // gives "A"; the number sent is that code, then the txt_dash string, then the
                    // typed characters.
                    String countryCode = countryCodeSpinner.getSelectedItem().toString().split(" ")[0];
                    final String mobileNumber = countryCode.concat(getString(R.string.txt_dash)).concat(mobileInput.getText().toString());
                    // The mode is chosen by comparing the button text with three string resources,
                    // so any text set elsewhere must come from exactly those resources or no
                    // branch runs.
                    if (actionButton.getText().equals(getString(R.string.txt_btn_send_otp))) {
                        progressDialog.setMessage(getString(R.string.txt_generate_otp_msg));
                        progressDialog.show();
                        new OtpSendTask(MobileVerificationActivity.this, otpResultHandler).execute(mobileNumber);
                    } else if (actionButton.getText().equals(getString(R.string.txt_btn_verify_otp))) {
                        // Stops the countdown before verifying; the timer is restarted only when a
                        // new send succeeds.
                        timerTask.cancel(true);
                        progressDialog.setMessage(getString(R.string.txt_verify_otp_msg));
                        progressDialog.show();
                        String otp = otpInput.getText().toString();
                        new OtpVerifyTask(MobileVerificationActivity.this, otpResultHandler).execute(otp, mobileNumber);
                    } else if (actionButton.getText().equals(getString(R.string.txt_btn_mobile_update))) {
                        // Update mode sends nothing. It clears and unlocks the field and returns
                        // the button to send mode, and the cleared text makes the watcher disable
                        // the button until ten characters are typed again.
                        mobileInput.setText("");
                        mobileInput.setEnabled(true);
                        actionButton.setText(getString(R.string.txt_btn_send_otp));
                        Analytics.getInstance(MobileVerificationActivity.this).logEvent("update_mobile", null);
                    }
                } else
                    Snackbar.make(view, getString(R.string.txt_network_error), Snackbar.LENGTH_LONG).show();
            }
        });

        // Registered in onCreate and unregistered in onDestroy, so OTP broadcasts are handled for
        // the whole life of the screen, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("com.lorverex.billsapp.OTP_RECEIVED"));
        requestSmsPermission();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
        // Cancelling also applies to the timer created in onCreate that was never executed, since
        // AsyncTask just marks a pending task as cancelled.
        timerTask.cancel(true);
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> map = new HashMap<>();
        map.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", map);

        // Reloads the user on every resume. A stored mobile number locks the field and puts the
        // button in update mode, unless an OTP is waiting to be verified.
        userInfo = userRepository.getUser(authToken);
        // getUser is called with the token read once in onCreate, so a token change while the
        // screen is open is not picked up here.
        String number = userInfo.getMobile();
        if (number != null && !number.isEmpty()
                && !actionButton.getText().equals(getString(R.string.txt_btn_verify_otp))) {
            mobileInput.setText(PhoneFormatter.format(number));
            mobileInput.setEnabled(false);
            actionButton.setText(R.string.txt_btn_mobile_update);
            actionButton.setEnabled(true);
        }
    }

    /**
     * Counts from 1 to 300 once a second, about five minutes, publishing each count to
     * timerProgress on the main thread. cancel(true) interrupts the sleep; the exception is
     * caught, and the isCancelled check then ends the loop. A cancelled AsyncTask does not call
     * onPostExecute, so the bar is reset and hidden only when the full count finishes.
     */
    private class OtpTimerTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 1; i <= 300; i++) {
                publishProgress(i);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    if (AppUtils.debug)
                        e.printStackTrace();
                }
                if (isCancelled())
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            timerProgress.setProgress(0);
            timerProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            timerProgress.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timerProgress.setProgress(0);
        }
    }

    /**
     * Static and holding the screen weakly, so a result that arrives after the screen is gone is
     * dropped instead of keeping the screen in memory.
     */
    public static class OtpResultHandler extends Handler {
        private final WeakReference<MobileVerificationActivity> activityRef;

        OtpResultHandler(MobileVerificationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();
            MobileVerificationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A missing "result" key reads as -1 and, like any value outside 1 to 8, changes
            // nothing; each case closes the dialog itself.
            int result = b.getInt("result", -1);
            switch (result) {
                case 1:
                    (activity.timerTask = activity.new OtpTimerTask()).execute();
                    activity.progressDialog.dismiss();
                    activity.otpInput.setVisibility(View.VISIBLE);
                    activity.mobileInput.setEnabled(false);
                    activity.actionButton.setText(activity.getString(R.string.txt_btn_verify_otp));
                    break;
                // Send failed: hides the OTP field, unlocks the number and returns the button to
                // send mode.
                case 2:
                    activity.progressDialog.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.txt_otp_failed), Toast.LENGTH_LONG).show();
                    activity.otpInput.setVisibility(View.GONE);
                    activity.mobileInput.setEnabled(true);
                    activity.actionButton.setText(activity.getString(R.string.txt_btn_send_otp));
                    break;
                // Verified: tells the caller with code 3 and no data, then closes the screen.
                case 3:
                    activity.progressDialog.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.txt_number_updated), Toast.LENGTH_LONG).show();
                    if(activity.resultReceiver != null)
                        activity.resultReceiver.send(3, null);
                    activity.finish();
                    break;
                // Results 4 to 8 clear the entered OTP and show a message but keep verify mode, so
                // the user can type or receive another OTP and press the button again; 6 and 8
                // show the same message.
                case 4:
                    activity.progressDialog.dismiss();
                    activity.otpInput.setText("");
                    Toast.makeText(activity, activity.getString(R.string.txt_otp_failed), Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    activity.progressDialog.dismiss();
                    activity.otpInput.setText("");
                    Toast.makeText(activity, activity.getString(R.string.txt_connection_err), Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    activity.progressDialog.dismiss();
                    activity.otpInput.setText("");
                    Toast.makeText(activity, activity.getString(R.string.txt_try_again), Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    activity.progressDialog.dismiss();
                    activity.otpInput.setText("");
                    Toast.makeText(activity, activity.getString(R.string.txt_exceeded), Toast.LENGTH_LONG).show();
                    break;
                case 8:
                    activity.progressDialog.dismiss();
                    activity.otpInput.setText("");
                    Toast.makeText(activity, activity.getString(R.string.txt_try_again), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
