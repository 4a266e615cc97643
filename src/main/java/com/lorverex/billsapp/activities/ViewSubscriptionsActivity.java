/*
 * Shows the subscription plans a user can buy and their current subscription status, and runs the
 * Play Billing purchase for a chosen plan. onCreate builds a BillingClient and connects. Once
 * setup succeeds, FetchSubscriptionsTask loads the plan list as JSON, onSubscriptionsLoaded parses
 * it into SubscriptionItem objects keyed by product id, and the billing library's product details
 * are matched onto those items before the pager is shown. Both pager tabs get the same
 * displayedSubscriptions list, and SubscriptionListFragment filters it by plan type. A Subscribe
 * tap queries existing subscriptions and launches the billing flow; the result returns through
 * onPurchasesUpdated, which stores each purchase locally and starts a server sync.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.remote.FetchSubscriptionsTask;
import app.remote.SubscriptionSyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.PurchaseInfo;
import app.invoice.SubscriptionItem;

import app.storage.SettingsStore;
import app.storage.PurchaseDatabase;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the preference listener for the status line, the callback target of
 * FetchSubscriptionsTask, and the purchase listener registered on the BillingClient, so all three
 * result paths end in methods of this class.
 */
public class ViewSubscriptionsActivity extends BaseActivity implements SettingsStore.PreferenceChangeListener,
        FetchSubscriptionsTask.SubscriptionsCallback, PurchasesUpdatedListener {

    /**
     * Assigned in onCreate before connectBilling is first called; connectBilling hands it to
     * startConnection, so it must be set before any connection attempt.
     */
    private BillingClientStateListener billingSetupListener;
    private ProgressDialog progressDialog;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView statusText;
    private SubscriptionPagerAdapter pagerAdapter;
    private SettingsStore preferenceStore;
    /**
     * The pager adapter hands this same list object to both tabs' fragment arguments, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<SubscriptionItem> displayedSubscriptions = new ArrayList<>();
    /**
     * Holds every item from the server response, keyed by productId, including types other than
     * "subscription"; a repeated productId keeps the item parsed last.
     */
    private HashMap<String, SubscriptionItem> subscriptionsBySku = new HashMap<>();
    /**
     * Product ids of items whose type is "subscription", in server order; this order decides the
     * order of displayedSubscriptions.
     */
    private ArrayList<String> subscriptionSkus = new ArrayList<>();

    /**
     * Static so the nested static SubscriptionListFragment can start purchases with it; each
     * onCreate replaces it with a client bound to the new activity.
     */
    private static BillingClient billingClient;
    /**
     * Shows the spinner first; every outcome of the connection chain (setup failure, disconnect,
     * empty or failed queries) ends by dismissing it.
     */
    private void connectBilling() {
        progressDialog.show();
        billingClient.startConnection(billingSetupListener);
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network, so
     * callers treat a missing service as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * FetchSubscriptionsTask receives this activity as its callback object; onSubscriptionsLoaded
     * is where the chain continues.
     */
    private void loadSubscriptionsFromServer(){
        new FetchSubscriptionsTask(this).execute();
    }

    /**
     * Builds one "subs" product entry per collected product id and asks Play for their details in
     * a single query. An empty subscriptionSkus list still issues the query with an empty product
     * list.
     */
    private void querySubscriptionDetails(){
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for(String sku : subscriptionSkus){
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType("subs")
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();

        // The result is handed to handleSkuDetails; work that touches views is posted to the main
        // thread further down the chain.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult,
                 skuDetailsList) -> {
                    handleSkuDetails(billingResult, skuDetailsList);
                }
        );
    }

    /**
     * Writes one PurchaseInfo row per product id in the purchase, so a purchase covering two
     * products yields two rows sharing the same token, time and state.
     */
    private void savePurchase(Purchase purchase){
        List<String> skus = purchase.getProducts();

        Log.d("MMBDebug:Sub",purchase.toString());

        for(String sku : skus){
            Log.d("MMBDebug:Sub",sku);
            // Save purchase to local DB
            PurchaseInfo info = new PurchaseInfo(sku,
                    purchase.getPurchaseToken(), String.valueOf(purchase.getPurchaseTime()),
                    purchase.getPurchaseState(), purchase.isAutoRenewing(), 1);

            PurchaseDatabase db = PurchaseDatabase.getInstance(this);
            db.addPurchase(info);
        }

        // Sync purchases to the server when online
        if(isNetworkAvailable()) {
            // start data service to sync
            Intent service = new Intent(ViewSubscriptionsActivity.this, SyncDataService.class);
            // The same Intent is sent twice with its action changed in between: first to sync
            // purchases, then to fetch the subscription status. Nothing is synced when offline, so
            // the rows stay only in the local database.
            service.setAction("com.lorverex.billsapp.services.action.SYNC_PURCHASES");
            SyncDataService.startSync(ViewSubscriptionsActivity.this, service);
            // Start data sync to get subscription details
            service.setAction("com.lorverex.billsapp.services.action.GET_SUBSCRIPTION_STATUS");
            SyncDataService.startSync(ViewSubscriptionsActivity.this, service);
        }
    }

    /**
     * Used when a product details query fails; the pager stays hidden and the status line shows
     * the error text.
     */
    private void showStatusError(){
        progressDialog.dismiss();
        statusText.setText(getString(R.string.error_unable_to_get_subscription_details));
    }

    /**
     * A response code of 0 is the billing library's OK code. On success the matching runs on the
     * callback's thread and matchSubscriptionDetails posts its own view work to the main thread.
     */
    private void handleSkuDetails(BillingResult billingResult,
                                  List<ProductDetails> skuDetailsList) {
        if(billingResult.getResponseCode() == 0){
            matchSubscriptionDetails(skuDetailsList);
        }else{
            runOnUiThread(this::showStatusError);
        }
    }

    /**
     * The adapter is set only once matched items exist, so the tabs stay hidden until then. The
     * status line is refreshed here because it may need the connected billing client.
     */
    private void showPager(){
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setVisibility(View.VISIBLE);
        refreshSubscriptionStatus();
    }

    /**
     * Bound as the status line's click listener by updateStatusText.
     */
    private void onStatusClicked(View v){
        // Open Google Play Subscriptions page
        // Get the subscription for the current, if available
        openPlayStoreSubscriptions();
    }

    /**
     * Takes the first returned product's title and cuts it at the first "(", so a title like "Pro
     * (Monthly)" becomes "Pro " before it is placed in the status string with the due date.
     */
    private void updateStatusText(List<ProductDetails> skuDetailsList, String dueFormatted){
        if(!skuDetailsList.isEmpty()){
            ProductDetails details = skuDetailsList.get(0);
            String name = details.getTitle();
            if(name.contains("(")) {
                name = name.substring(0, name.indexOf('('));
            }
            statusText.setText(getString(R.string.subscription_status_update_1, name, dueFormatted));
            statusText.setOnClickListener(this::onStatusClicked);
        }else{
            statusText.setText(getString(R.string.error_unable_to_get_subscription_details));
        }
    }

    /**
     * The billing result is not checked; an empty details list is what leads updateStatusText to
     * show the error text. runOnUiThread makes sure the views are updated on the main thread.
     */
    private void handleStatusSkuDetails(String dueFormatted,
                                        BillingResult billingResult,
                                        List<ProductDetails> skuDetailsList) {
        runOnUiThread(() -> updateStatusText(skuDetailsList, dueFormatted));
    }

    /**
     * Builds the Play subscriptions page link for this package, adding the stored current product
     * id as an extra query parameter when one is saved.
     */
    private void openPlayStoreSubscriptions(){
        String sku = preferenceStore.getString(getString(R.string.pref_key_current_sub_sku), null);
        String url = "https://play.google.com/store/account/subscriptions"+"?package=com.lorverex.billsapp";
        if(sku != null){
            url += "&sku="+sku;
        }
        try {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
        }catch (ActivityNotFoundException exception){
            // When no app can open the link, the tap does nothing; the stack trace is printed only
            // in debug builds.
            if(AppUtils.DEBUG){
                exception.printStackTrace();
            }
        }
    }

    /**
     * The message body carries the customer id and is URI-encoded before being appended to the
     * support link string resource.
     */
    private void contactSupport(){
        String body = "Hello, My customer id is: "+ AppUtils.getCustomerId(this);
        Uri uri = Uri.parse(getString(R.string.whatsapp_support_link) + Uri.encode(body));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Walks subscriptionSkus in order and, for each, finds the first product details with the same
     * id; ids that Play did not return are dropped, and ids without a parsed item are skipped.
     */
    private void matchSubscriptionDetails(List<ProductDetails> skuDetailsList){
        // Match fetched details with the placeholder details

        ArrayList<SubscriptionItem> subscriptions = new ArrayList<>();

        for(String sku : subscriptionSkus){
            for(ProductDetails skuDetails : skuDetailsList){
                String availableSku = skuDetails.getProductId();
                if(sku.equals(availableSku)){
                    SubscriptionItem subscription = subscriptionsBySku.get(availableSku);
                    if(subscription != null){
                        subscription.setProductDetails(skuDetails);
                        List<ProductDetails.SubscriptionOfferDetails> offers = skuDetails.getSubscriptionOfferDetails();
                        if(offers != null && !offers.isEmpty()) {
                            // Price, billing period and micros come from the first pricing phase
                            // of the first offer; items whose details have no offers keep only the
                            // product details.
                            subscription.setBillingPeriod(((ProductDetails.PricingPhase) offers.get(0).getPricingPhases().getPricingPhaseList().get(0)).getBillingPeriod());
                            subscription.setFormattedPrice(((ProductDetails.PricingPhase) offers.get(0).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice());
                            subscription.setPriceAmountMicros(((ProductDetails.PricingPhase) offers.get(0).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros());
                        }
                        subscriptions.add(subscription);
                    }
                    // Stops at the first match so each product id contributes at most one entry.
                    break;
                }
            }
        }

        // Split the details into tabs and update user interface here!
        displayedSubscriptions.clear();
        displayedSubscriptions.addAll(subscriptions);

        // With no matched items the pager is not attached and the status line is left as it was;
        // only the spinner is dismissed.
        if(!displayedSubscriptions.isEmpty()){
            runOnUiThread(this::showPager);
        }

        // Dismissed in both cases, which ends the spinner started by connectBilling.
        progressDialog.dismiss();
    }

    /**
     * Reads the status code from AppUtils and the stored due time and product id, then chooses the
     * status text per code. The due date is formatted as "dd-MMM-yyyy" even for codes that do not
     * show it.
     */
    private void refreshSubscriptionStatus(){
        int status = AppUtils.getSubscriptionStatus(this);
        // When no due time is stored, -1 is passed to the calendar unchanged and formatted like
        // any other time.
        long due = preferenceStore.getLong(getString(R.string.pref_key_current_sub_due), -1L);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(due);
        String dueFormatted = AppUtils.formatDate(cal.getTime(), "dd-MMM-yyyy");
        String sku = preferenceStore.getString(getString(R.string.pref_key_current_sub_sku), null);

        // Each group of codes maps to one string resource; only the first group passes the
        // formatted due date into its string.
        switch (status){
            case 2001:
            case 2002:
            case 2008:
                statusText.setText(getString(2131822250, dueFormatted));
                break;
            case 2003:
                statusText.setText(getString(2131822251));
                break;
            case 2005:
            case 2007:
                statusText.setText(getString(2131822254));
                break;
            case 2006:
                statusText.setText(getString(2131822252));
                break;
            case 2009:
                statusText.setText(getString(2131822253));
                break;
            case 2004:
            case 2011:
                // For these codes the text comes from the product's Play title, so a billing query
                // is needed; with no stored product id the status line is left unchanged.
                if(sku != null){
                    ArrayList<String> requestedSku = new ArrayList<>();
                    requestedSku.add(sku);
                    // Get details for the subscription
                    QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();

                    List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
                    for(String sku1 : requestedSku){
                        skuList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(sku1)
                                        .setProductType("subs")
                                        .build());
                    }

                    queryProductDetailsParamsBuilder.setProductList(skuList);
                    // Uses the static client, so this branch depends on a client that has been
                    // created and connected.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
                            (billingResult,
                             skuDetailsList) -> {
                                handleStatusSkuDetails(dueFormatted,
                                        billingResult,
                                        skuDetailsList);
                            }
                    );
                }
                break;
            case 2010:
                statusText.setText(getString(2131822249));
                break;
            // Any code not listed hides the status line.
            default:
                statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSubscriptionsLoaded(JSONArray response_ids) {
        // A null array means the fetch gave no usable result; the else branch reports the error
        // and ends the spinner.
        if(response_ids != null){
            // Go through everything received and set it up in the placeholder boxes
            subscriptionSkus.clear();
            subscriptionsBySku.clear();

            for(int i = 0; i< response_ids.length(); i++){
                try {
                    JSONObject subsItem = response_ids.getJSONObject(i);
                    // Each field is read as null when it is JSON null, so absent values reach
                    // SubscriptionItem as null instead of failing the item.
                    String type = subsItem.isNull("type")?null:subsItem.getString("type");
                    String sku = subsItem.isNull("productId")?null:subsItem.getString("productId");
                    String desc = subsItem.isNull("description")?null:subsItem.getString("description");
                    String price = subsItem.isNull("price")?null:subsItem.getString("price");
                    String currency = subsItem.isNull("price_currency_code")?null:subsItem.getString("price_currency_code");
                    String title = subsItem.isNull("title")?null:subsItem.getString("title");
                    String periodCode = subsItem.isNull("subscriptionPeriod")?null:subsItem.getString("subscriptionPeriod");
                    // The flag is true only when the key holds true; null gives false.
                    boolean isMultiDevice = !subsItem.isNull("ismulticompany") && subsItem.getBoolean("ismulticompany");
                    // A null discount is read as 0, which later hides the price and discount views
                    // for that plan.
                    double discount = subsItem.isNull("discount")?0:subsItem.getDouble("discount");
                    // The nested description object is stored as its JSON string.
                    JSONObject detailedDescObj = subsItem.isNull("DetailedDescription")?null:subsItem.getJSONObject("DetailedDescription");
                    String detailedDescription = null;
                    if(detailedDescObj != null){
                        detailedDescription = detailedDescObj.toString();
                    }

                    SubscriptionItem subscriptionItem = new SubscriptionItem(type, title, sku, desc, price, currency, periodCode, isMultiDevice, discount, detailedDescription);
                    // Every parsed item is stored, but only "subscription" items get their product
                    // id queried from Play below.
                    subscriptionsBySku.put(sku, subscriptionItem);

                    if(type!= null && type.equals("subscription")){
                        subscriptionSkus.add(sku);
                    }

                } catch (JSONException e) {
                    // A malformed entry is skipped and the loop continues with the next index.
                    if(AppUtils.DEBUG){
                        e.printStackTrace();
                    }
                }
            }

            // Runs once after all entries are parsed, so one product details query covers the
            // whole response.
            querySubscriptionDetails();

        }else{
            // The error is shown both as a toast and in the status line.
            progressDialog.dismiss();
            Toast.makeText(this,getString(R.string.error_unable_to_get_subscription_details),Toast.LENGTH_SHORT).show();
            statusText.setText(getString(R.string.error_unable_to_get_subscription_details));
        }
    }

    /**
     * Registered in onCreate for the subscription code key only and removed in onDestroy; the key
     * is still checked so other keys are ignored.
     */
    @Override
    public void onPreferenceChanged(String key) {
        // Update Subscription status here
        if(key != null && key.equals(getString(R.string.pref_subscription_code))){
            refreshSubscriptionStatus();
        }
    }

    /**
     * Receives the result of launchBillingFlow, since the activity is set as the client's
     * purchases listener.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Code 0 with a purchase list saves and syncs every purchase; code 0 with a null list
        // falls through to the failure message.
        if(responseCode == 0 && purchases != null){
            // Save and sync each purchase
            for(Purchase purchase : purchases){
                savePurchase(purchase);
            }
        }else{
            // Code 1 is the billing library's user-cancelled code and gets its own message; any
            // other code is shown in the failure text, for example "…failed" with 6.
            String msg = responseCode == 1
                    ? getString(R.string.subscription_purchase_cancelled)
                    : getString(R.string.subscription_purchase_failed, responseCode);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    // Inner class for pager adapter
    public class SubscriptionPagerAdapter extends FragmentPagerAdapter{

        /**
         * Two tabs: position 0 is Monthly and position 1 is Annual.
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Positions other than 0 and 1 get a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
           String title = null;
           switch (position){
               case 0:
                   title = "Monthly";
                   break;
               case 1:
                   title = "Annual";
                   break;
           }
           return title;
        }

        /**
         * Each tab receives the full displayedSubscriptions list and a plan type, 1 for Monthly
         * and 2 for Annual; the fragment does the filtering.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new SubscriptionListFragment();
            Bundle args = new Bundle();
            switch (position){
                case 0: {
                    args.putInt("type", 1);
                    args.putParcelableArrayList("list",
                            displayedSubscriptions);
                }
                break;

                case 1: {
                    args.putInt("type", 2);
                    args.putParcelableArrayList("list",
                            displayedSubscriptions);
                }
                break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The fragment manager passed here is the activity's support fragment manager.
         */
        SubscriptionPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }
    }

    /**
     * Static so the framework can recreate it from its arguments alone; it reaches billing through
     * the activity's static billingClient.
     */
    public static class SubscriptionListFragment extends Fragment{
        /**
         * Replaced by the arguments' list in onCreateView; without arguments it stays empty.
         */
        private ArrayList<SubscriptionItem> subscriptions = new ArrayList<>();
        /**
         * -1 matches no plan type, so a fragment without arguments shows no plans.
         */
        private int listType = -1;
        private RecyclerView recyclerView;
        private TextView emptyText;

        // Rounds the price up to a step that grows with its magnitude
        private double roundPrice(double price){
            // For example, 120 uses step 10: 120/10 = 12, plus 0.501 is 12.501, which rounds to
            // 13, giving 130. An exact multiple still moves up one step: 100 gives 10.501,
            // rounding to 11, so 110.
            int multFactor = 1;
            if(price < 50){
                multFactor = 1;
            }else if(price < 500){
                multFactor = 10;
            }else if(price < 5000){
                multFactor = 100;
            }else if(price < 50000){
                multFactor = 1000;
            }else{
                multFactor = 10000;
            }

            // Adding 0.501 before Math.round makes the result round up to the next whole step
            // instead of to the nearest.
            return multFactor * Math.round((price / multFactor) + 0.501);
        }

        /**
         * Runs only when the purchases query returned OK (code 0); otherwise the tap does nothing.
         * Builds the flow for the chosen product and, when the user already has subscriptions,
         * turns the purchase into a replacement of one of them.
         */
        private void launchPurchaseFlow(ProductDetails skuDetailsToPurchase,
                                         BillingResult billingResult,
                                         List<Purchase> purchases){
            if(billingResult.getResponseCode()==0){

                SubscriptionUpdateParams upgradeParams = null;
                // The last purchase in the returned list supplies the old token, with replacement
                // mode 2.
                if(!purchases.isEmpty()) {
                    int index = purchases.size() - 1;
                    Purchase purchaseToUpgrade = purchases.get(index);
                    upgradeParams =
                            SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchaseToUpgrade.getPurchaseToken())
                                    .setSubscriptionReplacementMode(2)
                                    .build();
                }
                // The first offer's token is used, so a product with no offers cannot be bought
                // here.
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetailsToPurchase)
                                        .setOfferToken(((ProductDetails.SubscriptionOfferDetails) skuDetailsToPurchase.getSubscriptionOfferDetails().get(0)).getOfferToken())
                                        .build()
                        );

                // Launch the billing flow
                BillingFlowParams billingFlowParams = (
                        upgradeParams != null?
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setSubscriptionUpdateParams(upgradeParams)
                        :
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList))
                        .build();

                // The flow is launched, and the analytics event logged, only while getActivity() is
                // non-null.
                if(getActivity() != null) {
                    // Launch purchase flow
                    billingClient.launchBillingFlow(getActivity(), billingFlowParams);

                    // Logged right after the flow is launched, whatever its outcome.
                    Analytics.getInstance(getContext()).logEvent("launched_purchase", null);
                }
            }
        }

        /**
         * Asks for the user's current "subs" purchases first so launchPurchaseFlow can decide
         * between a new purchase and a replacement.
         */
        private void startPurchase(final ProductDetails skuDetailsToPurchase) {
            QueryPurchasesParams productQueryParams =
                    QueryPurchasesParams
                            .newBuilder()
                            .setProductType("subs")
                            .build();

            billingClient.queryPurchasesAsync(productQueryParams,
                    (billingResult,
                                     purchases) -> {
                                launchPurchaseFlow(skuDetailsToPurchase, billingResult, purchases);
                            }
                    );
        }

        /**
         * Reads the list and plan type from the arguments, keeps only items whose subscription
         * type equals the plan type, and shows them in the recycler view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_subs_list, container, false);
            Bundle args = getArguments();
            if(args != null){
                subscriptions = args.getParcelableArrayList("list");
                listType = args.getInt("type");
            }
            TextView moreText = view.findViewById(R.id.textViewMore);
            recyclerView = view.findViewById(R.id.recycler_view_subscription);
            emptyText = view.findViewById(R.id.emptyText);
            // Type 2 gets the annual empty text and type 1 the monthly one; other types keep the
            // layout's text.
            switch (listType) {
                case 2:
                    // Annual Plans
                    emptyText.setText(R.string.no_more_annual_plans);
                    break;
                case 1:
                    // Monthly plans
                    emptyText.setText(R.string.no_more_monthly_plans);
                    break;
            }
            NPALinearLayoutManager manager = new NPALinearLayoutManager(getContext());
            recyclerView.setLayoutManager(manager);
            // Items of types other than 1 and 2 never appear in either tab.
            ArrayList<SubscriptionItem> filteredList = new ArrayList<>();
            for(SubscriptionItem item: subscriptions){
                if(listType == item.getSubscriptionType()){
                    filteredList.add(item);
                }
            }

            if(!filteredList.isEmpty()){
                recyclerView.setVisibility(View.VISIBLE);
            }else{
                recyclerView.setVisibility(View.GONE);
            }

            recyclerView.setAdapter(new SubscriptionAdapter(filteredList));

            // On scroll, the "more" hint is hidden once the last item is the last visible one and
            // shown otherwise; a zero dy leaves it unchanged.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Check scroll position and update text
                    if(dy > 0){
                        // scroll down
                        int lastVisibleIndex = manager.findLastVisibleItemPosition();
                        // With 5 plans, the hint hides when findLastVisibleItemPosition returns 4.
                        if(filteredList.size() - 1 == lastVisibleIndex){
                            moreText.setVisibility(View.GONE);
                            return;
                        }
                    }else if(dy < 0){
                        // Scroll up
                        int lastVisibleIndex = manager.findLastVisibleItemPosition();
                        if(filteredList.size() - 1 == lastVisibleIndex){
                            moreText.setVisibility(View.GONE);
                            return;
                        }
                    }else{
                        // Stationary
                        return;
                    }
                    moreText.setVisibility(View.VISIBLE);
                }
            });

            // Sets the hint's starting visibility before any scroll happens, based on the layout
            // manager's isScrollable result.
            if(manager.isScrollable()){
                moreText.setVisibility(View.VISIBLE);
            }else{
                moreText.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Binds one card per plan: title, description, period label, discount-derived price, a
         * detail row per description entry and a Subscribe button.
         */
        private class SubscriptionAdapter extends RecyclerView.Adapter{

            private ArrayList<SubscriptionItem> items = new ArrayList<>();
            /**
             * US locale with no grouping, two fixed decimals and half-up rounding, so 1234.5 is
             * written "1234.50"; the shared formatter is switched to whole numbers briefly while
             * binding.
             */
            private NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);

            /**
             * Copies the references into its own list, so later changes to the passed list do not
             * affect the adapter.
             */
            SubscriptionAdapter(ArrayList<SubscriptionItem> items){
                this.items.addAll(items);
                priceFormat.setMaximumFractionDigits(2);
                priceFormat.setMinimumFractionDigits(2);
                priceFormat.setGroupingUsed(false);
                priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            }

            /**
             * Starts the purchase with the product details attached in matchSubscriptionDetails.
             */
            private void onSubscribeClick(SubscriptionItem item,
                                          View v){
                // Start subscription
                startPurchase(item.getProductDetails());
            }

            /**
             * The bounds check skips positions past the list, and null items are skipped, leaving
             * that holder's earlier content.
             */
            public void bindSubscription(SubscriptionViewHolder holder,
                                         int position){
                if(position < items.size()) {
                    SubscriptionItem item = items.get(position);
                    if(item != null){
                        String name = item.getName();
                        String desc = item.getDescription();
                        JSONObject descObj = item.getDetailedDescription();
                        String currencyCode = item.getCurrencyCode();
                        // The symbol comes from the currency code sent by the server; it is placed
                        // before the formatted price.
                        String symbol = Currency.getInstance(currencyCode).getSymbol();
                        int type = item.getSubscriptionType();
                        // The discount is read as a percentage off the original price.
                        double discount = item.getDiscount();

                        holder.titleText.setText(name);
                        holder.descriptionText.setText(desc);

                        switch (type){
                            case 1:
                                holder.periodText.setText(getString(R.string.subscription_type_monthly));
                                break;
                            case 2:
                                holder.periodText.setText(getString(R.string.subscription_type_annual));
                                break;
                            default:
                                holder.periodText.setVisibility(View.GONE);
                        }

                        // The shown price is the original price worked back from the Play price:
                        // 899 at 25% gives 899 × 100 / 75 = 1198.67, which roundPrice raises to
                        // 1200, shown as the symbol plus "1200.00".
                        if(discount > 0) {
                            double price = item.getPriceAmountMicros() / 1000000.0;
                            // Derive the original price from the discounted price
                            // and round it off to the next required value
                            double originalPrice = roundPrice(price * 100/ (100 - discount));
                            if (symbol != null) {
                                holder.priceText.setText(symbol.concat(priceFormat.format(originalPrice)));
                            } else {
                                holder.priceText.setText(priceFormat.format(originalPrice));
                            }
                            // With 1200 and 899: (1200 − 899) × 100 / 1200 = 25.08, plus 0.501 is
                            // 25.58, which rounds to 26 shown as "26". Because of the rounded-up
                            // original price the shown percentage can differ from the server's
                            // discount.
                            double percent = Math.round(((originalPrice - price) * 100/originalPrice) + 0.501);
                            // The formatter is switched to whole numbers only for the percent and
                            // switched back to two decimals before the next price is formatted.
                            priceFormat.setMinimumFractionDigits(0);
                            priceFormat.setMaximumFractionDigits(0);
                            holder.discountText.setText(getString(R.string.subs_discount_string, priceFormat.format(percent)));
                            priceFormat.setMinimumFractionDigits(2);
                            priceFormat.setMaximumFractionDigits(2);
                            holder.priceText.setVisibility(View.VISIBLE);
                            holder.discountText.setVisibility(View.VISIBLE);
                        } else {
                            // Without a discount, the price and discount views are hidden.
                            holder.priceText.setVisibility(View.GONE);
                            holder.discountText.setVisibility(View.GONE);
                        }

                        // Holders are reused, so the rows of the plan bound before are removed first.
                        holder.detailsLayout.removeAllViews();
                        // For each entry of the detailed description,
                        // add a required/not required view
                        if(descObj != null){
                            // Adds one row per key of the description object, in the order its
                            // keys() iterator returns them.
                            Iterator<String> keyIterator = descObj.keys();
                            // iterate through the available elements
                            while(keyIterator.hasNext()){
                                String key = keyIterator.next();
                                View smallView = getLayoutInflater().inflate(R.layout.single_subscription_content_small, (ViewGroup) holder.itemView, false);
                                TextView title = smallView.findViewById(R.id.text_view_title);
                                TextView data = smallView.findViewById(R.id.text_view_data);
                                ImageView trueImage = smallView.findViewById(R.id.image_view_true);
                                ImageView falseImage = smallView.findViewById(R.id.image_view_false);

                                // If reading the value fails, it stays false and the row shows the
                                // cross icon.
                                Object val = false;
                                try {
                                    val = descObj.get(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                title.setText(key);

                                // Boolean values show either the check or the cross icon and no
                                // text.
                                if(val instanceof Boolean){
                                    if((boolean) val){
                                        trueImage.setVisibility(View.VISIBLE);
                                        falseImage.setVisibility(View.GONE);
                                    }else{
                                        trueImage.setVisibility(View.GONE);
                                        falseImage.setVisibility(View.VISIBLE);
                                    }
                                    data.setVisibility(View.GONE);
                                }else if(val instanceof String || val instanceof Integer){
                                    if(val instanceof String) {
                                        data.setText((String) val);
                                    }else{
                                        // Must be an integer
                                        data.setText(String.valueOf((Integer)val));
                                    }

                                    trueImage.setVisibility(View.GONE);
                                    falseImage.setVisibility(View.GONE);
                                    data.setVisibility(View.VISIBLE);
                                }

                                holder.detailsLayout.addView(smallView);
                            }

                        }

                        // With no description object or an empty one, a single row holds the
                        // item's long description as its title.
                        if(descObj == null || descObj.length() == 0){
                            // no description available
                            // Add the long description
                            View smallView = getLayoutInflater().inflate(R.layout.single_subscription_content_small, (ViewGroup) holder.itemView, false);
                            TextView title = smallView.findViewById(R.id.text_view_title);
                            TextView data = smallView.findViewById(R.id.text_view_data);
                            ImageView trueImage = smallView.findViewById(R.id.image_view_true);
                            ImageView falseImage = smallView.findViewById(R.id.image_view_false);
                            title.setText(item.getLongDescription());
                            trueImage.setVisibility(View.GONE);
                            falseImage.setVisibility(View.GONE);
                            data.setVisibility(View.GONE);
                            holder.detailsLayout.addView(smallView);
                        }

                        // The listener is set on every bind so a reused holder buys the plan it
                        // now shows.
                        holder.subscribeButton.setText(getString(R.string.subscribe));
                        holder.subscribeButton.setOnClickListener(v -> onSubscribeClick(item, v));
                    }
                }
            }

            @NonNull
            @Override
            public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated against the parent without attaching; RecyclerView adds the view
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_subscription_view, parent, false);
                return new SubscriptionViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Every holder comes from onCreateViewHolder, so the cast always holds.
             */
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindSubscription((SubscriptionViewHolder) holder, position);
            }

            /**
             * Caches the card's views once per inflated layout so binding does not search the view
             * tree again.
             */
            class SubscriptionViewHolder extends RecyclerView.ViewHolder{
                private final TextView titleText;
                private final Button subscribeButton;
                private final LinearLayout detailsLayout;
                private final TextView descriptionText;
                private final TextView periodText;
                private final TextView priceText;
                private final TextView discountText;

                SubscriptionViewHolder(View view){
                    super(view);

                    titleText = view.findViewById(R.id.text_single_subscription_title);
                    detailsLayout = view.findViewById(R.id.subscription_desc_layout);
                    subscribeButton = view.findViewById(R.id.button_start_subscription);
                    descriptionText = view.findViewById(R.id.text_single_subs_desc);
                    periodText = view.findViewById(R.id.text_subscription_period);
                    priceText = view.findViewById(R.id.text_view_price);
                    discountText = view.findViewById(R.id.text_view_discount);
                }
            }
        }
    }

    /**
     * Sets up the toolbar, spinner, billing client, pager and preference listener, then starts the
     * billing connection that drives the rest of the loading chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_subscriptions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The spinner is created here but shown only by connectBilling.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Setting up billing client
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();

        // Views and the adapter are created before connectBilling, because its callbacks write to
        // statusText and later attach the adapter.
        statusText = findViewById(R.id.text_subscription_status);
        pagerAdapter = new SubscriptionPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager_subscription);
        tabLayout = findViewById(R.id.tab_layout_subscription);
        tabLayout.setupWithViewPager(viewPager);

        preferenceStore = SettingsStore.getInstance(this);
        // Only changes to the subscription code key are delivered, and onPreferenceChanged
        // refreshes the status line for them.
        preferenceStore.addListener(this, getString(R.string.pref_subscription_code), new Handler());

        // Setup all the listeners and click actions
        billingSetupListener = new BillingClientStateListener() {
            // A code of 0 means setup succeeded and the plan list is fetched next; any other code
            // ends the spinner with the error text.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == 0){
                    loadSubscriptionsFromServer();
                }else{
                    progressDialog.dismiss();
                    statusText.setText(getString(R.string.error_unable_to_get_subscription_details));
                }
            }

            // A dropped connection shows the same error as a failed setup; reconnecting happens
            // only through the refresh menu item.
            @Override
            public void onBillingServiceDisconnected() {
                progressDialog.dismiss();
                statusText.setText(getString(R.string.error_unable_to_get_subscription_details));
            }
        };

        // Called after billingSetupListener is assigned, which startConnection needs.
        connectBilling();

        Analytics.getInstance(this).logEvent("opened_subscription", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscription_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the settings store before ending the billing connection, so no status
        // refresh runs against a closed client.
        preferenceStore.removeListener(this);
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Home closes the screen; refresh reconnects and resyncs when online; support opens the
     * support link. Every path still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            this.finish();
        }else if(id == R.id.menu_refresh){
            if(isNetworkAvailable()) {
                // Refresh subscription options
                Toast.makeText(this, getString(R.string.refreshing_subs_options), Toast.LENGTH_SHORT).show();
                // Reconnecting reruns the whole chain: fetch, parse, product details query and
                // pager update.
                connectBilling();
                // Nothing to do after the sync: the status listener shows a new status
                AsyncTask.execute(() -> new SubscriptionSyncTask(ViewSubscriptionsActivity.this).sync(true));
            }else{
                // When offline, neither the reconnect nor the sync is started.
                Toast.makeText(this, getString(R.string.offline_error), Toast.LENGTH_SHORT).show();
            }
        } else if(id == R.id.menu_contact_support){
            contactSupport();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a status changed elsewhere, such as in the Play subscriptions
        // page, is shown on return.
        refreshSubscriptionStatus();
    }
}
