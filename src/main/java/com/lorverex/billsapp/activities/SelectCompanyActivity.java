/*
 * Lists the user's child companies from CompanyStore and lets the user switch to one, create a new
 * one or rename one, with subscription checks gating creation. Each resume runs checkSubscription
 * and then syncCompanies, which pulls the list from the server when online and then calls
 * refreshCompanyList to rebuild the list view from CompanyStore. Switching to a company already
 * stored locally goes straight to a restart dialog; otherwise its token is first fetched with
 * GetCompanyTokenTask. Confirming the restart selects the company, schedules LoginActivity through
 * AlarmManager and exits the process. The activity also listens to CompanyStore and refreshes when
 * it reports operation 1.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.remote.CompanyCreateTask;
import app.remote.CompanyUpdater;
import app.remote.GetCompanyListTask;
import app.remote.GetCompanyTokenTask;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import app.invoice.Company;

import app.storage.SettingsStore;

import app.account.CompanyStore;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppUtils;

import subscription.SubscriptionLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCompanyActivity extends BaseActivity implements CompanyStore.Listener {

    private static final String TAG = "SelectCompanyActivity";
    private CompanyStore companyManager;
    private SettingsStore preferences;
    private ListView companyListView;
    /**
     * Backing list of the ArrayAdapter: refreshCompanyList clears and refills this same instance,
     * so it must not be reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<String> companyNames = new ArrayList<>();
    /**
     * Replaced on each refreshCompanyList; its order matches companyNames, so one list position
     * indexes both.
     */
    private ArrayList<Company> companies = new ArrayList<>();
    private ArrayAdapter adapter;

    private void showMoreInfoDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String message = getString(R.string.sub_err_body_multicompany);
        String title = getString(R.string.title_subscription_info);

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setPositiveButton("More Info", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SubscriptionLauncher(SelectCompanyActivity.this).launch();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Reached both from switchCompany and from the GetCompanyTokenTask callback, which may arrive
     * after the activity has started finishing; the isFinishing check below skips showing the
     * dialog in that case.
     */
    private void showRestartDialog(String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.company_restart_title))
                .setMessage(getString(R.string.company_restart_msg))
                .setCancelable(false)
                .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The selection is recorded before the process is killed, since nothing
                        // after System.exit runs.
                        CompanyStore.getInstance(SelectCompanyActivity.this).selectCompany(token);
                        Intent mStartActivity = new Intent(SelectCompanyActivity.this, LoginActivity.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // If AlarmManager is unavailable, the company is still selected but no
                        // restart happens and the dialog simply closes.
                        if(mgr!=null) {
                            int mPendingIntentId = 0;
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent with id 0, and
                            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
                            PendingIntent mPendingIntent = PendingIntent.getActivity(SelectCompanyActivity.this, mPendingIntentId, mStartActivity,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            // The alarm is set for the current time, so LoginActivity is launched
                            // again once this process has exited.
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                            //Kill the application immediately
                            finishAffinity();
                            System.exit(0);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Cancel rebuilds the list so the checked row again follows
                        // AppUtils.getSelectedToken rather than the row the user tapped.
                        refreshCompanyList();
                        d.dismiss();
                    }
                });
        if(!isFinishing()) {
            builder.show();
        }
    }

    private void showSubscribeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String message = getString(R.string.sub_err_body_multistore);
        String title = getString(R.string.title_subscription_info);

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SubscriptionLauncher(SelectCompanyActivity.this).launch();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    private void showSwitchDialog(String token, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message=getString(R.string.company_switch_msg,name);
        String title=getString(R.string.company_switch);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switchCompany(token);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        refreshCompanyList();
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void switchCompany(String token) {
        // A company already in CompanyStore can be selected directly. An unknown one is first
        // fetched from the server, and the pubtoken from that reply is what gets selected.
        if(CompanyStore.getInstance(this).hasCompany(token)) {
            showRestartDialog(token);
        }else{
            loadCompanyInfo(token);
        }
    }
    private void renameCompany(String newName, String token) {
        CompanyUpdater.CompanyUpdateListener listener = new CompanyUpdater.CompanyUpdateListener() {
            @Override
            public void onCompanyUpdated(boolean success, String pubtoken, String token) {
                // Here token is the callback parameter, which shadows the outer token; a null
                // value is handled as a failure.
                if (success&&token!=null) {
                    companyManager.updateCompanyNameByToken(token, pubtoken);
                } else {
                    Toast.makeText(SelectCompanyActivity.this, getString(R.string.msg_company_change_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Arguments go to CompanyUpdater in the order new name, then token.
        new CompanyUpdater(this, listener).execute(newName, token);
    }

    private void showAddCompanyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_add_company));
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_nameinput, null);
        builder.setView(layout);

        EditText input = layout.findViewById(R.id.name);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String companyName = input.getText().toString();
                // Only an empty string is rejected; a name made only of spaces passes through to
                // createCompany.
                if (companyName.isEmpty()) {
                    Toast.makeText(SelectCompanyActivity.this, getString(R.string.msg_enter_valid_input), Toast.LENGTH_LONG).show();
                } else {
                    createCompany(companyName);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void checkSubscription() {
        // Shown on every resume while the subscribed preference is false or absent. The dialog
        // can't be dismissed with back, and Cancel closes the activity.
        if (!preferences.getBoolean(getString(R.string.pref_key_subscribed), false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_subscription_info));
            builder.setMessage(buildSubscriptionMessage())
                    .setCancelable(false)
                    .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new SubscriptionLauncher(SelectCompanyActivity.this).launch();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.dismiss();
                            finish();
                        }
                    });
            builder.show();
        }
    }

    private void loadCompanyInfo(String token) {
        if(isNetworkAvailable()) {
            GetCompanyTokenTask.CompanyTokenCallback callback = new GetCompanyTokenTask.CompanyTokenCallback() {
                @Override
                public void onCompanyTokenReceived(boolean success, String company, String companyPubToken, String tokenEncKey, String jwtToken) {
                    if (success) {
                        // The server's companyPubToken, not the token that was requested, is
                        // passed on to be selected.
                        showRestartDialog(companyPubToken);
                    } else {
                        Log.e(TAG, getString(R.string.err_failed_fetch_company));
                        Toast.makeText(SelectCompanyActivity.this, getString(R.string.err_failed_fetch_company), Toast.LENGTH_LONG).show();
                    }
                }
            };
            new GetCompanyTokenTask(this, callback).execute(token);
        }else{
            Toast.makeText(this, getString(R.string.msg_no_network), Toast.LENGTH_LONG).show();
        }
    }

    private void showRenameDialog(String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_rename_company));
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_nameinput, null);
        builder.setView(layout);

        EditText input = layout.findViewById(R.id.name);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String companyName = input.getText().toString();
                if (companyName.isEmpty()) {
                    Toast.makeText(SelectCompanyActivity.this, getString(R.string.msg_enter_valid_input), Toast.LENGTH_LONG).show();
                } else {
                    renameCompany(companyName, token);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void createCompany(String name) {
        CompanyCreateTask.CompanyCreateCallback callback= new CompanyCreateTask.CompanyCreateCallback() {
            @Override
            public void onCompanyCreated(boolean success, String company, String companyPubToken, int status) {
                if (success)
                {
                    // Both values must be present; otherwise a success does nothing.
                    if(company!=null&&companyPubToken!=null) {
                        CompanyStore companyManager = CompanyStore.getInstance(SelectCompanyActivity.this);
                        // getCurrentCompanyId returns the admin company's pubtoken, or null when
                        // CompanyStore has no admin company; it is stored in the new Company along
                        // with this device's id.
                        String admin_id = getCurrentCompanyId();
                        String my_id=AppUtils.getDeviceId(SelectCompanyActivity.this);
                        Company new_comp = new Company(company, companyPubToken, null, 2, null,null,null,null,null, my_id, 0, admin_id, null, -1L);
                        if(companyManager.saveCompany(new_comp))
                        {
                            refreshCompanyList();
                            // The list is refreshed first, so the new company is shown before the
                            // user is asked to switch to it.
                            showSwitchDialog(companyPubToken, company);
                        }
                        else
                        {
                            Log.e(TAG, "Error in creating company");
                        }

                    }
                }
                else
                {
                    // The failure status picks what follows: 2003 leads to the subscribe dialog,
                    // 2012 to the more-info dialog, and any other value to a generic toast.
                    switch (status){
                        case 2003:
                            showSubscribeDialog();
                            break;
                        case 2012:
                            showMoreInfoDialog();
                            break;
                        default:
                            Toast.makeText(SelectCompanyActivity.this, getString(R.string.company_register_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        new CompanyCreateTask(this, callback).execute(name);
    }

    private void syncCompanies() {
        if(isNetworkAvailable()) {
            GetCompanyListTask.CompanyListCallback callback = new GetCompanyListTask.CompanyListCallback() {
                @Override
                public void onCompanyListed(boolean success, String company, String companyPubToken) {
                    // The list is rebuilt whether or not the sync succeeded, so the local data is
                    // shown either way.
                    refreshCompanyList();
                }
            };
            new GetCompanyListTask(this, callback).execute();
        }else{
            // When offline, the local list is still shown after a short notice.
            Toast.makeText(this, getString(R.string.err_company_sync_offline), Toast.LENGTH_SHORT).show();
            refreshCompanyList();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String getCurrentCompanyId()
    {
        Company current_comp=this.companyManager.getAdminCompany();
        if(current_comp!=null)
        {
            return current_comp.getPubtoken();
        }
        else
        {
            return null;
        }
    }
    /**
     * Collects the names of past multi-company purchases from the JSON history stored in
     * preferences and appends them as a numbered list to sub_err_body; when there are none,
     * returns sub_no_history.
     */
    private String buildSubscriptionMessage() {
        String buffer = "";
        String message;
        ArrayList<String> subscriptions = new ArrayList<>();

        String key = getString(R.string.pref_key_subscription_history);
        String historyJson = preferences.getString(key, null);

        if (historyJson != null) {
            try {
                JSONArray jsonArray= new JSONArray(historyJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject purchase = jsonArray.getJSONObject(i);
                    // getBoolean throws when "ismulticompany" is missing, and any JSONException
                    // ends the loop, keeping only the purchases collected before it.
                    Boolean enabled = purchase.getBoolean("ismulticompany");

                    if (enabled) {
                        // Periods are ISO 8601 durations; only one year and one month get a label,
                        // and entries with any other period are left out.
                        String basePlan = purchase.getString("subscriptionPeriod");
                        String pname;
                        if ("P1Y".equals(basePlan)) {
                            pname = purchase.getString("title").concat(" (Annual)");
                            subscriptions.add(pname);
                        } else if ("P1M".equals(basePlan)) {
                            pname = purchase.getString("title").concat(" (Monthly)");
                            subscriptions.add(pname);
                        }
                    }
                }

            }catch (JSONException e){
                if(AppUtils.debug) e.printStackTrace();
            }

        }

        if (subscriptions.size() > 0) {
            message = getString(R.string.sub_err_body);
            int i = 1;
            for (String pname : subscriptions) {
                // Each entry goes on its own line, numbered from 1; for example, two purchases
                // give the body text followed by "\n1. Plan A (Annual)\n2. Plan B (Monthly)".
                buffer = "\n" + i + ". " + pname;
                message = message.concat(buffer);
                i++;
            }
        } else {
            message = getString(R.string.sub_no_history);
        }

        return message;
    }

    private boolean canAddCompany(){
        int licenseStatus = AppUtils.getSubscriptionStatus(this);
        // The listed license statuses block adding a company, and any other value, including an
        // unknown one, allows it. For example, status 2008 returns false, so the add button shows
        // the subscribe dialog instead.
        switch (licenseStatus){
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                return false;
            default:
                return true;
        }
    }

    private void showCompanyOptionsDialog(String token) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_menu_select_company, null);

        builder.setView(layout);

        TextView rename_menu = layout.findViewById(R.id.action_rename_company);

        // show() is called before the listener is set because the listener needs the returned
        // AlertDialog to dismiss it.
        AlertDialog dialog = builder.show();

        rename_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(token);
                dialog.dismiss();
            }
        });

    }

    private void refreshCompanyList() {
        // CompanyStore supplies a new list each time, and companyNames is rebuilt in the same
        // order, so positions line up for the click handlers.
        companies = this.companyManager.getChildCompanies();
        companyNames.clear();
        String selected_token=AppUtils.getSelectedToken(this);
        for (Company company : companies) {
            companyNames.add(company.getName());
            if(company.getPubtoken().equals(selected_token)){
                // The row is found by name, so when two companies share a name, the first matching
                // row is checked.
                companyListView.setItemChecked(companyNames.indexOf(company.getName()), true);
            }
        }
        // notifyDataSetChanged works here because the adapter was given this same companyNames
        // instance in onCreate.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCompaniesChanged(int operation, HashMap companies) {

        // Only operation 1 triggers a refresh; other operation codes are ignored.
        if (operation == 1) {
            refreshCompanyList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_select_company);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.companyManager = CompanyStore.getInstance(this);
        // The Handler is created on the main thread here and passed along with the listener;
        // onDestroy undoes the registration.
        companyManager.addListener(this, new Handler());
        preferences = SettingsStore.getInstance(this);
        companyListView = findViewById(R.id.company_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, companyNames);
        companyListView.setAdapter(adapter);
        companyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes companies directly, which holds because refreshCompanyList
                // fills companies and companyNames in the same order.
                Company company = companies.get(position);
                String token = company.getPubtoken();
                String name=company.getName();
                showSwitchDialog(token, name);

            }
        });

        companyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Company company = companies.get(position);
                // Renaming uses getToken rather than getPubtoken; a company without one has not
                // been logged into and cannot be renamed here.
                String token = company.getToken();
                if(token!=null) {
                    showCompanyOptionsDialog(token);
                }else{
                    Toast.makeText(SelectCompanyActivity.this, "Please login to company to change the name", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });


        final FloatingActionButton fab = findViewById(R.id.fabadd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canAddCompany reads the license status from AppUtils on every tap; a blocked
                // status gets the subscribe dialog instead of the add dialog.
                if (canAddCompany()) {
                    showAddCompanyDialog();
                }else{
                    showSubscribeDialog();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.companyManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Up closes the activity, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, so the subscription check and the server sync repeat whenever
        // the user returns to this screen.
        checkSubscription();
        syncCompanies();
    }

}
