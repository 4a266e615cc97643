/*
 * Runs the app's launch screen. On create it applies one-time data upgrades keyed to the stored
 * version code, restores the language and country pickers, animates the logo, and 1500 ms later
 * decides whether to open HomeActivity or show the sign-in options. Google and Facebook sign-in
 * both need a stored country code first. Their tokens go to GmailRegisterTask or
 * FacebookRegisterTask, which report an integer result back through the callback interfaces into
 * handleLoginResult. The shared signingIn flag makes a second sign-in result be ignored while a
 * registration is running. The upgrade steps read and write SettingsStore (prefs), PreferenceStore
 * (settings), CompanyStore and several repositories; some run on background threads and some start
 * SyncDataService actions.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.remote.FacebookRegisterTask;
import app.remote.GmailRegisterTask;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.account.CompanyStore;
import app.account.PreferenceStore;

import app.invoice.Bill;
import app.invoice.BillContent;
import app.invoice.Company;
import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import invoice.InvoiceSettings;
import app.invoice.LineItem;
import app.invoice.CompanyMessage;
import app.invoice.Payment;
import invoice.PaymentRecord;
import app.invoice.Profile;

import app.storage.BillDatabase;
import app.storage.CategoryRepository;
import app.storage.CustomerRepository;
import app.storage.InventoryStore;
import app.storage.EventRepository;
import storage.PaymentRepository;
import app.storage.ProductRepository;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import app.storage.TaxStore;
import app.storage.UserInfoStore;

import app.util.AppUtils;
import app.util.BillUrlEncoder;
import app.util.NotificationBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both register-task callbacks so each task's integer outcome reaches
 * handleLoginResult. It also serves as the connection-failure listener that enableAutoManage is
 * given in onCreate.
 */
public class LoginActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GmailRegisterTask.GmailRegisterCallback,
        FacebookRegisterTask.FacebookRegisterCallback {

    /**
     * Auto-managed client built in onCreate. It is used to create the sign-in intent and to sign
     * out.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Request code passed to startActivityForResult for Google sign-in and matched again in
     * onActivityResult.
     */
    private final int signInRequestCode = 9001;
    /**
     * Created once in onCreate and not cancelable by the user. It is shown while a sign-in is in
     * flight and dismissed by handleLoginResult, handleSignInResult or onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the companies. checkLoginState asks it which company is selected, and the 10202
     * upgrade saves a company into it.
     */
    private CompanyStore userManager;
    /**
     * PreferenceStore instance. It holds the chosen country code that both sign-in handlers
     * require, and after the 10202 upgrade also pref_selected and pref_updated_at.
     */
    private PreferenceStore settings;
    /**
     * SettingsStore instance. It holds the launch count, language, version code, category index
     * and most upgrade flags.
     */
    private SettingsStore prefs;
    /**
     * Set just before a register task starts and cleared by a failure result or by a false result
     * from request 1002. While it is true, new Facebook logins and Google sign-in results are
     * dropped.
     */
    private boolean signingIn = false;
    private TextView cloudNoticeView;
    private LoginButton facebookLoginButton;
    private CallbackManager callbackManager;
    private Spinner countrySpinner, languageSpinner;
    /**
     * Sorted display names with a placeholder at index 0. The country adapter views this same
     * list, so any change needs notifyDataSetChanged.
     */
    private ArrayList countryNames = new ArrayList();
    /**
     * Maps each display name in countryNames to the country code of the first locale that produced
     * that name.
     */
    private HashMap countryCodes = new HashMap();
    private ArrayAdapter countryAdapter;
    private SignInButton googleSignInButton;
    private LinearLayout sampleInvoiceLayout, loginOptionsLayout;

    /* Migrate Logo directory name from older app version */
    private void migrateLogoFiles() {
        // Moves every file from a fixed old logo directory into logoDir under getFilesDir(),
        // creating the target first if needed. Each source file is deleted only after its copy
        // succeeds. An IOException leaves that file in place and the loop moves on to the next
        // one. Nothing happens when the old directory does not exist or is not a directory.
        File sourceDir = new File(URI.create("file:///data/user/0/com.lorverex.billsapp/app_logoDir/"));
        String logoDirPath = this.getFilesDir().getAbsolutePath();
        File dstDir = new File(logoDirPath, "logoDir");
        if (sourceDir.exists() && sourceDir.isDirectory()) {
            File[] children = sourceDir.listFiles();
            if (!dstDir.exists()) {
                dstDir.mkdirs(); // create if not exists
            }
            for (File srcFile : children) {
                String fileName = srcFile.getName();
                File source = new File(sourceDir, fileName);
                File dest = new File(dstDir, fileName);
                try {
                    copyFile(source, dest);
                    source.delete();
                } catch (IOException ex) {

                }
            }
        }
    }

    // Clear empty payments json
    private void clearEmptyDetails() {
        // Walks every bill returned by getBills(true) and turns a payments JSON that is an empty
        // string into null. Null values and non-empty strings are left untouched, so "" becomes
        // null while "{}" stays as it is.
        BillDatabase db = BillDatabase.getInstance(this);
        ArrayList<Bill> bills2 = db.getBills(true);
        for (Bill bill : bills2) {
            String paymentsJson = bill.getPaymentsJson();
            if (paymentsJson != null) {
                if (paymentsJson.isEmpty()) {
                    db.updateBillPayments(bill.getId(), null);
                }
            }
        }
    }

    /**
     * Launches HomeActivity, bringing an existing instance forward without animation. It then
     * finishes this activity, so Back does not return to the login screen.
     */
    private void openHomeActivity() {
        if (AppUtils.DEBUG) Log.d("LoginActivity", "Opening home activity...");
        Intent activityIntent = new Intent(this, HomeActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(activityIntent);
        finish();
    }

    /**
     * Decides between HomeActivity and the sign-in buttons. A selected company is accepted when it
     * is null, when its type is anything other than 2, or when its public token is itself a known
     * company; otherwise the admin company is selected in its place. Falling through every branch
     * ends in updateLoginButtons: this happens with no selection, with no admin company, or when
     * selecting the admin fails.
     */
    private void checkLoginState() {
        /*
         * If company not selected: Show login screen,
         * If a manager company without mobile token is selected: Select admin company and open HomeActivity,
         * or show login screen if that fails.
         * else: Open HomeActivity
         */
        if (userManager.hasSelectedCompany()) {
            Company selected = userManager.getSelectedCompany();
            if (selected == null || selected.getType() != 2 || userManager.hasCompany(selected.getPubtoken())) {
                openHomeActivity();
                return;
            }
            Company admin = userManager.getAdminCompany();
            if (admin != null) {
                String adminToken = admin.getPubtoken();
                // selectCompany reports whether the switch took effect, and only then does
                // HomeActivity open.
                boolean selectedAdmin = userManager.selectCompany(adminToken);
                if (selectedAdmin) {
                    openHomeActivity();
                    return;
                }
            }
        } else {
            // With no selected company any lingering Google account is signed out. signOutGoogle
            // restarts the app once that sign-out succeeds.
            signOutGoogle();
        }
        updateLoginButtons();
    }

    /**
     * Logs an analytics event and opens SampleInvoiceViewer. Unlike openHomeActivity it does not
     * finish this screen, so the user can come back to it.
     */
    private void openSampleInvoice() {
        Analytics.getInstance(this).logEvent("view_sample_invoice", null);
        Intent toViewer = new Intent(this, SampleInvoiceViewer.class);
        toViewer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        toViewer.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(toViewer);
    }

    /**
     * Dismisses a progress dialog that is still showing before the activity is destroyed, so its
     * window is not left attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Sets up views, sign-in handlers and spinner listeners first. It then runs upgrades, restores
     * selections, loads countries and schedules the login check. runUpgrades must run before
     * pref_revision_payments is read, because the 10306 upgrade sets that flag to 0 during this
     * same launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Created before the Facebook button registers its callback. onActivityResult forwards
        // request code 64206 to it.
        callbackManager = CallbackManager.Factory.create();

        // Send event
        HashMap details = new HashMap();
        // Same event shape as the one in onResume, with activity_name as the only detail.
        details.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", details);

        userManager = CompanyStore.getInstance(this);
        prefs = SettingsStore.getInstance(this);
        settings = PreferenceStore.getInstance(this);
        // The app starts here (the launcher): Home's review prompt reads this count.
        prefs.putInt(getString(R.string.key_app_launch_count), prefs.getInt(getString(R.string.key_app_launch_count), 0) + 1);

        cloudNoticeView = findViewById(R.id.cloud_notice);
        languageSpinner = findViewById(R.id.language);
        countrySpinner = findViewById(R.id.country);
        // The adapter wraps countryNames directly. That list is still empty here and is filled by
        // loadCountries later in onCreate.
        countryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, countryNames);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        facebookLoginButton = findViewById(R.id.facebook_login_button);
        sampleInvoiceLayout = findViewById(R.id.sample_invoice_tile);
        // Facebook login asks for email and public profile. The Graph request later reads id, name
        // and email.
        facebookLoginButton.setPermissions("email", "public_profile");

        // Set PROGRESS DIALOG
        progressDialog = new ProgressDialog(this);
        // Indeterminate spinner that the user cannot cancel. It stays on screen until code
        // dismisses it.
        progressDialog.setMessage(getString(R.string.signin_progress));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        loginOptionsLayout = findViewById(R.id.login_options_layout);
        // LOGIN USING GMAIL

        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.web_id))
                .build();

        // Build a GoogleApiClient with access to the GoogleSignIn.API and the options above.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Wide Google button. A click needs a stored country code first; without one the country
        // spinner gets the error background and a toast is shown. With a country code the network
        // is checked before the sign-in intent is started.
        googleSignInButton = findViewById(R.id.sign_in_button);
        googleSignInButton.setSize(SignInButton.SIZE_WIDE);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countryCode = settings.getString(getString(R.string.pref_country_code), null);
                if (countryCode != null) {
                    if (!isNetworkAvailable()) {
                        showErrorDialog(getString(R.string.check_network));
                    } else {
                        startGoogleSignIn();
                    }
                } else {
                    countrySpinner.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_edit_text_error));
                    Toast.makeText(LoginActivity.this, getString(R.string.choose_country), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Login with Facebook
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {
            // Same country-code precondition as the Google button. A login that arrives while
            // signingIn is set is dropped. Otherwise a Graph "me" request runs asynchronously;
            // when it returns a non-null object, signingIn is set and FacebookRegisterTask runs
            // with the access token. The task's result comes back through
            // onFacebookRegisterResult.
            public void handleLoginSuccess(LoginResult loginResult) {
                String countryCode = settings.getString(getString(R.string.pref_country_code), null);
                if (countryCode != null) {
                    if (signingIn) return;
                    AccessToken accessToken = loginResult.getAccessToken();
                    final String userToken = accessToken.getToken();
                    accessToken.getUserId();
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // A null object starts no registration.
                            if (object != null) {
                                signingIn = true;
                                new FacebookRegisterTask(LoginActivity.this).execute(userToken);
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    // The dialog is shown before the Graph call starts. handleLoginResult
                    // dismisses it for results 0, 1 and 7.
                    progressDialog.show();
                    request.executeAsync();
                } else {
                    countrySpinner.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_edit_text_error));
                    Toast.makeText(LoginActivity.this, getString(R.string.choose_country), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(Object loginResult) {
                // The callback is raw-typed, so the result arrives as Object and is cast before it
                // is handled.
                handleLoginSuccess((LoginResult) loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Facebook sign-in is canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginActivity.this, "Failed to sign in with facebook: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                // The spinner position is used as an index into R.array.languages, which relies on
                // the spinner listing that array in the same order.
                String[] languageList = getResources().getStringArray(R.array.languages);
                String selectedLang = languageList[pos];
                prefs.putString(getString(R.string.pref_language), selectedLang);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                // Index 0 is the "Select Country" placeholder. A real country stores its code and
                // restores the normal background. The placeholder, or an out-of-range index,
                // stores null, which makes both sign-in handlers refuse to start, and shows the
                // error background.
                if (pos > 0 && pos < countryNames.size()) {
                    String countryName = (String) countryNames.get(pos);
                    String countryCode = (String) countryCodes.get(countryName);
                    // A name with no code entry leaves the stored country unchanged.
                    if (countryCode == null) return;
                    settings.putString(getString(R.string.pref_country_code), countryCode);
                    countrySpinner.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_edit_text));
                } else {
                    settings.putString(getString(R.string.pref_country_code), null);
                    countrySpinner.setBackground(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_edit_text_error));
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        sampleInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSampleInvoice();
            }
        });

        // One-time Upgrade tasks
        runUpgrades();
        // A value of 0 means the payments copy has not finished yet; copyPaymentsAsync sets it to
        // 1 when done. An unset value reads as -1 and skips the copy.
        int old_prefs = prefs.getInt(getString(R.string.pref_revision_payments), -1);
        if (old_prefs == 0) {
            copyPaymentsAsync();
        }

        // Restore previous selections
        restoreLanguageSelection();

        // Load countries
        loadCountries();

        // Start Animation
        animateLogoAndTitle();
        // The login check runs 1500 ms after creation, while the fade animations play. It may open
        // HomeActivity and finish this screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLoginState();
            }
        }, 1500);
    }

    /**
     * Builds the country list from every available locale, skipping locales whose display country
     * is blank and keeping the first code seen for each display name. For example, several locales
     * that show the same country name add one entry. After sorting, the placeholder is inserted at
     * index 0, so real countries start at index 1, which is where the restore loop begins.
     */
    private void loadCountries() {
        countryNames.clear();
        // Add countries
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String code = locale.getCountry();
            String name = locale.getDisplayCountry().trim();
            if (name.isEmpty()) continue;
            if (!countryNames.contains(name)) {
                countryNames.add(name);
                countryCodes.put(name, code);
            }
        }
        Collections.sort(countryNames);
        countryNames.add(0, "Select Country"); // Add default option
        countryAdapter.notifyDataSetChanged();
        // The stored country is shown again, so the spinner's first selection keeps it.
        String savedCode = settings.getString(getString(R.string.pref_country_code), null);
        // Every index whose code matches is selected, so a later match would replace an earlier
        // one.
        for (int i = 1; savedCode != null && i < countryNames.size(); i++) {
            if (savedCode.equals(countryCodes.get(countryNames.get(i)))) countrySpinner.setSelection(i);
        }
    }

    /**
     * Logs resume_activity each time the screen returns to the foreground, in addition to
     * create_activity from onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Send event
        HashMap details = new HashMap();
        details.put("activity_name", this.getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", details);
    }

    /**
     * Routes results by request code: the Google sign-in code, the Facebook code 64206, and 1002,
     * which carries a boolean "result" extra. Any other request code restarts the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null result is reported as a Play services problem and nothing else happens.
            if (result == null) {
                Toast.makeText(this, getString(R.string.need_google_play_service), Toast.LENGTH_SHORT).show();
                return;
            }
            // The result is ignored while a registration is already running.
            if (!signingIn) {
                handleSignInResult(result);
            }
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1002) {
            // A true "result" re-runs the login check, and false only clears signingIn. A non-OK
            // result code or missing data changes nothing.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    boolean result = data.getBooleanExtra("result", false);
                    if (result) {
                        checkLoginState();
                    } else {
                        signingIn = false;
                    }
                }
            }
        } else {
            AppUtils.restartApp(this);
        }
    }

    /* Save the features of versions after oldCode up to newCode as a message */
    private void showVersionUpdates(int oldCode, int newCode) {
        // Loads version_history.json from assets and keeps entries whose version_code lies in
        // (oldCode, newCode]. With oldCode 10300 and newCode 10405, entries 10301 through 10405
        // are kept and 10300 is not. The kept entries' features are joined into one text block and
        // their buttons into one array. The result is stored as a CompanyMessage and announced
        // with a notification.
        String defaultCountryCode = AppUtils.getCountryCode(this, null);
        String jsonStr = null;
        try {
            // The whole asset is read into one buffer sized from available(). On an IOException
            // jsonStr stays null.
            InputStream is = getAssets().open("version_history.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonStr = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            if (AppUtils.DEBUG) ex.printStackTrace();
        }
        JSONArray visible = new JSONArray();
        try {
            JSONArray histories = new JSONArray(jsonStr);
            for (int i = 0; i < histories.length(); i++) {
                JSONObject version = histories.getJSONObject(i);
                int version_code = version.getInt("version_code");

                // An entry with a countrycode filter is skipped when the device's country code is
                // not contained in it. With no filter, or with no device code, the entry passes.
                JSONObject filters = version.getJSONObject("filters");
                String countrycode = (filters.isNull("countrycode") ? null : filters.getString("countrycode"));
                if (countrycode != null && defaultCountryCode != null) {
                    if (!countrycode.contains(defaultCountryCode)) continue;
                }

                if (version_code > oldCode && version_code <= newCode) {
                    visible.put(version);
                }
            }
        } catch (JSONException ex) {
            if (AppUtils.DEBUG) ex.printStackTrace();
        }

        // Nothing is stored or notified when no entry matches.
        if (visible.length() > 0) {
            String message_id = AppUtils.generateId();
            String request_id = String.valueOf(3);
            String group_id = String.valueOf(2);
            String versionName;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                // Falls back to the numeric version code as the version name shown in the title.
                versionName = String.valueOf(newCode);
            }
            String title = getString(R.string.versions_history, versionName);
            StringBuilder text = new StringBuilder();
            JSONArray content = new JSONArray();
            JSONArray buttons = new JSONArray();
            // If any kept entry lacks features or buttons, the JSONException ends collection
            // early. The message is still stored with the buttons gathered so far, and the content
            // array is then left without its description object.
            try {
                for (int i = 0; i < visible.length(); i++) {
                    JSONObject message = visible.getJSONObject(i);
                    // Features are appended with no separator, so entries run together unless
                    // their own text ends with a break.
                    text.append(message.getString("features"));

                    JSONArray buttonsArr = message.getJSONArray("buttons");
                    for (int j = 0; j < buttonsArr.length(); j++) {
                        JSONObject button = buttonsArr.getJSONObject(j);
                        // Add buttons
                        String name = button.getString("name");
                        String activity = (button.isNull("activity_name") ? null : button.getString("activity_name"));
                        String share_text = (button.isNull("share_text") ? null : button.getString("share_text"));
                        String share_text_wa = (button.isNull("share_text_wa") ? null : button.getString("share_text_wa"));
                        JSONObject buttonJson = new JSONObject();
                        buttonJson.put("LABEL", name);
                        // Button action precedence: an activity name wins over share_text, which
                        // wins over share_text_wa. A button with none of these keeps only its
                        // LABEL.
                        if (activity != null) {
                            buttonJson.put("ACTION", 5);
                            buttonJson.put("ACTIVITY_NAME", activity);
                        } else if (share_text != null) {
                            buttonJson.put("ACTION", 6);
                            buttonJson.put("TEXT", share_text);
                        } else if (share_text_wa != null) {
                            buttonJson.put("ACTION", 7);
                            buttonJson.put("TEXT", share_text_wa);
                        }
                        buttons.put(buttonJson);
                    }
                }
                JSONObject descObj = new JSONObject();
                descObj.put("text", text.toString());
                content.put(descObj);
            } catch (JSONException ex) {

            }
            String timestamp = AppUtils.now();
            // Saved with the content and buttons arrays as JSON text and with the fixed request
            // and group ids set above.
            CompanyMessage alertMsg = new CompanyMessage(message_id, title, content.toString(), timestamp, null, buttons.toString(), request_id, group_id, null, null);
            app.storage.CompanyMessageStore.getInstance(this).addMessage(alertMsg);
            NotificationBuilder notification = new NotificationBuilder(this);
            String siteName = getString(R.string.mobile_shop);
            // The notification's message is the stored message id, not the feature text.
            notification.setTitle(siteName)
                    .setMessage(message_id)
                    .show();
        }
    }

    /* Migrate customer details of bills */
    private void migrateBusinessProfiles() {
        // Gives each bill's customer token a customer name, creating a CustomerInfo when none can
        // be found. Names are resolved in this order: the per-run cache, the cash-sale token built
        // from the default prefix, findByToken, then lookupName. A token that is still unresolved
        // gets a generated id as its name. The cache means a token shared by many bills is
        // resolved, and its customer created, only once per run.
        BillDatabase db = BillDatabase.getInstance(this);
        CustomerRepository customerStore = CustomerRepository.getInstance(this);
        // Bills are normalized before they are read.
        db.normalizeBills();
        ArrayList<Bill> bills = db.getBills(true);
        HashMap<String, String> nameMap = new HashMap<>();
        for (Bill bill : bills) {
            String type = bill.getType();
            String customerName = null;
            String customerToken = bill.getCustomerToken();
            String displayName = "No Name";
            String addr1 = null;
            String addr2 = null;
            String city = null;
            String state = null;
            String pin = null;
            String email = null;
            String phone = null;
            String tin = null;
            String stateCode = null;
            // A customer token that passes BillUrlEncoder.isValidUrl is kept as the phone value
            // for a new customer, unless the address or profile read below supplies one.
            if (BillUrlEncoder.isValidUrl(customerToken)) {
                phone = customerToken;
            }

            // retrieve customer name first
            customerName = nameMap.get(customerToken);
            if (customerName == null) {
                // generic customer token
                String prefix = AppUtils.getDefaultPrefix(this);
                // With prefix P the cash-sale token is P, an underscore, and the cash_sale_name
                // string. A bill with exactly that token gets the plain cash_sale_name as its
                // customer name.
                if (prefix != null) {
                    String token = prefix + "_" + getString(R.string.cash_sale_name);
                    if (token.equals(customerToken)) {
                        customerName = getString(R.string.cash_sale_name);
                    }
                }
            }
            if (customerName == null) {
                CustomerInfo customer = customerStore.findByToken(customerToken);
                if (customer != null) {
                    customerName = customer.getName();
                }
            }
            if (customerName == null) {
                customerName = customerStore.lookupName(customerToken);
            }
            if (customerName == null) {
                // For type "0" bills the first address in the bill content supplies the new
                // customer's fields; other types read them from the bill's profile detail JSON. A
                // parse failure leaves the defaults, so displayName stays "No Name" and phone
                // keeps its earlier value.
                customerName = AppUtils.generateId();
                if ("0".equals(type)) {
                    BillContent billContent = new BillContent(bill.getDetail());
                    JSONArray addresses = billContent.getAddressArray();
                    if (addresses != null && addresses.length() > 0) {
                        try {
                            JSONObject address = addresses.getJSONObject(0);
                            displayName = address.isNull("name") ? null : address.getString("name");
                            addr1 = address.isNull("addr1") ? null : address.getString("addr1");
                            addr2 = address.isNull("addr2") ? null : address.getString("addr2");
                            city = address.isNull("city") ? null : address.getString("city");
                            state = address.isNull("state") ? null : address.getString("state");
                            pin = address.isNull("pin") ? null : address.getString("pin");
                            email = address.isNull("email") ? null : address.getString("email");
                            tin = address.isNull("tin") ? null : address.getString("tin");
                            stateCode = address.isNull("state_code") ? null : address.getString("state_code");
                            phone = address.isNull("phone") ? null : address.getString("phone");
                        } catch (JSONException ex) {
                        }
                    }
                    CustomerInfo customer = new CustomerInfo(customerName, phone, displayName, email, 0);
                    customerStore.addCustomer(customer);
                } else {
                    String settingsJson = bill.getProfileDetail();
                    try {
                        JSONObject settingsObj = new JSONObject(settingsJson);
                        InvoiceSettings settings = new InvoiceSettings(settingsObj);
                        displayName = settings.getName();
                        addr1 = settings.getAddress1();
                        addr2 = settings.getAddress2();
                        city = settings.getCity();
                        state = settings.getState();
                        pin = settings.getPin();
                        email = settings.getEmail();
                        tin = settings.getTin();
                        stateCode = settings.getStateCode();
                        phone = settings.getPhone();
                    } catch (JSONException ex) {
                    }
                    CustomerInfo customer = new CustomerInfo(customerName, phone, displayName, email, 0);
                    customerStore.addCustomer(customer);
                }
            }
            // Runs for every bill, whether the name came from the cache or was just created.
            db.updateCustomerName(customerToken, customerName);
            nameMap.put(customerToken, customerName);
        }
    }

    /* Update older template name */
    private void updateTemplateNames() {
        // Rewrites each event's format name Template_1 to Template_4 into entries 0 to 3 of
        // R.array.bill_templates, and marks it with sync status 0 before saving. Events with any
        // other format name are left unchanged and are not saved.
        EventRepository eventStore = EventRepository.getInstance(this);
        ArrayList<CustomerChangeEvent> events = eventStore.getAll();
        for (CustomerChangeEvent event : events) {
            String[] templates = getResources().getStringArray(R.array.bill_templates);
            String template = event.getFormatType();
            String title = null;
            switch (template) {
                case "Template_1":
                    title = templates[0];
                    break;
                case "Template_2":
                    title = templates[1];
                    break;
                case "Template_3":
                    title = templates[2];
                    break;
                case "Template_4":
                    title = templates[3];
                    break;
            }
            if (title != null) {
                event.setFormatType(title);
                event.setSyncStatus(0);
                eventStore.save(event);
            }
        }
    }

    /**
     * Copies one file with a single FileChannel.transferTo call over the source's full size. If
     * opening the destination fails, the source channel that is already open is closed before the
     * exception is rethrown. Otherwise both channels are closed in finally.
     */
    private void copyFile(File sourceFile, File destFile) throws
            IOException {
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination;
        try {
            destination = new FileOutputStream(destFile).getChannel();
        } catch (IOException ex) {
            source.close();
            throw ex;
        }
        try {
            source.transferTo(0, source.size(), destination);
        } finally {
            source.close();
            destination.close();
        }
    }

    /*
     * Update default titles of all bills
     */
    private void resetDefaultTitles() {
        // Overwrites every bill's title: type "2" bills get title_estimate and bills of any other
        // type get title_catalog. Any custom title is replaced.
        BillDatabase db = BillDatabase.getInstance(this);
        ArrayList<Bill> bills = db.getBills(true);
        for (Bill bill : bills) {
            db.updateBillTitle(bill.getId(),
                    getString("2".equals(bill.getType()) ? R.string.title_estimate : R.string.title_catalog));
        }
    }

    /**
     * Adds each R.array.menu entry, then three fixed entries, and resets the category index to 0.
     */
    private void addDefaultCategories() {
        CategoryRepository categoryStore = CategoryRepository.getInstance(this);
        String[] categories = getResources().getStringArray(R.array.menu);
        for (String category : categories) {
            categoryStore.addCategory(category);
        }
        categoryStore.addCategory("Choose Category");
        categoryStore.addCategory("Add new category");
        categoryStore.addCategory("Custom");
        prefs.putInt(getString(R.string.pref_category_index), 0);
    }

    /**
     * Remaps the stored category index between two ranges, menu entries and repository categories.
     * With 10 menu entries and 13 stored categories, index 12 (inside the second range) becomes 2,
     * index 4 (inside the menu range) becomes 17, and -1 or 30 becomes 0.
     */
    private void fixCategorySelection() {
        CategoryRepository categoryStore = CategoryRepository.getInstance(this);
        int currInd = prefs.getInt(getString(R.string.pref_category_index), -1);
        int len = getResources().getStringArray(R.array.menu).length;
        int len1 = categoryStore.getCategories().size();
        int ind = -1;
        if (currInd >= len && currInd < len + len1) {
            ind = currInd - len;
        } else if (currInd >= 0 && currInd < len) {
            ind = currInd + len1;
        } else {
            ind = 0;
        }
        prefs.putInt(getString(R.string.pref_category_index), ind);
    }

    /**
     * Gives every product a new code in getAll order. The first product gets
     * nextProductCode("000") and each next one gets the successor of the previous code, replacing
     * any existing code. All products are then saved together.
     */
    private void assignProductCodes() {
        ProductRepository productStore = ProductRepository.getInstance(this);
        ArrayList<LineItem> products = productStore.getAll();
        String code = "000";
        for (LineItem product : products) {
            code = AppUtils.nextProductCode(code);
            product.setItemCode(code);
        }
        productStore.saveProducts(products);
    }

    /**
     * Selects the saved language, falling back to the device language code when none is saved. A
     * value that is not in R.array.languages selects index 1. The language listener stores
     * whatever entry ends up selected.
     */
    private void restoreLanguageSelection() {
        String defaultLanguage = Locale.getDefault().getLanguage();
        String selectedLanguage = prefs.getString(getString(R.string.pref_language), defaultLanguage);
        String[] languageList = getResources().getStringArray(R.array.languages);
        int selInd = Arrays.asList(languageList).indexOf(selectedLanguage);
        if (selInd >= 0) {
            languageSpinner.setSelection(selInd);
        } else {
            languageSpinner.setSelection(1);
        }
    }

    /* Migrate stored country selection */
    private void migrateStoredCountry() {
        // Passes a non-empty pref_city value to AppUtils.setCountryCode with its flag set to
        // false. An empty or unset value does nothing.
        String selectedCountry = prefs.getString(getString(R.string.pref_city), "");
        if (!selectedCountry.isEmpty()) {
            AppUtils.setCountryCode(this, selectedCountry, false);
        }
    }

    /**
     * Shows the Google button, the login options and the sample tile. The cloud notice and
     * Facebook button are hidden when either the flavor_name or the build_type string is "cloud",
     * and shown otherwise.
     */
    private void updateLoginButtons() {
        googleSignInButton.setVisibility(View.VISIBLE);
        loginOptionsLayout.setVisibility(View.VISIBLE);
        sampleInvoiceLayout.setVisibility(View.VISIBLE);
        int hide_cloud_login = (("cloud".equals(getString(R.string.flavor_name))
                || "cloud".equals(getString(R.string.build_type)))) ?
                View.GONE : View.VISIBLE;
        cloudNoticeView.setVisibility(hide_cloud_login);
        facebookLoginButton.setVisibility(hide_cloud_login);
    }

    /**
     * Non-cancelable dialog with a single OK button. Both showing and dismissing are skipped once
     * the activity is finishing.
     */
    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) dialog.dismiss();
            }
        });
        if (!isFinishing()) builder.show();
    }

    /**
     * Turns a register task's integer result into UI. A result of 0 dismisses the dialog and
     * re-runs checkLoginState, leaving signingIn set. Every other value clears signingIn: 1 also
     * signs out of Google and shows account_error_retry, and 7 shows mobile_selected_error. Any
     * other value returns with no message and the dialog left as it is.
     */
    private void handleLoginResult(int loginResult) {
        if (loginResult == 0) {
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            checkLoginState();
            return;
        }
        int statusId;
        signingIn = false;
        if (loginResult == 1) {
            signOutGoogle();
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            statusId = R.string.account_error_retry;
        } else if (loginResult == 7) {
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            statusId = R.string.mobile_selected_error;
        } else {
            return;
        }
        Toast.makeText(this, getString(statusId), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the progress dialog and starts GmailRegisterTask only for a successful result whose
     * account has both an email and an ID token. A missing email or token dismisses the dialog,
     * signs out of Google and returns after one toast. A failed result or a null account dismisses
     * the dialog and falls through to the toast at the end. The dialog stays up for a started
     * task.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.i("LoginActivity", "handleSignInResult: " + result.isSuccess());
        progressDialog.show();
        String message = getString(R.string.account_error_retry);
        boolean success = false;

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                String authCode = acct.getIdToken();
                String mail = acct.getEmail();
                if (mail != null && authCode != null) {
                    success = true;
                    signingIn = true;
                    new GmailRegisterTask(LoginActivity.this).execute(mail, authCode);
                } else {
                    if (progressDialog.isShowing() && !isFinishing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    signOutGoogle();
                    return;
                }
            } else {
                if (progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        } else {
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        }

        if (!success) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when there is an active network that reports itself connected. No network at all
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The result returns to onActivityResult under signInRequestCode.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Both register tasks share handleLoginResult, so their integer codes mean the same thing.
     */
    @Override
    public void onGmailRegisterResult(int loginResult) {
        handleLoginResult(loginResult);
    }

    @Override
    public void onFacebookRegisterResult(int loginResult) {
        handleLoginResult(loginResult);
    }

    /**
     * Signs out only when a Google account is still cached. A successful sign-out restarts the
     * whole app through AppUtils.restartApp, and a failed one does nothing further.
     */
    private void signOutGoogle() {
        if (GoogleSignIn.getLastSignedInAccount(LoginActivity.this) != null) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status) result);
                }

                public void handleStatus(Status status) {
                    if (status.isSuccess()) {
                        // restart application
                        AppUtils.restartApp(LoginActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Resets each animation and clears any running one before starting, so the fade-in and
     * fade-from-top start over on each call.
     */
    private void animateLogoAndTitle() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fadeInAnimation.reset();
        RelativeLayout logoLayout = findViewById(R.id.shopname_layout);
        logoLayout.clearAnimation();
        logoLayout.startAnimation(fadeInAnimation);

        Animation fadeFromTopAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_from_top);
        fadeFromTopAnimation.reset();
        TextView titleView = this.findViewById(R.id.title_label);
        titleView.clearAnimation();
        titleView.startAnimation(fadeFromTopAnimation);
    }

    /**
     * Renames the "Choose Category" entry to "Add new category" and adds "Custom". The category
     * index is set to 0 only when none was stored.
     */
    private void ensureDefaultCategory() {
        CategoryRepository categoryStore = CategoryRepository.getInstance(this);
        categoryStore.renameCategory("Choose Category", "Add new category");
        categoryStore.addCategory("Custom");

        int currInd = prefs.getInt(getString(R.string.pref_category_index), -1);
        if (currInd == -1) {
            prefs.putInt(getString(R.string.pref_category_index), 0);
        }
    }

    /**
     * Rebuilds InventoryStore from scratch. It is cleared first, then only bills whose customer
     * token equals cash_sale_token are inserted again.
     */
    private void updateTokenDetails() {
        // Each matching bill is converted with BillContent.toEntity and saved. Bills with any
        // other token, including null, are skipped.
        InventoryStore inventoryStore = InventoryStore.getInstance(this);
        inventoryStore.clearAll();
        BillDatabase db = BillDatabase.getInstance(this);
        ArrayList<Bill> bills = db.getBills(true);
        String token = getString(R.string.cash_sale_token);
        for (Bill bill : bills) {
            String customerToken = bill.getCustomerToken();
            if (token.equals(customerToken)) {
                BillContent billContent = new BillContent(bill.getDetail());
                inventoryStore.saveItem(billContent.toEntity(bill));
            }
        }
    }

    private void resetPendingSync() {
        InventoryStore inventoryStore = InventoryStore.getInstance(this);
        inventoryStore.reset();
    }

    /**
     * Logs success at info level and failure at error level. Either way the upgrade continues.
     */
    private void updateLogoUris() {
        EventRepository eventStore = EventRepository.getInstance(this);
        boolean status = eventStore.updateLogoUris();
        if (status) {
            Log.i("LoginActivity", "Old logo URIs are updated.");
        } else {
            Log.e("LoginActivity", "Failed to update logo URIs as part of upgrade");
        }
    }

    /**
     * Tags the bills matched by the filter values "1", "2", "1" with the meta value "3". Each
     * bill's own update date is passed along, so that date is kept.
     */
    private void migrateSyncStatus() {
        BillDatabase db = BillDatabase.getInstance(this);
        ArrayList<Bill> bills = db.getBillsByFilter("1", "2", "1");
        for (Bill bill : bills) {
            db.updateBillMeta(bill.getId(), "3", bill.getUpdateDate());
        }
    }

    private void cleanupLogos() {
        EventRepository eventStore = EventRepository.getInstance(this);
        eventStore.deleteUnusedLogos();
    }

    /**
     * Normalizes field types in each active bill's JSON. A string version in the format or profile
     * detail becomes the number 1, so {"version":"2"} becomes {"version":1}. A missing, null or
     * string generatemode becomes 1. A numeric rounded_value in the first roundup entry becomes
     * its string form, so 2.5 becomes "2.5". Only changed bills are saved.
     */
    private void migrateDataVersions() {
        BillDatabase db = BillDatabase.getInstance(this);
        ArrayList<Bill> bills = db.getBills(false);
        for (Bill bill : bills) {
            if (!bill.isActive()) {
                continue;
            }
            boolean modified = false;

            String data = bill.getFormatDetail();
            if (data != null) {
                try {
                    JSONObject extraObj = new JSONObject(data);
                    // get throws when version is absent, so such a bill's format detail is left as
                    // it is.
                    Object version = extraObj.get("version");
                    if (version instanceof String) {
                        extraObj.put("version", 1);
                        bill.setFormatDetail(extraObj.toString());
                        modified = true;
                    }
                } catch (JSONException ex) {
                    if (AppUtils.DEBUG) ex.printStackTrace();
                }
            }

            data = bill.getProfileDetail();
            if (data != null) {
                try {
                    JSONObject settingsObj = new JSONObject(data);
                    Object version = settingsObj.get("version");
                    if (version instanceof String) {
                        settingsObj.put("version", 1);
                        modified = true;
                        bill.setProfileDetail(settingsObj.toString());
                    }
                } catch (JSONException ex) {
                    if (AppUtils.DEBUG) ex.printStackTrace();
                }
            }

            data = bill.getDetail();
            if (data != null) {
                JSONObject contentObj = null;
                try {
                    contentObj = new JSONObject(data);
                    if (contentObj.isNull("generatemode")) {
                        contentObj.put("generatemode", 1);
                        modified = true;
                        bill.setDetail(contentObj.toString());
                    } else if (contentObj.isNull("generatemode")) {
                        contentObj.put("generatemode", 1);
                        modified = true;
                        bill.setDetail(contentObj.toString());
                    } else {
                        Object generateMode = contentObj.get("generatemode");
                        if (generateMode instanceof String) {
                            contentObj.put("generatemode", 1);
                            modified = true;
                            bill.setDetail(contentObj.toString());
                        }
                    }

                    // Only the first roundup entry is checked.
                    if (!contentObj.isNull("roundup")) {
                        JSONArray roundups = contentObj.getJSONArray("roundup");
                        if (roundups.length() > 0) {
                            JSONObject offObj = roundups.getJSONObject(0);
                            Object roundedValue = offObj.get("rounded_value");
                            if (roundedValue instanceof Double ||
                                    roundedValue instanceof Integer ||
                                    roundedValue instanceof Float) {
                                offObj.put("rounded_value", String.valueOf(roundedValue));
                                modified = true;
                                bill.setDetail(contentObj.toString());
                            }
                        }
                    }
                } catch (JSONException ex) {
                    if (AppUtils.DEBUG) ex.printStackTrace();
                }
            }

            if (modified) {
                BillDatabase.getInstance(this).saveLocalBill(bill);
            }
        }

        // Sync online
        Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        // The upload starts even when no bill changed.
        SyncDataService.startSync(this, intent);

    }

    /**
     * Clears descriptions that hold the literal text "null" or "undefined" and resets those items'
     * ordinal to 0. Only the changed items are passed to saveProducts, and product sync then
     * starts in every case.
     */
    private void fixNullProducts() {
        ProductRepository productStore = ProductRepository.getInstance(this);
        ArrayList<LineItem> items = productStore.getAll();
        ArrayList<LineItem> modifiedItems = new ArrayList<>();
        for (LineItem item : items) {
            String desc = item.getDescription();
            if (desc != null && (desc.equals("null") || desc.equals("undefined"))) {
                item.setDescription(null);
                item.setOrdinal(0);
                modifiedItems.add(item);
            }
        }
        productStore.saveProducts(modifiedItems);
        // Sync online
        Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
        SyncDataService.startSync(this, intent);
    }

    /**
     * Removes a profile's custom items whose value is missing, null, empty, or the literal "null"
     * or "undefined". Changed profiles are saved with status 0, and profile sync then starts
     * whether or not anything changed.
     */
    private void fixProfileTokens() {
        ProfileStore profileStore = ProfileStore.getInstance(this);
        ArrayList<Profile> profiles = profileStore.getProfiles();
        for (Profile profile : profiles) {
            JSONArray values = profile.getCustomItems();
            if (values == null) continue;
            boolean modified = false;
            // Walks backwards so that removing index i does not shift the items still to be
            // visited. For example, in [a, null, b] the loop visits b, removes the null at index
            // 1, then visits a.
            for (int i = values.length() - 1; i >= 0; i--) {
                try {
                    JSONObject jsonObj = values.getJSONObject(i);
                    if (jsonObj.isNull("value")) {
                        values.remove(i);
                        // The continue only skips setting modified again, because the entry is
                        // already removed.
                        if (modified) continue;
                        modified = true;
                    } else {
                        String storedVal = jsonObj.getString("value");
                        if (storedVal.equals("null") || storedVal.equals("undefined") || storedVal.isEmpty()) {
                            values.remove(i);
                            if (modified) continue;
                            modified = true;
                        }
                    }
                } catch (JSONException ex) {
                    // An entry that is not a JSON object is reported and kept.
                    ex.printStackTrace();
                }
            }
            if (modified) {
                // update the modified values
                profile.setCustomItems(values);
                profile.setStatus(0);
                profileStore.saveProfile(profile);
            }
        }
        // Sync online
        Intent intent = new Intent(this, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
        SyncDataService.startSync(this, intent);
    }

    /**
     * Runs the three cleanups in order on one thread. Each of them starts its own SyncDataService
     * action.
     */
    private void runSyncTasks() {
        fixProfileTokens();
        fixNullProducts();
        migrateDataVersions();
    }

    private void runBackgroundTasks() {
        // A new single-thread executor runs runSyncTasks off the main thread, so onCreate
        // continues before these cleanups finish.
        Executors.newSingleThreadExecutor().execute(this::runSyncTasks);
    }

    private void runUpgrades() {
        // Get current version code
        int currentVersion;
        // Applies each upgrade step whose threshold is above the saved version code, in ascending
        // order, so data saved at version 4 goes through every step. On a fresh install the saved
        // code defaults to the current one and no step runs. Any exception stops the remaining
        // steps and also skips saving the new version code, so the whole sequence is tried again
        // on the next launch.
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Get saved version code
            int savedVersion = prefs.getInt(getString(R.string.pref_version_code), currentVersion);
            if (savedVersion < currentVersion) {
                // Upgrade scripts
                if (savedVersion < 5) {
                    // Only data saved below version 5 goes through this step.
                    migrateStoredCountry();
                }
                if (savedVersion < 6) {
                    updateLogoUris();
                }
                if (savedVersion < 13) {
                    cleanupLogos();
                }
                if (savedVersion < 16) {
                    migrateSyncStatus();

                    // Add default category
                    ensureDefaultCategory();
                }
                if (savedVersion < 17) {
                    addDefaultCategories();
                }
                if (savedVersion < 23) {
                    decrementCategoryIndex();
                }
                if (savedVersion < 26) {
                    // Copies every String, Integer and Boolean from the BILLMEPREF preferences
                    // into prefs before titles and the category selection are reset.
                    migratePreferences(getSharedPreferences("BILLMEPREF", Context.MODE_PRIVATE));
                    resetDefaultTitles();
                    fixCategorySelection();
                }
                if (savedVersion < 34) {
                    assignProductCodes();
                }
                if (savedVersion < 35) {
                    // clear blank payment details
                    clearEmptyDetails();
                }
                if (savedVersion < 40) {
                    updateTemplateNames();
                }
                if (savedVersion < 55) {
                    migrateLogoFiles();
                }
                if (savedVersion < 98) {
                    TaxStore tax = TaxStore.getInstance(this);
                    tax.removeDuplicates();
                }
                if (savedVersion < 99) {
                    BillDatabase db = BillDatabase.getInstance(this);
                    db.fixBillNumbers();
                }
                boolean starting_date_changed = false;
                // Records whether the step below 100 ran. When it did, the steps below 104 and 106
                // skip their bill normalization and profile migration.
                if (savedVersion < 100) {
                    // Clean temporary bills
                    BillDatabase db = BillDatabase.getInstance(this);
                    CustomerRepository customerStore = CustomerRepository.getInstance(this);

                    // initiate customer tokens sync service if logged in
                    syncCustomerTokens();

                    db.clearTempBills();

                    // Store the earliest starting date
                    String starting_date_str = prefs.getString(getString(R.string.pref_invoice_starting_date), getString(R.string.default_starting_date));
                    String estimate_starting_date_str = prefs.getString(getString(R.string.pref_estimate_starting_date), getString(R.string.default_starting_date));
                    // The earliest of the invoice start, the estimate start and a fixed debit-note
                    // start becomes pref_starting_date. With an invoice start of 2019-04-01
                    // 00:00:00 and an estimate start of 2020-01-01 00:00:00, the debit-note date
                    // 2018-06-30 00:00:00 is the minimum and is stored.
                    String debitnote_starting_date_str = "2018-06-30 00:00:00";
                    Date starting_date = AppUtils.parseDate(starting_date_str);
                    Date estimate_starting_date = AppUtils.parseDate(estimate_starting_date_str);
                    Date debitnote_starting_date = AppUtils.parseDate(debitnote_starting_date_str);
                    long minTime = Math.min(
                            Math.min(starting_date.getTime(),
                                    estimate_starting_date.getTime()),
                            debitnote_starting_date.getTime());
                    starting_date = new Date(minTime);
                    prefs.putString(getString(R.string.pref_starting_date), AppUtils.formatDate(starting_date));

                    // Refresh customers
                    customerStore.sync(this);

                    starting_date_changed = true;
                }
                if (savedVersion < 102) {
                    BillDatabase db = BillDatabase.getInstance(this);
                    db.fixBillNumbers();
                }
                if (savedVersion < 104) {
                    if (!starting_date_changed) {
                        BillDatabase db = BillDatabase.getInstance(this);
                        db.normalizeBills();
                    }
                }
                if (savedVersion < 106) {
                    if (!starting_date_changed) {
                        // migrateBusinessProfiles also normalizes the bills itself before reading
                        // them.
                        migrateBusinessProfiles();
                    }
                }
                if (savedVersion < 113) {
                    InventoryStore db = InventoryStore.getInstance(this);
                    db.refreshData();
                }
                if (savedVersion < 114) {
                    updateTokenDetails();
                }
                if (savedVersion < 10192) {
                    resetPendingSync();
                }
                if (savedVersion < 10202) {
                    // Create company from selected token
                    String currentToken = prefs.getString("token", null);
                    // Builds a Company from the token, public_token and login_type values, named
                    // after the selected profile or "Master", and saves it. pref_selected and
                    // pref_updated_at are then copied from prefs into PreferenceStore. The local
                    // settings variable shadows the field of the same name; both come from
                    // PreferenceStore.getInstance(this).
                    if (currentToken != null) {
                        ProfileStore profileStore = ProfileStore.getInstance(this);
                        UserInfoStore accountStore = UserInfoStore.getInstance(this);
                        String shortName = "Master";
                        String profileToken = prefs.getString(getString(R.string.pref_profile), null);
                        if (profileToken != null) {
                            Profile selected = profileStore.getProfile(profileToken);
                            if (selected != null) {
                                shortName = selected.getProfileName();
                            }
                        }
                        String userName = accountStore.getName(currentToken);
                        String userMail = accountStore.getMail(currentToken);
                        String publicToken = prefs.getString("public_token", null);
                        String loginType = prefs.getString("login_type", null);
                        Company company = new Company(shortName,
                                publicToken,
                                currentToken,
                                1,
                                userName,
                                userMail,
                                null,
                                loginType,
                                null,
                                AppUtils.getDeviceId(this),
                                1,
                                publicToken,
                                null,
                                -1L);
                        userManager.saveCompany(company);

                        // restore settings
                        boolean isSelected = prefs.getBoolean(getString(R.string.pref_selected), false);
                        String updatedAt = prefs.getString(getString(R.string.pref_updated_at), null);

                        PreferenceStore settings = PreferenceStore.getInstance(this);
                        settings.putBoolean(getString(R.string.pref_selected), isSelected);
                        settings.putString(getString(R.string.pref_updated_at), updatedAt);
                    }
                }
                if (savedVersion < 10237) {
                    BillDatabase db = BillDatabase.getInstance(this);
                    db.fixBillDates();
                }
                if (savedVersion < 10262) {
                    prefs.putBoolean(getString(R.string.pref_importing), false);
                }
                if (savedVersion < 10268) {
                    ProfileStore.getInstance(this).normalize();
                }
                if (savedVersion < 10269) {
                    // convert time-stamp in string to long format
                    String ts = prefs.getString(getString(R.string.pref_customer_time), null);
                    // Turns the stored yyyy-MM-dd HH:mm:ss text, read in the device's default time
                    // zone, into epoch seconds by dividing the milliseconds by 1000. A missing or
                    // unparseable value becomes 0.
                    if (ts != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        try {
                            long tsLong = sdf.parse(ts).getTime() / 1000;
                            prefs.putLong(getString(R.string.pref_customer_time), tsLong);
                        } catch (ParseException ex) {
                            if (AppUtils.DEBUG) ex.printStackTrace();
                            prefs.putLong(getString(R.string.pref_customer_time), 0);
                        }
                    } else {
                        prefs.putLong(getString(R.string.pref_customer_time), 0);
                    }
                }
                if (savedVersion < 10299) {
                    // create generic customer
                    String genericToken = getString(R.string.generic_customer_token);
                    // Adds the generic customer from its string resources, with last argument 1,
                    // where customers created by migrateBusinessProfiles use 0.
                    String genericName = getString(R.string.generic_customer_name);
                    CustomerInfo customer = new CustomerInfo(genericToken, null, genericName, null, 1);
                    CustomerRepository cusStore = CustomerRepository.getInstance(this);
                    cusStore.addCustomer(customer);
                }
                if (savedVersion < 10306) {
                    // Setting 0 here makes onCreate start copyPaymentsAsync right after
                    // runUpgrades returns.
                    prefs.putInt(getString(R.string.pref_revision_payments), 0);
                }
                if (savedVersion < 10405) {
                    runBackgroundTasks();
                }

                // Show version updates
                showVersionUpdates(savedVersion, currentVersion);

                // One-time upgrade done
                Log.i("LoginActivity", "One-time app upgrade is done");
            }

            // Save new version code
            prefs.putInt(getString(R.string.pref_version_code), currentVersion);
        } catch (Exception ex) {
            if (AppUtils.DEBUG) ex.printStackTrace();
        }
    }

    /**
     * Moves the stored category index down by two, so 5 becomes 3 and 2 becomes 0. A value of 1, 0
     * or an unset -1 becomes -1.
     */
    private void decrementCategoryIndex() {
        int currInd = prefs.getInt(getString(R.string.pref_category_index), -1);
        int ind = -1;
        if (currInd > 1) {
            ind = currInd - 2;
        }
        prefs.putInt(getString(R.string.pref_category_index), ind);
    }

    /**
     * Copies String, Integer and Boolean entries under the same keys. Long, Float and string-set
     * values are skipped, and keys that already exist in prefs are overwritten.
     */
    private void migratePreferences(SharedPreferences pref1) {
        Set<? extends Map.Entry<String, ?>> entries = pref1.getAll().entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                String sVal = (String) value;
                prefs.putString(key, sVal);
            } else if (value instanceof Integer) {
                int iVal = (int) value;
                prefs.putInt(key, iVal);
            } else if (value instanceof Boolean) {
                boolean bVal = (boolean) value;
                prefs.putBoolean(key, bVal);
            }
        }
    }

    /**
     * Rebuilds the payment table from the bills on a separate thread. All payments are cleared
     * first, then each bill's payments JSON is parsed and its records are saved under the bill's
     * numeric id. The revision flag becomes 1 only at the end, so an interrupted copy starts again
     * from scratch on the next launch.
     */
    private void copyPaymentsAsync() {
        Thread copyPaymentsThread = new Thread() {
            @Override
            public void run() {
                if (AppUtils.DEBUG) Log.d("LoginActivity", "Started copying payments");
                BillDatabase db = BillDatabase.getInstance(LoginActivity.this);
                PaymentRepository paymentStore = PaymentRepository.getInstance(LoginActivity.this);
                ArrayList<Bill> allBills = db.getBills(false);
                paymentStore.clearAll(); // clear all payments
                for (Bill bill : allBills) {
                    String paymentsJson = bill.getPaymentsJson();
                    if (paymentsJson != null) {
                        try {
                            JSONObject paymentsObj = new JSONObject(paymentsJson);
                            Payment payment = new Payment(paymentsObj);
                            JSONArray paymentsArr = payment.getPaymentArray();
                            ArrayList<PaymentRecord> paymentRecords = new ArrayList<>();
                            // The bill id is parsed as a long and is also the key passed to
                            // savePayments.
                            long bill_id = Long.parseLong(bill.getId());
                            for (int i = 0; i < paymentsArr.length(); i++) {
                                JSONObject paymentObj = paymentsArr.getJSONObject(i);
                                String pay_method = paymentObj.getString("type");
                                double pay_amount = paymentObj.getDouble("amount");
                                String pay_date = paymentObj.getString("date");
                                // Optional fields default to null for reference and receipt_no, -1
                                // for returnid and 0 for isgenerate. The type, amount and date
                                // fields are required.
                                String reference = paymentObj.isNull("reference") ? null : paymentObj.getString("reference");
                                String receipt_no = paymentObj.isNull("receipt_no") ? null : paymentObj.getString("receipt_no");
                                int returnid = paymentObj.isNull("returnid") ? -1 : paymentObj.getInt("returnid");
                                int isgenerate = paymentObj.isNull("isgenerate") ? 0 : paymentObj.getInt("isgenerate");
                                PaymentRecord paymentRecord = new PaymentRecord(bill_id, pay_date, pay_amount, pay_method, reference, receipt_no, isgenerate, returnid);
                                paymentRecords.add(paymentRecord);
                            }
                            // A JSON error in any entry skips the whole bill, since records are
                            // saved only after the loop completes. A bill with no entries saves
                            // nothing.
                            if (!paymentRecords.isEmpty()) {
                                paymentStore.savePayments(bill_id, paymentRecords, false);
                            }
                        } catch (JSONException ex) {
                            if (AppUtils.DEBUG) ex.printStackTrace();
                        }
                    }
                }
                if (AppUtils.DEBUG) Log.d("LoginActivity", "payments copied");
                prefs.putInt(getString(R.string.pref_revision_payments), 1);
            }
        };
        copyPaymentsThread.start();
    }

    /**
     * For a signed-in user whose customer tokens are not yet synced, starts the
     * SYNC_CUSTOMER_TOKENS service action; the synced flag is not set here. A signed-out user is
     * simply marked as synced.
     */
    private void syncCustomerTokens() {
        boolean hasSyncedTokens = prefs.getBoolean(getString(R.string.pref_customer_tokens_synced), false);
        if (AppUtils.getUserId(this) != null) {
            if (!hasSyncedTokens) {
                // start syncing customer tokens
                Intent intent = new Intent(this, SyncDataService.class);
                intent.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMER_TOKENS");
                SyncDataService.startSync(this, intent);
            }
        } else {
            // set as synced for logged out users
            prefs.putBoolean(getString(R.string.pref_customer_tokens_synced), true);
        }
    }

}
