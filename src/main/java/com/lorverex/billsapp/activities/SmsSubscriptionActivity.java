/*
 * Shows the user's SMS balance and a list of SMS packs to buy, with two payment routes: packs
 * whose country code is "IN" go through a server-created Razorpay order and checkout, and the rest
 * go through Google Play Billing one-time products. loadData starts a balance task, which redraws
 * the balance panel, and a packs task. When the packs task reports new packs, the billing client
 * connects, Play product details overwrite each pack's title and price, and owned but unconsumed
 * purchases are consumed and recorded. Completed Play purchases are saved to PurchaseDatabase,
 * consumed so they can be bought again, and pushed to the backend through SyncDataService when
 * online. Razorpay payments are verified by RazorPayResponseTask before the screen reloads.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.remote.DemoPackageClaimTask;
import remote.PacksTask;
import app.remote.RazorPayOrderTask;
import app.remote.RazorPayResponseTask;
import remote.SmsBalanceTask;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import app.invoice.BillItem;
import app.invoice.Company;
import app.invoice.OrderRequest;
import app.invoice.OrderResponse;
import app.invoice.PurchaseInfo;
import invoice.SmsPack;

import app.storage.PurchaseDatabase;
import app.storage.SettingsStore;
import app.storage.SmsPurchaseStore;

import app.account.CompanyStore;
import app.account.PreferenceStore;

import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented interface is one payment callback: RazorPayOrderListener receives the created
 * order, PaymentResultWithDataListener the checkout outcome, RazorPayResponseListener the server
 * verification, and PurchasesUpdatedListener the Play purchase flow result.
 */
public class SmsSubscriptionActivity extends BaseActivity implements RazorPayOrderTask.RazorPayOrderListener, PaymentResultWithDataListener, RazorPayResponseTask.RazorPayResponseListener, PurchasesUpdatedListener {


    /**
     * packs is the same list instance the adapter reads, so it is cleared and refilled in place
     * and must not be reassigned. pendingPacks holds the latest PacksTask result and is read by
     * purchaseListener when billing setup finishes; it is null until the first onPacksLoaded.
     */
    private ArrayList packs = new ArrayList<>(), pendingPacks;
    private SmsPackAdapter packAdapter;
    private TextView balanceText, summaryText;
    private SettingsStore settings;
    private SmsPurchaseStore smsStore;
    private ProgressDialog progressDialog;
    private ProgressBar loadingBar;
    private RecyclerView packList;
    private LinearLayout contentLayout, verifyButton;
    private TextView emptyText;
    private FrameLayout loadingContainer;
    private CheckBox autoRenewCheckBox;

    /**
     * Passed to startConnection by queryPurchases. A successful setup fetches product details for
     * pendingPacks and then queries owned purchases; a failed setup or a disconnect switches the
     * list to its empty state.
     */
    private BillingClientStateListener purchaseListener;
    /**
     * Static, so a new onCreate replaces the reference and onDestroy ends the connection of
     * whichever client it currently holds.
     */
    private static BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_subscription);
        // Warms up the Razorpay checkout ahead of openRazorpayCheckout.
        Checkout.preload(this);
        enableHomeUp();

        // Modal spinner shown while order creation, payment verification and demo claims run;
        // showProgress and dismissProgress check isShowing so repeated calls do nothing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.app_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        packList = findViewById(R.id.recycle_view_list);
        autoRenewCheckBox = findViewById(R.id.auto_renew_checkbox);
        balanceText = findViewById(R.id.text_sms_balance);
        summaryText = findViewById(R.id.text_sms_summary);
        loadingBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.info_no_packs);
        loadingContainer = findViewById(R.id.progress_container);
        contentLayout = findViewById(R.id.layout_main_container);
        verifyButton = findViewById(R.id.button_claim_pack);
        LinearLayout viewHistoryButton = findViewById(R.id.button_history);
        // The adapter gets the activity's own packs list, so changes to packs followed by
        // notifyDataSetChanged are what update the screen.
        packAdapter = new SmsPackAdapter(packs);
        packList.setAdapter(packAdapter);
        settings = SettingsStore.getInstance(this);
        smsStore = SmsPurchaseStore.getInstance(this);
        // Lets one-time purchases that complete later, in a pending state, be reported to this
        // activity's listener instead of being refused at build time.
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // The client is built but not connected here; only queryPurchases calls startConnection.
        // setListener(this) routes results of launchBillingFlow to onPurchasesUpdated.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases(pendingParams)
                .setListener(this).build();
        purchaseListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Both calls are asynchronous on the billing client, so product details and
                    // owned-purchase results may come back in either order.
                    fetchProductDetails(pendingPacks);
                    // Query all non-consumed purchases
                    queryOwnedPurchases();
                } else {
                    showEmpty();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                showEmpty();
            }
        };

        // Stores every change of the box as the auto-renew preference. Programmatic setChecked
        // calls, at the end of onCreate and after a successful demo claim, also run this listener
        // when they change the state, so they also store the value and can show the trial toast.
        autoRenewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore store = PreferenceStore.getInstance(SmsSubscriptionActivity.this);
                store.putBoolean(getString(R.string.key_settings_auto_renew), isChecked);
                // 9001: trial subscription
                if(AppUtils.getPlanCode(SmsSubscriptionActivity.this) == 9001 && isChecked) {
                    Toast renewAppMsg = Toast.makeText(SmsSubscriptionActivity.this,getString(R.string.auto_renew_info), Toast.LENGTH_SHORT);
                    renewAppMsg.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
                    renewAppMsg.show();
                }
            }
        });

        viewHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SmsSubscriptionActivity.this, SmsSubscriptionHistory.class);
                // Brings an existing history screen forward rather than stacking a second copy.
                int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                intent.addFlags(flags);
                startActivity(intent);
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifySmsPurchase();
            }
        });
        loadData();
        // Runs after the listener is registered, so if the stored value differs from the box's
        // current state the listener fires and writes the same value back, and with the trial plan
        // and auto-renew on, the toast shows on opening.
        autoRenewCheckBox.setChecked(AppUtils.isAutoRenewEnabled(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchase_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection; the static client stays referenced until the next
        // onCreate replaces it.
        billingClient.endConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still returns the superclass result. Refresh reloads from the network only
        // when online; offline it redraws the balance from local data and shows a network error.
        int currentId = item.getItemId();
        if (currentId == android.R.id.home) {
            finish();
        } else if (currentId == R.id.action_refresh) {
            if(isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.info_refresh), Toast.LENGTH_SHORT).show();
                loadData();
            } else {
                showSubscriptionStatus();
                Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            }
        }else if (currentId == R.id.action_contact) {
            contactSupport();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Toast.makeText(this, getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show();
        } else {
            // Handle any other error codes.
            Toast.makeText(this, getString(R.string.error_purchase_failed, responseCode), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the result of queryOwnedPurchases. Only purchases in the PURCHASED state are
     * consumed; pending ones are left untouched. Recording happens later, in
     * handleConsumedPurchase, and only if the consume succeeds.
     */
    private void restorePurchases(BillingResult billingResult, List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for( Purchase purchase : purchases) {
                if(AppUtils.DEBUG) Log.d(SmsSubscriptionActivity.class.getSimpleName(), "Non-consumed purchase with order Id: "+purchase.getOrderId());
                // Mark the purchase as consumed
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    /**
     * Records first and consumes afterwards, whatever the purchase state. One PurchaseInfo row is
     * written per product id from getProducts, carrying the shared token, the purchase time as a
     * string, the state and the auto-renew flag.
     */
    private void handlePurchase(Purchase purchase) {
        // Save purchase details to local storage
        List<String> skuList = purchase.getProducts();
        for(String orderId  : skuList) {
            PurchaseInfo info = new PurchaseInfo(orderId, purchase.getPurchaseToken(),
                    String.valueOf(purchase.getPurchaseTime()),purchase.getPurchaseState(), purchase.isAutoRenewing(), 3);
            PurchaseDatabase.getInstance(this).addPurchase(info);
        }

        // Mark the purchase as consumed
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Consumption is asynchronous and its result is only logged; the sync and reload below
        // start without waiting for it.
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> onPurchaseConsumed(billingResult, s));

        // sync purchases to backend
        if(isNetworkAvailable()) {
            Intent purchaseIntent = new Intent(this, SyncDataService.class);
            purchaseIntent.setAction("com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES");
            SyncDataService.startSync(this, purchaseIntent);
            // Reloading restarts both tasks so the balance and pack list reflect the new purchase.
            // Offline, the purchase stays only in the local database until a later sync.
            loadData();
        }
    }

    /**
     * Static and log-only, so a failed consume changes nothing on screen.
     */
    private static void onPurchaseConsumed(BillingResult billingResult, String purchaseToken) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(AppUtils.DEBUG) Log.d(SmsSubscriptionActivity.class.getSimpleName(), "Purchased item is successfully consumed");
        }
    }

    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The lambda captures the purchase so the completion handler can record its products.
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> handleConsumedPurchase(purchase, billingResult, s));
    }

    /**
     * Unlike handlePurchase, rows are written only after the consume returns OK, so an owned
     * purchase that fails to consume is not recorded here and is offered again by the next
     * owned-purchase query.
     */
    private void handleConsumedPurchase(Purchase purchase, BillingResult billingResult, String s) {
        if(AppUtils.DEBUG) Log.d(SmsSubscriptionActivity.class.getSimpleName(), "Consumed purchase with order Id: "+purchase.getOrderId());
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<String> skuList = purchase.getProducts();
            for(String orderId  : skuList) {
                PurchaseInfo info = new PurchaseInfo(orderId, purchase.getPurchaseToken(),
                        String.valueOf(purchase.getPurchaseTime()),purchase.getPurchaseState(), purchase.isAutoRenewing(), 3);
                PurchaseDatabase.getInstance(this).addPurchase(info);
            }
            if(isNetworkAvailable()) {
                Intent purchaseIntent = new Intent(this, SyncDataService.class);
                purchaseIntent.setAction("com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES");
                SyncDataService.startSync(this, purchaseIntent);
            }
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData paymentData) {
        if(AppUtils.DEBUG) Log.d(SmsSubscriptionActivity.class.getSimpleName(), "RazorPay Success Msg: "+paymentId);
        if(isNetworkAvailable()) {
            showProgress();
            new RazorPayResponseTask(this, this).execute(paymentData);
        } else {
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPaymentError(int i, String msg, PaymentData paymentData) {
        if(AppUtils.DEBUG) Log.d(SmsSubscriptionActivity.class.getSimpleName(), "RazorPay Failed Msg: "+msg+"(Code: "+i+")");
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOrderResult(int code, OrderResponse orderResponse) {
        dismissProgress();
        if(orderResponse != null) {
            openRazorpayCheckout(orderResponse);
        } else {
            Toast.makeText(this, getString(R.string.msg_sub_verify_failed, code),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onVerifyResult(int code, boolean result, String msg) {
        dismissProgress();
        if(result) {
            Toast.makeText(this, getString(R.string.msg_sub_complete),
                    Toast.LENGTH_LONG).show();
            loadData();
        } else {
            Toast.makeText(this, msg+"(Code: "+code+")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts both tasks at once, with no ordering between their callbacks. showLoading hides the
     * content; the balance callback brings the content panel back, while showPacks or showEmpty
     * hide the loading container, so each half of the screen leaves the loading state on its own.
     */
    private void loadData() {
        showLoading();
        SmsBalanceTask smsCheckTask = new SmsBalanceTask(this, new SmsBalanceTask.SmsBalanceListener() {
            @Override
            public void onBalanceLoaded() {
                showSubscriptionStatus();
                updateVerifyButton();
            }

        });
        smsCheckTask.execute();
        PacksTask packsTask = new PacksTask(this, new PacksTask.PacksListener() {
            @Override
            public void onPacksLoaded(ArrayList result, boolean newPacks) {
                // Stored before queryPurchases so purchaseListener finds these packs when billing
                // setup finishes.
                pendingPacks = result;
                if(newPacks) {
                    // New packs wait for Play product details before they are shown; each such
                    // load calls startConnection again on the same client.
                    queryPurchases();
                } else {
                    // Cleared first so addAll replaces the old list rather than appending to it.
                    // showPacks runs before the list is filled, but notifyDataSetChanged then
                    // redraws it.
                    packs.clear();
                    if(result.size() > 0) {
                        showPacks();
                        packs.addAll(result);
                        packAdapter.notifyDataSetChanged();
                    } else {
                        showEmpty();
                    }
                }
            }
        });
        packsTask.execute();
    }

    /**
     * Round price value up to the next multiple of its size range
     * Eg. 50-499 --> 10 , 500-4999 --> 100 etc
     * @param price input price
     * @return rounded up price
     */
    private double roundPrice(double price) {
        int multiplier;
        if(price < 50) {
            multiplier = 1;
        } else if(price < 500) {
            multiplier = 10;
        } else if(price < 5000) {
            multiplier = 100;
        } else if(price < 50000) {
            multiplier = 1000;
        }else {
            multiplier = 10000;
        }
        // Adding 0.501 before rounding lifts a value to the next step. For 237.4 the multiplier is
        // 10, 23.74 + 0.501 = 24.241 rounds to 24, giving 240. An exact multiple also moves up:
        // 240 gives 24.501, which rounds to 25, giving 250.
        return Math.round(price / multiplier + 0.501) * multiplier;
    }

    /**
     * The paid plan sums totals across active purchases. For example, packs of 500 and 1000 SMS
     * with 200 and 0 used show 1300 remaining, and the summary is built from the total of 1500.
     * Any other plan hides the number and shows the warning icon above the summary.
     */
    private void showSubscriptionStatus() {
        // 9002: paid subscription
        if(AppUtils.getPlanCode(this) == 9002) {
            int balance = 0, used = 0;
            // Unchecked cast: every element of getActivePurchases is assumed to be a BillItem.
            for(BillItem packInfo : (ArrayList<BillItem>) smsStore.getActivePurchases()) {
                balance += packInfo.getSmsCount();
                used += packInfo.getUsedCount();
            }
            balanceText.setText(String.valueOf(balance - used));
            balanceText.setVisibility(View.VISIBLE);
            summaryText.setText(getString(R.string.info_no_companies_with_balance, balance));
            summaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            balanceText.setText("");
            balanceText.setVisibility(View.GONE);
            summaryText.setText(getString(R.string.info_no_companies));
            Drawable warningDrawable = ContextCompat.getDrawable(this, R.drawable.ic_warning_yellow_24dp);
            summaryText.setCompoundDrawablesWithIntrinsicBounds(null, warningDrawable, null, null);
        }
        loadingBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one INAPP product query per pack SKU id and hands the same pack list to the callback,
     * which updates those pack objects in place. UI changes from the callback are posted with
     * runOnUiThread.
     */
    private void fetchProductDetails(ArrayList skuList){
        // Get list of SKU Ids
        ArrayList<String> skuIdList = new ArrayList<>();
        for(SmsPack pack : (ArrayList<SmsPack>) skuList) {
            skuIdList.add(pack.getSkuId());
        }
        // Process the pack SKUs
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String skuId :skuIdList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, prodDetailsList) -> handleProductDetails(skuList, billingResult, prodDetailsList));
    }

    private void handleProductDetails(ArrayList skuList, BillingResult billingResult, List<ProductDetails> prodDetailsList){
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            applyProductDetails(prodDetailsList, skuList);
        } else {
            // showNoPacksOnUi posts once more, so the empty state ends up being applied on the
            // main thread.
            runOnUiThread(() -> showNoPacksOnUi());
        }
    }

    private void showNoPacksOnUi() {
        runOnUiThread(() -> showEmpty());
    }

    /**
     * Copies name, price, currency, title, description and the ProductDetails object into matching
     * packs. The ProductDetails copy is what the buy button later passes to launchBillingFlow.
     */
    private void applyProductDetails(List<ProductDetails> prodDetailsList, ArrayList skuList) {
        for(SmsPack smsPack: (ArrayList<SmsPack>) skuList) {
            for(ProductDetails productDetails:prodDetailsList){
                if(productDetails.getProductId().equals(smsPack.getSkuId())) {
                    smsPack.setTitle(productDetails.getName());
                    // Objects.requireNonNull throws NullPointerException when
                    // productDetails.getOneTimePurchaseOfferDetails() returns null. Each SmsPack in skuList is updated in place for every product
                    // whose id equals its SKU id; packs with no match keep the values PacksTask
                    // gave them.
                    smsPack.setPrice(Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                    smsPack.setCurrencyCode(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    smsPack.setName(productDetails.getTitle());
                    smsPack.setDescription(productDetails.getDescription());
                    smsPack.setProductDetails(productDetails);
                }
            }
        }
        // Cleared before posting, so showPackList's addAll replaces the shown packs instead of
        // adding to them.
        packs.clear();
        runOnUiThread(()-> showPackList(skuList));
    }

    /**
     * An empty result shows the empty message instead of an empty list.
     */
    private void showPackList(ArrayList skuList) {
        if(!skuList.isEmpty()) {
            showPacks();
            packs.addAll(skuList);
            packAdapter.notifyDataSetChanged();
        } else {
            showEmpty();
        }
    }

    /**
     * Only connects; fetching product details and owned purchases follows from purchaseListener
     * once setup finishes.
     */
    private void queryPurchases(){
        billingClient.startConnection(purchaseListener);
    }

    /**
     * Queries in-app products only; results go to restorePurchases.
     */
    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, list) -> restorePurchases(billingResult, list)
        );
    }

    private class SmsPackAdapter extends RecyclerView.Adapter<SmsPackAdapter.PackViewHolder> {

        /**
         * One formatter is shared by every binding: US locale, exactly two decimals, no grouping
         * and half-up rounding. bindItem changes it temporarily, so any change must be restored
         * before the method returns.
         */
        private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        private ArrayList packs;

        SmsPackAdapter(ArrayList packs) {
            this.packs = packs;
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        @NonNull
        @Override
        public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Create a new view, which defines the UI of the list item
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_pack_detail, parent, false);
            return new PackViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull PackViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return packs.size();
        }

        /**
         * The position check skips binding when the list has shrunk below the requested position.
         */
        public void bindItem(PackViewHolder holder, int position) {
            if(position < packs.size()) {
                SmsPack pack = (SmsPack) packs.get(position);
                if(pack != null){
                    String packName = pack.getName();
                    String price = pack.getPrice();
                    JSONObject features = pack.getFeatures();
                    String symbol = null;
                    if(pack.getCurrencyCode() != null) {
                        // The symbol comes from the ISO currency code stored on the pack; with no
                        // code, symbol stays null and prices are shown without a prefix.
                        symbol = Currency.getInstance(pack.getCurrencyCode()).getSymbol();
                    }
                    double discount = pack.getDiscount();
                    holder.titleText.setText(packName);
                    // The symbol is added only for "IN" packs; other packs show their price string
                    // unchanged.
                    if(pack.getCountryCode().equals("IN")
                            && symbol != null) {
                        holder.priceText.setText(symbol.concat(price));
                    } else {
                        holder.priceText.setText(price);
                    }
                    if(discount > 0.0) {
                        // If the price cannot be parsed, basePrice stays 0 and the old price and
                        // savings are computed from zero.
                        double basePrice = 0, rawPrice;
                        try {
                            basePrice = numberFormat.parse(price).doubleValue();
                        } catch (ParseException e) {
                            if(AppUtils.DEBUG) e.printStackTrace();
                        }
                        // The discount is treated as a percentage taken off the original price,
                        // and that price is rebuilt from it. For price "399.00" and discount 20:
                        // 39900 / 80 = 498.75, which roundPrice makes 500. The saving is (500 -
                        // 399) * 100 / 500 = 20.2, and adding 0.501 then rounding gives 21.
                        rawPrice = (basePrice * 100) / (100 - discount);
                        rawPrice = roundPrice(rawPrice);
                        holder.discountText.setText((symbol != null)?symbol.concat(numberFormat.format(rawPrice)):numberFormat.format(rawPrice));
                        double saving = ((rawPrice - basePrice) * 100) / rawPrice;
                        saving = Math.round(saving + 0.501);
                        // The savings figure is shown as a whole number, then two decimals are
                        // restored because the formatter is shared with every later binding.
                        numberFormat.setMinimumFractionDigits(0);
                        numberFormat.setMaximumFractionDigits(0);
                        holder.savingsText.setText(getString(R.string.info_savings, numberFormat.format(saving)));
                        numberFormat.setMinimumFractionDigits(2);
                        numberFormat.setMaximumFractionDigits(2);

                        holder.discountText.setVisibility(View.VISIBLE);
                        holder.savingsText.setVisibility(View.VISIBLE);
                    } else {
                        holder.discountText.setVisibility(View.GONE);
                        holder.savingsText.setVisibility(View.GONE);
                    }

                    // Each JSON key becomes one row. A Boolean shows the yes or no icon, a String
                    // or Integer shows the value text, and any other type sets neither, leaving
                    // the inflated row's default visibilities.
                    if(features != null) {
                        Iterator<String> keys = features.keys();
                        // Holders are recycled, so rows left from a previous pack are removed
                        // before new ones are added.
                        holder.featuresLayout.removeAllViews();
                        while (keys.hasNext()) {
                            String featureName = keys.next();
                            // Inflated with itemView as parent only for layout parameters; it is
                            // attached later through featuresLayout.addView.
                            View packDetail = getLayoutInflater().inflate(R.layout.pack_feature_list_item, (ViewGroup) holder.itemView, false);
                            TextView featureNameText = packDetail.findViewById(R.id.text_feature_name);
                            TextView featureValueText = packDetail.findViewById(R.id.text_feature_value);
                            ImageView yesImage = packDetail.findViewById(R.id.image_feature_yes);
                            ImageView noImage = packDetail.findViewById(R.id.image_feature_no);
                            // If the lookup throws, the value stays FALSE and the row shows the
                            // "no" icon.
                            Object value = Boolean.FALSE;
                            try {
                                value = features.get(featureName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            featureNameText.setText(featureName);
                            String featureValue = null;
                            if(value instanceof Boolean) {
                                if((boolean) value) {
                                    yesImage.setVisibility(View.VISIBLE);
                                    noImage.setVisibility(View.GONE);
                                } else {
                                    yesImage.setVisibility(View.GONE);
                                    noImage.setVisibility(View.VISIBLE);
                                }
                                featureValueText.setVisibility(View.GONE);
                            } else if(value instanceof String){
                                featureValue = (String) value;
                            } else if(value instanceof Integer) {
                                featureValue = String.valueOf(value);
                            }

                            if(featureValue != null) {
                                featureValueText.setText(featureValue);
                                yesImage.setVisibility(View.GONE);
                                noImage.setVisibility(View.GONE);
                                featureValueText.setVisibility(View.VISIBLE);
                            }

                            holder.featuresLayout.addView(packDetail);
                        }
                        // An empty features object falls back to a single row holding the pack
                        // description.
                        if(features.length() == 0) {
                            View packDetail = getLayoutInflater().inflate(R.layout.pack_feature_list_item, (ViewGroup) holder.itemView, false);
                            TextView featureName = packDetail.findViewById(R.id.text_feature_name);
                            TextView featureValue = packDetail.findViewById(R.id.text_feature_value);
                            ImageView yesImage = packDetail.findViewById(R.id.image_feature_yes);
                            ImageView noImage = packDetail.findViewById(R.id.image_feature_no);

                            featureName.setText(pack.getDescription());
                            yesImage.setVisibility(View.GONE);
                            noImage.setVisibility(View.GONE);
                            featureValue.setVisibility(View.GONE);

                            holder.featuresLayout.addView(packDetail);
                        }
                    } else {
                        // A null features object gets the same single description row.
                        holder.featuresLayout.removeAllViews();
                        View packDetail = getLayoutInflater().inflate(R.layout.pack_feature_list_item, (ViewGroup) holder.itemView, false);
                        TextView featureName = packDetail.findViewById(R.id.text_feature_name);
                        TextView featureValue = packDetail.findViewById(R.id.text_feature_value);
                        ImageView yesImage = packDetail.findViewById(R.id.image_feature_yes);
                        ImageView noImage = packDetail.findViewById(R.id.image_feature_no);

                        featureName.setText(pack.getDescription());
                        yesImage.setVisibility(View.GONE);
                        noImage.setVisibility(View.GONE);
                        featureValue.setVisibility(View.GONE);

                        holder.featuresLayout.addView(packDetail);
                    }
                    holder.buyButton.setText(getString(R.string.button_buy));
                    // The listener captures this pack, so after recycling the button buys whatever
                    // pack was bound last. "IN" packs go to a server order and Razorpay; the
                    // others use the ProductDetails set in applyProductDetails.
                    holder.buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(pack.getCountryCode().equals("IN")) {
                                // Show razor pay popup
                                createOrder(pack);
                            } else {
                                // Launch Google Play billing flow
                                launchBillingFlow(pack.getProductDetails());
                            }
                        }
                    });
                }
            }
        }

        /**
         * Holds the item's views so binding avoids repeated findViewById lookups.
         */
        class PackViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleText;
            private final LinearLayout featuresLayout;
            private final Button buyButton;
            private final TextView priceText;
            private final TextView discountText;
            private final TextView savingsText;

            PackViewHolder(View view) {
                super(view);

                titleText = view.findViewById(R.id.text_pack_title);
                featuresLayout = view.findViewById(R.id.pack_features);
                buyButton = view.findViewById(R.id.button_buy_pack);
                priceText = view.findViewById(R.id.text_pack_new_price);
                // discountText shows the rebuilt price before the discount, and savingsText shows
                // the percentage saved.
                discountText = view.findViewById(R.id.text_pack_old_price);
                savingsText = view.findViewById(R.id.text_pack_discount);
            }
        }
    }

    /**
     * An order needs the admin company's unique code; with no company the id stays -1 and an error
     * toast is shown. The request carries the device id, the pack's currency code and its SKU id,
     * and the created order comes back in onOrderResult.
     */
    private void createOrder(SmsPack pack) {
        Company company = CompanyStore.getInstance(this).getAdminCompany();
        long companyId = -1;
        if(company != null) {
            companyId = company.getUniqueCode();
        }
        // -1 means no error; any other value is a string resource shown once at the end.
        @StringRes
        int toastError = -1;
        if(companyId >= 0) {
            String userId = AppUtils.getDeviceId(this);
            String packName = pack.getCurrencyCode();
            String packId = pack.getSkuId();
            OrderRequest orderRequest = new OrderRequest(companyId, userId, null,null, packName, packId);
            if(isNetworkAvailable()) {
                showProgress();
                // Show payment options and complete purchase
                new RazorPayOrderTask(this, this).execute(orderRequest);
            } else {
                toastError = R.string.error_network;
            }
        } else {
            toastError = R.string.error_no_registered_company;
        }
        if(toastError != -1) {
            Toast.makeText(this, getString(toastError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Claims the demo pack with the claim code resource. The response must hold both "result" and
     * "msg"; if "msg" is missing, getString throws before result is acted on, so nothing happens.
     * Success reloads and ticks auto-renew, which also stores it; a failure shows a non-empty
     * message. A null response shows nothing.
     */
    private void verifySmsPurchase() {
        if(isNetworkAvailable()) {
            showProgress();
            DemoPackageClaimTask claimTask = new DemoPackageClaimTask(this,  new DemoPackageClaimTask.DemoClaimCallback() {
                @Override
                public void onDemoClaimResult(JSONObject response) {
                    dismissProgress();
                    String message = null;
                    boolean result;
                    if(response != null) {
                        try {
                            result = response.getBoolean("result");
                            message = response.getString("msg");
                            if(result) {
                                loadData();
                                autoRenewCheckBox.setChecked(true);
                            } else if(message != null && !message.isEmpty()) {
                                Toast.makeText(SmsSubscriptionActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            if(AppUtils.DEBUG) e.printStackTrace();
                        }
                    }
                }
            });
            claimTask.execute(getString(R.string.demo_pack_claim_code));
        } else {
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The customer id message is URL-encoded and appended to the support URL, then opened with
     * ACTION_VIEW by whatever app handles it.
     */
    private void contactSupport() {
        String url = getString(R.string.url_support);
        String message = "Hello, My customer id is: "+AppUtils.getCustomerId(this);
        Uri uri = Uri.parse(url+Uri.encode(message));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Set visibility of verify sms purchase button based on:
     * 1. User is logged in
     * 2. There is no transaction performed with the claim code
     */
    private void updateVerifyButton() {
        // The claim code doubles as the demo pack's product id in the local purchase store. This
        // runs after each balance load, so the store reflects the latest data.
        boolean isLoggedIn = AppUtils.isLoggedIn(this);
        String claimCode = getString(R.string.demo_pack_claim_code);
        if(smsStore.findByProductId(claimCode) == null && isLoggedIn) {
            verifyButton.setVisibility(View.VISIBLE);
        } else {
            verifyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Show the up button in the action bar
     */
    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Treats a missing ConnectivityManager or no active network as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Loading hides both the balance panel and the pack list; each is restored by its own task
     * callback.
     */
    private void showLoading() {
        contentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.VISIBLE);
        packList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    private void showPacks() {
        loadingContainer.setVisibility(View.GONE);
        packList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmpty() {
        loadingContainer.setVisibility(View.GONE);
        packList.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Checking isShowing prevents a second show while a request is already running.
     */
    private void showProgress() {
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Safe to call from every callback, even when no spinner is showing.
     */
    private void dismissProgress() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Buys a single product per flow; the outcome arrives in onPurchasesUpdated.
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );


        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
    }


    /**
     * Pass user and order information in payment gateway to launch checkout page
     * @param orderResponse contains all the user information
     */
    private void openRazorpayCheckout(OrderResponse orderResponse) {
        // The amount, key id, currency, contact details and order id all come from the server's
        // order response.
        double amount = orderResponse.getAmount();
        String key = orderResponse.getKeyId();
        String currency = orderResponse.getCurrency();
        String userEmail = orderResponse.getEmail();
        String companyName = orderResponse.getCompanyName();
        String orderId = orderResponse.getOrderId();
        String packId = orderResponse.getPackId();
        String userMobile = orderResponse.getMobile();
        // Get pack name from id or set default if failed
        String packName = "SMS Pack";
        // The description is the name of the displayed pack whose SKU id equals the response's
        // pack id; if there is no match or the ids are null, "SMS Pack" is used.
        for(Object object : packs) {
            SmsPack pack = (SmsPack) object;
            if(packId != null && pack.getSkuId() != null
                    && packId.equals(pack.getSkuId())) {
                packName = pack.getName();
                break;
            }
        }

        Checkout checkout = new Checkout();

        // The key id from the server response identifies the merchant account to the checkout.
        checkout.setKeyID(key);
        checkout.setImage(R.drawable.ic_launcher);

        // Options use flat dotted keys such as "prefill.email". The amount is sent as the string
        // form of a double, e.g. 49900.0 becomes "49900.0". Any exception while building or
        // opening is caught and logged only in debug builds, so the user sees nothing.
        try{
            JSONObject options = new JSONObject();
            options.put("name", companyName);
            options.put("description", packName);
            options.put("image", "https://www.vendor.example/assets/imgs/logo.png");
            options.put("order_id", orderId);
            options.put("theme.color", "#20b2aa");
            options.put("currency", currency);

            options.put("amount", String.valueOf(amount));
            options.put("prefill.email", userEmail);
            options.put("prefill.contact", userMobile);

            // The result comes back through onPaymentSuccess or onPaymentError on this activity.
            checkout.open(SmsSubscriptionActivity.this, options);
        }catch(Exception e){
            if(AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
