/*
 * Lets the user view and save the payment method on their account. onCreate builds a one-tab pager
 * around a PaymentMethodsFragment and a non-cancelable progress dialog, then starts
 * PaymentMethodsTask. That task reports to onPaymentMethodsLoaded, which fills the fragment with
 * the first "upi" entry it finds. The save button turns the fragment's JSON into a save endpoint,
 * keeps the entered name in pendingName and runs SetPaymentMethodsTask. onPaymentMethodsUpdated
 * then stores that name and closes the screen. The progress dialog is shared: it is shown before
 * each task and dismissed by that task's callback, or at once when there is no network.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.remote.PaymentMethodsTask;
import app.remote.SetPaymentMethodsTask;

import app.dialogs.PaymentMethodsFragment;

import app.invoice.JsonArrayWrapper;

import app.storage.SettingsStore;

import app.util.AppUtils;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;

import java.util.Scanner;
import java.util.regex.MatchResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPaymentMethodsActivity extends BaseActivity implements
        SetPaymentMethodsTask.SetPaymentMethodsCallback, PaymentMethodsTask.PaymentMethodsListener, PaymentMethodsFragment.UpiListener
{
	
	/**
	 * Written on load with the fetched vpa and on a successful save with pendingName, both under
	 * the default-vpa key.
	 */
	private SettingsStore preferences;
	private ProgressDialog progressDialog;
    private PaymentMethodsFragment paymentMethodsFragment;
	/**
	 * Name taken from the parsed save payload when Save is pressed, held until
	 * onPaymentMethodsUpdated writes it; null until a save is started.
	 */
	private String pendingName = null;

	/**
	 * Reports true only when an active network exists and says it is connected; a null active
	 * network counts as offline.
	 */
	private boolean isNetworkAvailable()
	{
        ConnectivityManager connectivityManager = (ConnectivityManager) 
                                                  getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The dialog is shown first so both branches have something to dismiss. The task is built in
	 * either case but only executed when online, and its result comes back through
	 * onPaymentMethodsLoaded.
	 */
	private void fetchPaymentMethods()
	{
		progressDialog.show();

        PaymentMethodsTask task = new PaymentMethodsTask(this, this);
		if (isNetworkAvailable())
		{
			task.execute();
		}
		else
		{
			progressDialog.dismiss();
			Toast.makeText(this , getString(R.string.alert_check_network_connection) , Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The endpoint from the save button is the task's only execute argument, and its result comes
	 * back through onPaymentMethodsUpdated.
	 */
	private void savePaymentMethod(String uri)
	{
		progressDialog.show();

        SetPaymentMethodsTask task = new SetPaymentMethodsTask(this, this);
		if (isNetworkAvailable())
		{
			task.execute(uri);
		}
		else
		{
			progressDialog.dismiss();
			Toast.makeText(this , getString(R.string.alert_check_network_connection) , Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onPaymentMethodsUpdated(int status) {
        progressDialog.dismiss();
        if (status == 0) {
            Toast.makeText(this , "Failed to save payment method", Toast.LENGTH_SHORT).show();
        }
        else if (status == 1) {
            Toast.makeText(this , "Saved successfully", Toast.LENGTH_SHORT).show();
            preferences.putString(getString(R.string.pref_default_vpa), pendingName);
            finish();
        }
    }

    @Override
    public void onPaymentMethodsLoaded(int status, JsonArrayWrapper result) {
        progressDialog.dismiss();
        if (status == 0) {
            Toast.makeText(this , "No payment method was found", Toast.LENGTH_SHORT).show();
        }
        else if (status == 1) {
            // A successful status with a null list leaves the fragment empty and shows no message.
            if (result == null) return;
            int num = result.size();
            for (int i = 0; i < num; i++) {
                String type = result.getType(i);
                if (type.equals("upi")) {
                    JSONObject data = result.getObject(i);
                    try {
                        String vpa = data.getString("vpa");
                        String name = data.getString("Name");
                        Scanner scanner = new Scanner(vpa);
                        if (scanner.findInLine("([0-9]+)@([A-Za-z0-9]+).ifsc.npci") != null) {
                            MatchResult match = scanner.match();
                            // groupCount is the number of groups in the pattern (two here), not a
                            // sign that they matched; the non-null findInLine result is what shows
                            // the match.
                            if (match.groupCount() > 0) {
                                String account = match.group(1);
                                String ifsc = match.group(2);
                                paymentMethodsFragment.addUpiWithIfsc(name, account, ifsc);
                            }
                        }
                        else {
                            paymentMethodsFragment.addUpi(vpa, name);
                        }
                        // The raw vpa is stored whichever branch added it to the fragment.
                        preferences.putString(getString(R.string.pref_default_vpa), vpa);
                    }
                    catch (JSONException e) {
                        if (AppUtils.DEBUG) e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

	@Override
	public void onRetry() {
		fetchPaymentMethods();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_payment_methods);

        // Created here and replaced by the pager's restored instance when there is one, so the
        // fetch callbacks fill the same instance that is on screen.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Non-cancelable, so it stays up until a task callback, the offline branch or onDestroy
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_text));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
		
		preferences = SettingsStore.getInstance(this);

        View saveBtn = findViewById(R.id.SAVE_BTN);
        View cancelBtn = findViewById(R.id.CANCEL_BTN);
        // When the fragment returns no JSON, or the parsed payload has no save endpoint, nothing
        // happens and no message is shown.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = paymentMethodsFragment.getPaymentMethodsJson();
                if (data != null) {
                    JsonArrayWrapper result = new JsonArrayWrapper();
                    result.parse(data);
                    String endpoint = result.getSaveEndpoint();
                    if (endpoint != null) {
                        pendingName = result.getName();
                        savePaymentMethod(endpoint);
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs last because its callbacks use progressDialog, preferences and
        // paymentMethodsFragment, which are all set above.
        fetchPaymentMethods();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Up closes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onResume() {
        super.onResume();
	}

	@Override
    protected void onDestroy() {
        // Dismisses a dialog still showing, for example while a task is running, so its window is
        // not left attached to the finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
	}

	/**
	 * Only page 0 is shown, because getCount returns 1.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.upi);
                case 1: return getString(R.string.instructions);
                default: return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the superclass returns the fragment the FragmentManager restored
            // and calls getItem only when there is none. Taking that instance here sends later
            // fetch results to the fragment that is actually displayed.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof PaymentMethodsFragment) {
                paymentMethodsFragment = (PaymentMethodsFragment) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return paymentMethodsFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

    }

}
