/*
 * Runs the home screen: a four-page ViewPager with tabs, a toolbar menu that opens other screens
 * or runs account actions, and setup done once in onCreate. onCreate builds the pager and tabs and
 * picks the start page from the launching intent. It also registers listeners on the settings and
 * company stores, which onDestroy removes, starts a data sync whose callback may raise a clock or
 * date prompt, and schedules a daily reminder alarm. The adapter keeps references to the bills and
 * orders pages, which the search box filters and onActivityResult passes payment results to.
 * onStart may run the in-app review flow, and logout goes through a confirm dialog and LogoutTask,
 * which reports back to onLogoutResult.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.remote.LogoutTask;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.BillContactListFragment;
import com.lorverex.billsapp.fragments.OptionDialogFragment;
import com.lorverex.billsapp.gcm.RegistrationIntentService;
import com.lorverex.billsapp.receivers.AlarmReceiver;
import com.lorverex.billsapp.services.SyncDataService;

import invoice.ApiUsage;
import app.invoice.Company;

import storage.ApiUsageStore;
import storage.BadgeStore;
import app.storage.SettingsStore;

import app.dialogs.HomeFragment;
import app.dialogs.OrdersFragment;
import dialogs.SalesFragment;

import app.account.CompanyStore;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import subscription.RateAppHelper;
import subscription.SubscriptionLauncher;

public class HomeActivity extends BaseActivity implements LogoutTask.LogoutListener, SettingsStore.PreferenceChangeListener, CompanyStore.Listener {

    private static final String TAG = "HomeActivity";
    /**
     * Tab to open at start. onCreate overwrites it from the "page_request" extra whenever the
     * intent has extras, and a missing key then reads as 0, which falls back to tab 1.
     */
    private int pageRequest = 1;
    private SubscriptionLauncher backupHelper;
    /**
     * Stays true for 2000 ms after a first back press on tab 0 or 1; a second press inside that
     * window leaves the screen.
     */
    private boolean backPressed = false;
    private ViewPager viewPager;
    /**
     * Set only when the adapter's getItem builds the bills page. It stays null when the fragment
     * manager restores pages on its own, which is why onActivityResult looks the fragment up
     * itself.
     */
    private Fragment billContactsFragment;
    /**
     * Holds the orders page (tab 3) under this name; the search box sends its filter text here.
     */
    private Fragment catalogFragment;
    private SettingsStore preferences;
    private Toolbar toolbar;
    /**
     * Null until onCreateOptionsMenu runs, so the page listener checks it before toggling the
     * search item.
     */
    private Menu optionsMenu;
    private CompanyStore sessionManager;
    /**
     * Mirrors the pager's selected page so the search listener knows whether to filter bills (1)
     * or orders (3).
     */
    private int currentPage = 0;
    private RateAppHelper rateAppHelper;
    private TabLayout tabLayout;
    /**
     * Count bubble inside the alerts item's action view. It is null until the menu is built, and
     * updateCartBadge allows for that.
     */
    private TextView cartBadge;
    private BadgeStore badgeCounter;
    /**
     * Shared by the date and clock prompts and never reset, so at most one of them is shown per
     * activity instance and the first one to run wins.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;
    private ReviewManager reviewManager;

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the screen forward instead of stacking a
        // new one; the other launchers using this flag rely on the same behaviour.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openWindowsLoginScanner() {
        Intent intent = new Intent(this, ScanForWindowsLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void shareCustomerId() {
        String text = "Hello, My customer id is: " + AppUtils.getCustomerId(this);
        // The message is URL-encoded so that its spaces and colon survive when appended to the
        // whatsapp_url string.
        String url = getString(R.string.whatsapp_url) + Uri.encode(text);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void logPreferences() {
        // Reads all five reminder settings with their defaults on every call, but writes them to
        // the log only when AppUtils.debug is set.
        boolean dueReminders = preferences.getBoolean(getString(R.string.key_show_due_receipt), true);
        boolean notifications = preferences.getBoolean(getString(R.string.key_notifications), true);
        boolean notificationsVibrate = preferences.getBoolean(getString(R.string.key_notifications_vibrate), true);
        String reminderTime = preferences.getString(getString(R.string.sms_reminder_time),
                getString(R.string.sms_reminders_default_time));
        String notificationsRingtone = preferences.getString(getString(R.string.key_notifications_ringtone), getString(R.string.default_reminder_ringtone));
        if (AppUtils.debug) {
            Log.d(TAG, "dueReminders: " + dueReminders);
            Log.d(TAG, "notifications: " + notifications);
            Log.d(TAG, "notificationsVibrate: " + notificationsVibrate);
            Log.d(TAG, "reminderTime: " + reminderTime);
            Log.d(TAG, "notificationsRingtone: " + notificationsRingtone);
        }
    }

    /**
     * A phone number wins when present. Otherwise, if there is a user id, the user name is shown
     * and tagged with the login provider, e.g. a name N with provider "gmail" gives "N (Google)".
     * Returns null rather than an empty string, so callers keep the current subtitle.
     */
    private String buildUserSubtitle() {
        String userId = AppUtils.getUserId(this);
        String userPhone = AppUtils.getUserTelephone(this);
        String subtitle = "";
        if (userPhone != null && !userPhone.isEmpty()) {
            subtitle += userPhone;
        } else if (userId != null) {
            String loginProvider = AppUtils.getLoginProvider(this);
            String userName = AppUtils.getUserName(this);
            if (userName != null) {
                subtitle += userName;
            }
            // The provider tag follows a name only, so a missing name never yields a bare "
            // (Google)". Providers other than gmail and facebook add nothing.
            if (loginProvider != null && !subtitle.isEmpty()) {
                if (loginProvider.equals("gmail")) {
                    subtitle += " (Google)";
                } else if (loginProvider.equals("facebook")) {
                    subtitle += " (Facebook)";
                }
            }
        }
        return subtitle.isEmpty() ? null : subtitle;
    }

    private void maybeRequestReview() {
        // The review is requested only when AppUtils.isReviewEligible accepts the stored launch
        // count and no earlier flow has succeeded. key_asked_review is set in
        // onReviewFlowSucceeded.
        int appLaunchCount = preferences.getInt(getString(R.string.key_app_launch_count), 0);
        boolean askedReview = preferences.getBoolean(getString(R.string.key_asked_review), false);
        if (AppUtils.isReviewEligible(appLaunchCount) && !askedReview) {
            requestReviewInfo();
        }
    }

    private void launchReviewFlow(ReviewInfo reviewInfo) {
        // Completion and failure only log. Success alone records that the user was asked, so after
        // a failed flow a later onStart tries again.
        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(HomeActivity::onReviewFlowCompleted);
        flow.addOnFailureListener(HomeActivity::onReviewFlowFailed);
        flow.addOnSuccessListener(this::onReviewFlowSucceeded);
    }

    private void showLoginPrompt() {
        OptionDialogFragment oldFragment = OptionDialogFragment.newInstance(2, -1);
        oldFragment.setOptionListener(new OptionDialogFragment.OptionListener() {
            @Override
            public void onOptionSelected(int option, int dialogType, int itemId) {
                // Option 3 closes the home screen; every other option leaves it open.
                if (option == 3) {
                    finish();
                }
            }
        });
        oldFragment.show(getSupportFragmentManager(), "login");
    }

    private void showBackupPrompt() {
        // With the box checked, the server logout runs through LogoutTask, and onLogoutResult
        // finishes the screen on success. With it unchecked, the local session is cleared and the
        // screen finishes without contacting the server. No does nothing.
        CheckBox cb = new CheckBox(this);
        cb.setText(getString(R.string.clear_company));
        cb.setChecked(false);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.do_backup_title))
                .setMessage(getString(R.string.do_backup_desc))
                .setView(cb)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (cb.isChecked()) {
                            // Offline, only a toast appears and the dialog closes with the session
                            // untouched.
                            if (isNetworkConnected()) {
                                new LogoutTask(HomeActivity.this).execute();
                            } else {
                                Toast.makeText(HomeActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            AppUtils.clearSession(HomeActivity.this);
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
        // Showing a dialog for an activity that is already finishing can fail, so the prompt is
        // skipped then.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void showInfoDialog() {
        // Not cancelable, so only OK closes it. It only informs and changes no setting.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.date_clock_settings));
        alert.setMessage(getString(R.string.select_time)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        if (!isFinishing()) {
            alert.show();
        }
    }

    private void showDateSettingsDialog() {
        // The null check on the shared alertDialog keeps a second prompt from stacking. Both
        // buttons finish the activity, and Settings first opens the system date settings.
        if (alertDialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.date_time_changed));
            builder.setMessage(getString(R.string.date_changed))
                    .setCancelable(false)
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            alertDialog = builder.create();
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    private void showClockSettingsDialog() {
        // Yes tries the store listing and falls back to the web page when no store app can handle
        // the intent. Either way, and on Cancel, the activity finishes.
        if (alertDialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wrong_time));
            builder.setMessage(getString(R.string.check_clock_again))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.app_update_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent intent = rateAppHelper.getMarketIntent();
                                // Either helper intent may be null, in which case nothing opens
                                // but finish still runs.
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = rateAppHelper.getWebIntent();
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            alertDialog = builder.create();
            if (!isFinishing()) {
                alertDialog.show();
            }
        }
    }

    private void updateCartBadge() {
        // Null until the menu is built, so calls from onResume before that do nothing. A count of
        // 0 or less hides the bubble, and the text is still set so it is current if the bubble is
        // shown later.
        if (cartBadge != null) {
            int count = badgeCounter.getCartItemCount();
            if (count > 0) {
                cartBadge.setText(String.valueOf(count));
                cartBadge.setVisibility(View.VISIBLE);
            } else {
                cartBadge.setText(String.valueOf(count));
                cartBadge.setVisibility(View.GONE);
            }
        }
    }

    private void checkDateSettingsPrompt() {
        // The flag defaults to false. The sync callback reaches this after
        // checkClockSettingsPrompt, so this prompt appears only if the clock prompt did not
        // already claim alertDialog.
        if (preferences.getBoolean(getString(R.string.key_show_date_time_prompt), false)) {
            showDateSettingsDialog();
        }
    }

    private void checkClockSettingsPrompt() {
        if (preferences.getBoolean(getString(R.string.key_show_wrong_time_prompt), false)) {
            showClockSettingsDialog();
        }
    }

    private boolean isNetworkConnected() {
        // Looks at the active network only. No active network counts as disconnected.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean hasPremiumAccount() {
        // Check local session
        Company session = sessionManager.getSelectedCompany();
        // A selected company of type 1 counts as premium, and no selected company counts as not
        // premium. onCreateOptionsMenu uses this to reveal the Windows-login item.
        return session != null && session.getType() == 1;
    }

    /**
     * Static, like the failure handler, because neither needs the activity; both only log when
     * AppUtils.debug is set.
     */
    private static void onReviewFlowCompleted(Task<Void> task) {
        if (AppUtils.debug) {
            Log.d(TAG, "Completed in-app review");
        }
    }

    private static void onReviewFlowFailed(Exception e) {
        if (AppUtils.debug) {
            Log.e(TAG, "in-app review request failed");
        }
    }

    private void onReviewFlowSucceeded(Void o) {
        if (AppUtils.debug) {
            Log.d(TAG, "Succeed in-app review");
        }
        preferences.putBoolean(getString(R.string.key_asked_review), true);
    }

    private void onReviewFlowReady(Task<ReviewInfo> task) {
        // A failed request ends here silently: no flow is launched and key_asked_review stays
        // false.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();
            launchReviewFlow(reviewInfo);
        }
    }

    private void requestReviewInfo() {
        // The request is asynchronous; onReviewFlowReady receives the result and starts the flow.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(this::onReviewFlowReady);
    }

    @Override
    public void onLogoutResult(int code) {
        // Code 1 means logged out: the session is cleared and the screen closes. Code 0 means
        // failed and keeps the session, and any other code does nothing.
        if (code == 1) {
            Toast.makeText(this, getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
            AppUtils.clearSession(this);
            finish();
        } else if (code == 0) {
            Toast.makeText(this, getString(R.string.logout_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Four fixed pages: 0 home (shown as an icon, hence its empty title), 1 bills, 2 SalesFragment
     * under the analytics title, 3 orders.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {


        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "";
                case 1:
                    return getString(R.string.tab_title_bills);
                case 2:
                    return getString(R.string.tab_title_analytics);
                case 3:
                    return getString(R.string.tab_title_orders);
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment yet for the position.
            // That is why the stored references are set here and can be missing after the pages
            // are restored.
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance();
                    break;
                case 1:
                    billContactsFragment = BillContactListFragment.newInstance();
                    fragment = billContactsFragment;
                    break;
                case 2:
                    fragment = SalesFragment.newInstance(null);
                    break;
                case 3:
                    catalogFragment = OrdersFragment.newInstance();
                    fragment = catalogFragment;
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

    }

    public void openBillContacts() {
        // Assumes getItem has already built the bills page. With an offscreen limit of 3, every
        // page is built when the pager is set up.
        viewPager.setCurrentItem(1);
        BillContactListFragment billContactListFragment = (BillContactListFragment) billContactsFragment;
        billContactListFragment.refresh();
    }

    public void openSecondTab() {
        viewPager.setCurrentItem(2);
    }

    public void openFourthTab() {
        viewPager.setCurrentItem(3);
    }

    public void styleTabs() {
        // Must run after setupWithViewPager, which creates the tabs. Tab 0 gets a custom icon
        // view, and the first child of the tab strip loses its minimum width and side padding and
        // wraps its content, so the home tab is narrower than the filled text tabs.
        TabLayout.Tab homeIcon = tabLayout.getTabAt(0);
        if (homeIcon != null) {
            homeIcon.setCustomView(R.layout.tab_icon_home);
        }
        View tabStrip = tabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            View tabView = ((ViewGroup) tabStrip).getChildAt(0);
            tabView.setMinimumWidth(0);
            tabView.setPadding(0, tabView.getPaddingTop(), 0, tabView.getPaddingBottom());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabView.setLayoutParams(layoutParams);
            tabLayout.requestLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 123 and 2002 go to the bills page. When that page was restored
        // instead of built by getItem, the reference is null, so the fragment manager's list is
        // searched and the last match kept. Super still runs for every code.
        if (requestCode == 123
                || requestCode == 2002) {
            if (billContactsFragment == null) {
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof BillContactListFragment) {
                        billContactsFragment = f;
                    }
                }
            }
            BillContactListFragment fragment = (BillContactListFragment) billContactsFragment;
            if (fragment != null) {
                fragment.onPaymentResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Tabs 2 and 3 step back to bills instead of exiting. On tabs 0 and 1 the double-press
        // rule applies, and a single press only shows the snackbar.
        if (viewPager.getCurrentItem() > 1) {
            // go back to the bills tab
            viewPager.setCurrentItem(1);
        } else {
            if (backPressed) {
                super.onBackPressed();
                return;
            }
            this.backPressed = true;
            Snackbar.make(viewPager, "Please again to exit", Snackbar.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset runs there 2000 ms later and
            // the flag needs no locking.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        reviewManager = ReviewManagerFactory.create(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is absent; the check before setCurrentItem maps that
            // to tab 1, while e.g. page_request 3 opens orders.
            pageRequest = bundle.getInt("page_request");
        }
        rateAppHelper = new RateAppHelper(this);
        HashMap<String, String> data = new HashMap<>();
        data.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(HomeActivity.this).logEvent("create_activity", data);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar becomes a shortcut to company selection only when there is a subtitle to
        // show.
        String userSubtitle = buildUserSubtitle();
        if (userSubtitle != null) {
            toolbar.setSubtitle(userSubtitle);
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, SelectCompanyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        backupHelper = new SubscriptionLauncher(this);
        HomePagerAdapter homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // A limit of 3 with four pages keeps every page alive, so the stored fragment references
        // stay live and search can reach them from any tab.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(homePagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (optionsMenu != null) {
                    // Search is shown only on the two pages that onQueryTextChange can filter.
                    if (position == 1 || position == 3) {
                        optionsMenu.findItem(R.id.action_search).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.action_search).setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Values above 0 are used as the tab index; 0 or below opens bills.
        if (pageRequest > 0) {
            viewPager.setCurrentItem(pageRequest);
        } else {
            viewPager.setCurrentItem(1);
        }
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        styleTabs();
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The stores are fetched here, after the pager setup, and onStart, onResume and the menu
        // code read them, so this must stay in onCreate ahead of them.
        preferences = SettingsStore.getInstance(this);
        // This listener covers only key_theme and is delivered through a main-thread Handler.
        // onDestroy removes it, along with the company listener below.
        preferences.addListener(this, getString(R.string.key_theme), new Handler());
        sessionManager = CompanyStore.getInstance(this);
        sessionManager.addListener(this, new Handler());
        badgeCounter = BadgeStore.getInstance(this);
        // The sync service reports back through this receiver on the main thread. Result code 0
        // runs the clock check and then the date check; other codes show nothing.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    checkClockSettingsPrompt();
                    checkDateSettingsPrompt();
                }
            }
        };
        Intent serviceIntent = new Intent(HomeActivity.this, SyncDataService.class);
        serviceIntent.putExtra("Receiver", receiver);
        serviceIntent.setAction("com.lorverex.billsapp.services.action.ALL");
        SyncDataService.enqueue(HomeActivity.this, serviceIntent);

        // Schedule reminder alarms
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Reminders default to on. Request code 0 with the same action yields the same
        // PendingIntent on every launch, so setRepeating replaces the earlier alarm instead of
        // adding another.
        if (alarmManager != null && preferences.getBoolean(getString(R.string.enable_sms_reminders), true)) {
            Intent alarm = new Intent(this, AlarmReceiver.class);
            alarm.setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER");
            final PendingIntent pendingBroadcast = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
            final String reminderTime = preferences.getString(getString(R.string.sms_reminder_time),
                    getString(R.string.sms_reminders_default_time));
            // The stored time must be in hour:minute form, e.g. "21:05" gives hour 21 and minute
            // 5. Seconds are zeroed below.
            final String[] sp = reminderTime.split(":");
            int hour = Integer.parseInt(sp[0]);
            int minute = Integer.parseInt(sp[1]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            // If today's reminder time has already passed, start tomorrow
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                // E.g. at 22:00, a 21:05 reminder is moved to 21:05 tomorrow, so the first alarm
                // is never set in the past.
                calendar.add(Calendar.DATE, 1);
            }
            // RTC_WAKEUP fires at the wall-clock time even while the device sleeps, then repeats
            // each day.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingBroadcast);
        }

        // display alert for date time check
        if (AppUtils.hasDeviceTimeIssue()) {
            // On a device time issue the info dialog appears and key_launch_date_config, which
            // defaults to true, is turned off. It is written only while it is still true.
            showInfoDialog();
            if (preferences.getBoolean(getString(R.string.key_launch_date_config), true)) {
                preferences.putBoolean(getString(R.string.key_launch_date_config), false);
            }
        }

        // Display login option
        if (preferences.getBoolean(getString(R.string.key_show_login_prompt), false)) {
            // Shown only when the stored flag, which defaults to false, is set.
            showLoginPrompt();
        }
    }

    /**
     * Runs again after invalidateOptionsMenu, so item visibility, the badge reference and the
     * search wiring are rebuilt from current state each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_home, menu);
        if (AppUtils.debug) {
            // These tool entries are revealed only when AppUtils.debug is set.
            menu.findItem(R.id.action_open_chrome_dev).setVisible(true);
            menu.findItem(R.id.action_show_api_usage).setVisible(true);
        }
        if (hasPremiumAccount()) {
            menu.findItem(R.id.action_windows).setVisible(true);
        }
        final MenuItem alertsItem = menu.findItem(R.id.action_alerts);
        View actionView = alertsItem.getActionView();
        cartBadge = actionView.findViewById(R.id.cart_badge);
        // Taps on an item with a custom action view do not reach onOptionsItemSelected on their
        // own, so the tap is forwarded to keep one handling path.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.onOptionsItemSelected(alertsItem);
            }
        });
        updateCartBadge();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (searchView != null) {
            // Hands the search view this activity's searchable configuration from the system
            // SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // do nothing
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering runs on every text change, and submit is ignored. Pages 0 and 2
                    // ignore the text, and a null page reference skips the call.
                    if (currentPage == 1) {
                        if (billContactsFragment != null) {
                            BillContactListFragment fragment = (BillContactListFragment) billContactsFragment;
                            fragment.setFilter(newText);
                        }
                    } else if (currentPage == 3) {
                        if (catalogFragment != null) {
                            OrdersFragment fragment = (OrdersFragment) catalogFragment;
                            fragment.setFilter(newText);
                        }
                    }
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Removes both listeners added in onCreate so the shared stores stop calling back into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        preferences.removeListener(this);
        sessionManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The three generate entries open the same screen and differ only in the "type" extra: 3,
        // 1 and 2 respectively.
        if (id == R.id.action_generate_bill) {
            Intent intent = new Intent(this, GenerateBillActivity.class);
            intent.putExtra("type", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_generate_invoice) {
            Intent intent = new Intent(this, GenerateBillActivity.class);
            intent.putExtra("type", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_generate_quotation) {
            Intent intent = new Intent(this, GenerateBillActivity.class);
            intent.putExtra("type", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_faq) {
            Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)));
            startActivity(faqIntent);
        } else if (id == R.id.action_backup) {
            backupHelper.launch();
        } else if (id == R.id.action_invite) {
            Analytics.getInstance(this).logEvent("invite_link", null);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            String shareBodyText = getString(R.string.sharing_body);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite a friend");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            startActivity(Intent.createChooser(sharingIntent, "Invite a friend"));
        } else if (id == R.id.action_rate) {
            Analytics.getInstance(this).logEvent("rate_app", null);
            // The rated flag is written before the store intent, so it is recorded even when
            // getMarketIntent returns null.
            preferences.putBoolean(getString(R.string.key_app_rated), true);
            Intent intent = rateAppHelper.getMarketIntent();
            if (intent != null) {
                startActivity(intent);
            }
        } else if (id == R.id.action_open_chrome_dev) {
            AppUtils.openDebugTools(this);
        } else if (id == R.id.action_show_api_usage) {
            // Only writes each API's call count to the log.
            ArrayList<ApiUsage> usages = ApiUsageStore.getInstance(this).getUsages();
            for (ApiUsage api : usages) {
                Log.d(TAG, "API Name: " + api.getName() + " => Count: " + api.getCount());
            }
        } else if (id == R.id.action_logout) {
            showBackupPrompt();
        } else if (id == R.id.action_switch_account) {
            Intent intent = new Intent(this, SelectCompanyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.action_online_bills) {
            // If no app can open the chooser target, ActivityNotFoundException leads to a toast,
            // with a stack trace printed only when AppUtils.debug is set.
            try {
                final String url = "https://www.invoice-app.example/business";
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(launchBrowser, "Choose browser"));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No application can handle this request."
                        + " Please install a web browser", Toast.LENGTH_SHORT).show();
                if (AppUtils.debug) {
                    anfe.printStackTrace();
                }
            }
        } else if (id == R.id.action_product_catalogue) {
            Intent intent = new Intent(this, ProductCatalogueActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.action_alerts) {
            openAlerts();
        } else if (id == R.id.action_share_customer_id) {
            shareCustomerId();
        } else if (id == R.id.action_about) {
            openPrivacyPolicy();
        } else if (id == R.id.action_windows) {
            openWindowsLoginScanner();
        }
        // Every branch still falls through to super, and its result is what the menu framework
        // receives.
        return super.onOptionsItemSelected(item);
    }

    private void openAlerts() {
        Intent intent = new Intent(this, AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Runs each time the screen returns to the front. It logs settings, records an analytics
     * event, enqueues RegistrationIntentService again and refreshes the badge, whose count may
     * have changed while another screen was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logPreferences();
        HashMap<String, String> data = new HashMap<>();
        data.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(HomeActivity.this).logEvent("resume_activity", data);
        Intent intent = new Intent(this, RegistrationIntentService.class);
        RegistrationIntentService.enqueue(this, intent);
        updateCartBadge();
    }

    /**
     * The review check runs here, so it can trigger on any return to visibility; preferences is
     * already set by onCreate by then.
     */
    @Override
    protected void onStart() {
        super.onStart();

        maybeRequestReview();
    }

    /**
     * Event 1 rebuilds the subtitle, and a null result leaves the old one. Other events are
     * ignored.
     */
    @Override
    public void onCompaniesChanged(int event, HashMap map) {
        if (event == 1) {
            String userSubtitle = buildUserSubtitle();
            if (userSubtitle != null) {
                toolbar.setSubtitle(userSubtitle);
            }
        }
    }

    /**
     * A theme change rebuilds the menu through onCreateOptionsMenu. A null key and other keys are
     * ignored.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null && key.equals(getString(R.string.key_theme))) {
            invalidateOptionsMenu();
        }
    }

    /** Backup and restore of the bills on the server: a plan feature, so the plans screen opens. */
    public void showBackupRestore() {
        backupHelper.launch();
    }
}
