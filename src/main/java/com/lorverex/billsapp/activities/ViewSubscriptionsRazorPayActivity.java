/*
 * Shows the subscription plans loaded from the server and takes a Razorpay payment for the plan
 * the user picks. The flow is driven by callbacks. A background fetch feeds onSubscriptionsLoaded,
 * which fills the shared subscriptions list and attaches a two-page pager whose fragments filter
 * that list by plan type. A buy tap creates an order, whose result opens Razorpay Checkout, and a
 * successful payment is sent for verification before a background subscription sync runs. The
 * shared progress dialog is shown before each network step and dismissed in the matching callback,
 * and the status line is refreshed whenever the stored subscription code changes.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.remote.FetchSubscriptionsTask;
import app.remote.RazorPayOrderTask;
import app.remote.RazorPayResponseTask;
import app.remote.SubscriptionSyncTask;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import app.invoice.Company;
import app.invoice.OrderRequest;
import app.invoice.OrderResponse;
import app.invoice.SubscriptionItem;

import app.storage.SettingsStore;

import app.account.CompanyStore;

import analytics.Analytics;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every asynchronous step: the preference store, the plan fetch, order
 * creation, the Checkout result and payment verification. Each of these callbacks is expected to
 * arrive on the main thread, because each one touches views.
 */
public class ViewSubscriptionsRazorPayActivity extends BaseActivity implements
        SettingsStore.PreferenceChangeListener,
        FetchSubscriptionsTask.SubscriptionsCallback,
        RazorPayOrderTask.RazorPayOrderListener,
        PaymentResultWithDataListener,
        RazorPayResponseTask.RazorPayResponseListener {

    /**
     * Set in onCreate. It is read for the stored expiry time and subscription id, and it holds
     * this activity as a listener until onDestroy.
     */
    private SettingsStore settingsStore;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Attached to viewPager only after a non-empty plan list has loaded, so its pages always read
     * a filled subscriptions list.
     */
    private PlansPagerAdapter pagerAdapter;
    private TextView statusText;

    /**
     * The one list of loaded plans. It is replaced as a whole in onSubscriptionsLoaded, handed to
     * both pager pages, and searched by product id when building the Checkout description and the
     * inactive-status message.
     */
    private ArrayList<SubscriptionItem> subscriptions = new ArrayList<>();
    /**
     * Created in onCreate, so showProgress and dismissProgress must not run before it exists.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected. Every network step is guarded by this check.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The spinner stays up until onSubscriptionsLoaded dismisses it, whether or not the load
     * succeeded.
     */
    private void fetchSubscriptions() {
        showProgress();
        FetchSubscriptionsTask task = new FetchSubscriptionsTask(this);
        task.execute();
    }

    /**
     * Checking isShowing makes repeated dismissals harmless. Several callbacks dismiss the dialog
     * without knowing whether it is up.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the Checkout options from the server's order response and opens the payment sheet.
     * The outcome arrives later in onPaymentSuccess or onPaymentError.
     */
    private void startPayment(OrderResponse resp) {
        final double amount = resp.getAmount();
        final String apiKey = resp.getKeyId();
        final String currency = resp.getCurrency();
        final String email = resp.getEmail();
        final String name = resp.getCompanyName();
        final String merchantTxnId = resp.getOrderId();
        final String contact = resp.getMobile();
        final String prod_id = resp.getPackId();

        // Falls back to this generic text when the pack id is null or matches no loaded plan. For
        // example, a pack id sent before the plan list finished loading gets this text.
        String productDesc = "Subscription Pack";
        for (SubscriptionItem item : subscriptions) {
            if (prod_id != null && item.getProductId() != null && prod_id.equals(item.getProductId())) {
                productDesc = item.getName();
                break;
            }
        }

        // The key id comes from the order response, not from the app, so the order and the key
        // always come from the same server reply.
        Checkout co = new Checkout();
        co.setKeyID(apiKey);
        co.setImage(R.drawable.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", name);
            options.put("description", productDesc);
            options.put("image", "https://www.invoiceapp.example/assets/imgs/logo.png");
            options.put("order_id", merchantTxnId);
            options.put("theme.color", "#20b2aa");
            options.put("currency", currency);
            // The amount goes in as the string form of a double, e.g. 49900.0 becomes "49900.0".
            // It is passed exactly as the server returned it.
            options.put("amount", String.valueOf(amount));
            options.put("prefill.email", email);
            options.put("prefill.contact", contact);
            co.open(this, options);
        } catch (Exception e) {
            // Any failure while building options or opening Checkout is swallowed here. Only debug
            // builds print it, and the user sees no message.
            if (AppUtils.DEBUG)
                e.printStackTrace();
        }

    }

    /**
     * Chooses the status line from a numeric status code. Several codes share one message, and
     * each message is filled from the stored expiry date or the plan name.
     */
    private void updateStatusText() {

        int status = AppUtils.getSubscriptionStatus(this);
        // With no stored expiry the default of -1 is still formatted as a date. Only the active
        // and inactive messages put that date on screen.
        long expireTs = settingsStore.getLong(getString(R.string.pref_subscription_expiration_ts), -1);
        Calendar expireCal = Calendar.getInstance();
        expireCal.setTimeInMillis(expireTs);
        String formattedExpTs = AppUtils.formatDate(expireCal.getTime(), "dd-MMM-yyyy");
        String subs_id = settingsStore.getString(getString(R.string.pref_subscription_identifier), null);

        // Only the codes listed below change the text. Any other code hides the status line, and
        // nothing in this class makes it visible again.
        switch (status) {
            case 2001:
            case 2002:
            case 2008:
                statusText.setText(getString(R.string.subscription_msg_active, formattedExpTs));
                break;

            case 2003:
                statusText.setText(getString(R.string.subscription_msg_canceled));
                break;

            case 2005:
            case 2007:
                statusText.setText(getString(R.string.subscription_msg_trial_expired));
                break;

            case 2006:
                statusText.setText(getString(R.string.subscription_msg_payment_failed_more));
                break;

            case 2009:
                statusText.setText(getString(R.string.subscription_msg_revoked));
                break;

            case 2010:
                statusText.setText(getString(R.string.subscription_msg_free_limits_active));
                break;

            // The plan name is looked up in the loaded list by the stored subscription id. If the
            // id is null or matches no plan, the earlier text stays unchanged.
            case 2004:
            case 2011:
                if (subs_id != null) {
                    for (SubscriptionItem item : subscriptions) {
                        if (item.getProductId() != null && item.getProductId().equals(subs_id)) {
                            statusText.setText(getString(R.string.subscription_msg_inactive, item.getName(), formattedExpTs));
                            break;
                        }
                    }
                }
                break;

            default:
                statusText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The isShowing check keeps a second call from calling show() again while the dialog is
     * already up. This happens when a buy tap starts an order task during a refresh.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * A null array means the load failed. An empty array leaves the previous plans in place only
     * if there were none to clear, since the list is still cleared and refilled.
     */
    @Override
    public void onSubscriptionsLoaded(JSONArray subs) {

        if (subs != null) {

            ArrayList<SubscriptionItem> items = new ArrayList<>();

            // A malformed entry raises JSONException and is skipped, so only that entry is dropped
            // and the rest of the list still loads.
            for (int i = 0; i < subs.length(); i++) {
                JSONObject obj;
                try {
                    obj = subs.getJSONObject(i);
                    String type = obj.isNull("type") ? null : obj.getString("type");
                    String plan_id = obj.isNull("productId") ? null : obj.getString("productId");
                    String desc = obj.isNull("description") ? null : obj.getString("description");
                    String price = obj.isNull("price") ? null : obj.getString("price");
                    String currency = obj.isNull("price_currency_code") ? null : obj.getString("price_currency_code");
                    String title = obj.isNull("title") ? null : obj.getString("title");
                    String subscriptionPeriod = obj.isNull("subscriptionPeriod") ? null : obj.getString("subscriptionPeriod");
                    // Missing or null fields fall back: strings to null, the multi-company flag to
                    // false and the discount to 0.
                    boolean multiCompanyLogin = !obj.isNull("ismulticompany") && obj.getBoolean("ismulticompany");
                    double discount = obj.isNull("discount") ? 0 : obj.getDouble("discount");

                    // The feature map is kept as JSON text. PlanAdapter later reads it back as an
                    // object whose keys become feature rows.
                    JSONObject featuresObj = obj.isNull("DetailedDescription") ? null : obj.getJSONObject("DetailedDescription");
                    String featuresJson = featuresObj != null ? featuresObj.toString() : null;

                    items.add(new SubscriptionItem(type, title, plan_id, desc,
                            price, currency, subscriptionPeriod, multiCompanyLogin, discount, featuresJson));

                } catch (JSONException e) {
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
            // The list is refilled in place rather than reassigned, so any reference already
            // holding this list sees the new plans.
            subscriptions.clear();
            subscriptions.addAll(items);

            // The status text needs the plan list for the inactive case, so it is refreshed only
            // after the list is filled.
            if (subscriptions.size() > 0) {
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setVisibility(View.VISIBLE);

                updateStatusText();
            }
            dismissProgress();
        } else {
            // On failure the status line is overwritten with the error, replacing any status shown
            // before.
            dismissProgress();
            Toast.makeText(this, getString(R.string.msg_error_loading_subscriptions), Toast.LENGTH_SHORT).show();
            statusText.setText(getString(R.string.msg_error_loading_subscriptions));
        }

    }

    @Override
    public void onOrderResult(int status, OrderResponse orderResp) {

        // Dismissed before branching, because the progress shown in startOrderCreation must close
        // in both cases.
        dismissProgress();

        // A null response means no order was created. The status code is put into the error
        // message so the user can see which failure occurred.
        if (orderResp != null) {
            startPayment(orderResp);
        } else {
            Toast.makeText(this, getString(R.string.error_creating_order, status), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the subscription status is registered in onCreate. The key check still guards against any
     * other key.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null && key.equals(getString(R.string.pref_subscription_code))) {
            updateStatusText();
        }
    }

    /**
     * Verification success starts a background subscription sync; the status listener shows the
     * status it brings.
     */
    @Override
    public void onVerifyResult(int status, boolean success, String message) {
        dismissProgress();
        if (success) {
            Toast.makeText(this, getString(R.string.payment_response_handled_msg), Toast.LENGTH_LONG).show();

            // Perform subscription sync after verification
            AsyncTask.execute(() -> new SubscriptionSyncTask(this).sync(false));
        } else {
            // The server's message and status code are shown together, e.g. "Signature
            // mismatch(Code: 400)". There is no space before the parenthesis.
            Toast.makeText(this, message + "(Code: " + status + ")", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_subscriptions_razorpay);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The dialog must exist before fetchSubscriptions runs at the end of this method, because
        // showProgress uses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.common_wait_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        statusText = findViewById(R.id.text_subscription_status);

        // Built here but not attached yet. onSubscriptionsLoaded sets it on the pager once plans
        // exist.
        pagerAdapter = new PlansPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);

        tabLayout = findViewById(R.id.tabs);
        // Linked before any adapter is set, so the tabs fill in as soon as onSubscriptionsLoaded
        // attaches the adapter.
        tabLayout.setupWithViewPager(viewPager);


        settingsStore = SettingsStore.getInstance(this);
        // The Handler is created on the main thread here, so preference callbacks, and the view
        // updates in updateStatusText, run on that thread.
        settingsStore.addListener(this, getString(R.string.pref_subscription_code), new Handler());

        // Starts the plan load last, once every view and the listener it depends on are ready.
        fetchSubscriptions();

        Analytics.getInstance(this).logEvent("opened_subscription", null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_subscriptions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onCreate, so the store does not keep calling a destroyed
        // activity.
        settingsStore.removeListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation finishes the activity but still falls through to the super call below.
        if (id == android.R.id.home) {
            finish();
        }

        // Refresh reloads the plan list and also starts a background subscription sync. When
        // offline, neither runs and only a hint is shown.
        if (id == R.id.action_refresh) {
            // Sync subscriptions
            if (isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.msg_synchronizing_subscription), Toast.LENGTH_SHORT).show();

                fetchSubscriptions();

                // Perform subscription sync
                AsyncTask.execute(() -> new SubscriptionSyncTask(this).sync(false));

            } else {
                Toast.makeText(this, getString(R.string.common_network_unavailable_hint), Toast.LENGTH_SHORT).show();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the Checkout error text to the user as-is. The error code is only logged in debug
     * builds.
     */
    @Override
    public void onPaymentError(int eCode, String response, PaymentData paymentData) {

        if (AppUtils.DEBUG)
            Log.d("ViewSubscriptions", "RazorPay Failed Msg: " + response + "(Code: " + eCode + ")");

        Toast.makeText(this, response, Toast.LENGTH_LONG).show();

    }

    /**
     * The payment data still has to be verified by the server, and onVerifyResult receives the
     * outcome. When offline, no verification request is sent and only a hint is shown.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        if (AppUtils.DEBUG)
            Log.d("ViewSubscriptions", "RazorPay Success Msg: " + s);

        if (isNetworkAvailable()) {
            showProgress();
            new RazorPayResponseTask(this, this).execute(paymentData);
        } else {
            Toast.makeText(this, getString(R.string.common_network_unavailable_hint), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One pager page that lists only the plans whose subscription type equals planType. Each page
     * gets the whole plan list through its arguments and filters it itself.
     */
    public static class PlansFragment extends Fragment {

        private TextView emptyText;
        private RecyclerView recyclerView;
        /**
         * Replaced by the list from the arguments in onCreateView. The empty default only lasts if
         * no arguments were set.
         */
        private ArrayList<SubscriptionItem> plans = new ArrayList<>();
        /**
         * Stays -1 when there are no arguments, which matches no plan type, so the page then shows
         * no plans.
         */
        private int planType = -1;
        /**
         * The host activity is used for the network check, the progress dialog and as the order
         * listener.
         */
        private ViewSubscriptionsRazorPayActivity activity;

        /**
         * Binds each plan card: its price, an optional original price and savings note, a row for
         * each feature and a buy button that starts order creation.
         */
        private class PlanAdapter extends RecyclerView.Adapter {

            private ArrayList<SubscriptionItem> plans = new ArrayList<>();
            /**
             * One formatter shared by every bind, always in US format with no grouping. bindPlan
             * switches it to whole numbers for the savings note, then back to two decimals.
             */
            private NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);

            /**
             * Copies the given plans, so later changes to the caller's list do not reach the
             * adapter.
             */
            PlanAdapter(ArrayList<SubscriptionItem> plans) {
                this.plans.addAll(plans);
                priceFormat.setMaximumFractionDigits(2);
                priceFormat.setMinimumFractionDigits(2);
                priceFormat.setGroupingUsed(false);
                priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            }

            @Override
            public PlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_subscriptions_plan_list, viewGroup, false);
                return new PlanViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return plans.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                final PlanViewHolder holder = (PlanViewHolder) viewHolder;
                bindPlan(holder, i);
            }

            public void bindPlan(PlanViewHolder holder, int position) {
                if (position < plans.size()) {
                    SubscriptionItem plan = plans.get(position);
                    if (plan != null) {
                        String title = plan.getName();
                        String itemPrice = plan.getPrice();
                        JSONObject obj = plan.getDetailedDescription();
                        // Currency.getInstance needs a valid ISO 4217 code. A null or unknown code
                        // from the server throws here and the card is not bound.
                        String symbol = Currency.getInstance(plan.getCurrencyCode()).getSymbol();
                        double discount = plan.getDiscount();

                        holder.titleText.setText(title);
                        holder.priceText.setText(itemPrice);

                        // The server's price is the discounted price. The pre-discount price is
                        // worked back from it and rounded to a nice amount.
                        if (discount > 0) {
                            double price;
                            double savings;
                            try {
                                // The price must be a plain number in US format such as "199.00".
                                // Text that does not parse as a number, such as text starting with
                                // a currency symbol, leaves price at 0.
                                price = priceFormat.parse(itemPrice).doubleValue();
                            } catch (ParseException e) {
                                price = 0;
                                e.printStackTrace();
                            }
                            // Example: a price of 199 with a discount of 25 gives 19900 / 75 =
                            // 265.33. Rounding gives 270, shown as the symbol followed by
                            // "270.00".
                            double originalPrice = (price * 100.0) / (100.0 - discount);
                            originalPrice = roundToNiceAmount(originalPrice);
                            String origianlPricecString;
                            if (symbol != null) {
                                origianlPricecString = symbol.concat(priceFormat.format(originalPrice));
                            } else {
                                origianlPricecString = priceFormat.format(originalPrice);
                            }
                            holder.originalPriceText.setText(origianlPricecString);

                            // Continuing the example: (270 - 199) * 100 / 270 = 26.30, plus 0.501
                            // gives 26.80, which rounds to a savings of 27.
                            savings = (Math.round(((originalPrice - price) * 100.0) / originalPrice + 0.501));

                            // Set to whole numbers so the savings percent prints as "27" and not
                            // "27.00".
                            priceFormat.setMinimumFractionDigits(0);
                            priceFormat.setMaximumFractionDigits(0);
                            String savingsMsg = getString(R.string.savings_message, priceFormat.format(savings));
                            holder.savingsText.setText(savingsMsg);

                            // Restored to two decimals because later binds reuse the same
                            // formatter for prices.
                            priceFormat.setMinimumFractionDigits(2);
                            priceFormat.setMaximumFractionDigits(2);

                            holder.originalPriceText.setVisibility(View.VISIBLE);
                            holder.savingsText.setVisibility(View.VISIBLE);
                        } else {
                            holder.originalPriceText.setVisibility(View.GONE);
                            holder.savingsText.setVisibility(View.GONE);
                        }

                        // Each key becomes one feature row. A boolean shows a tick or a cross,
                        // while a string or integer is shown as text. Any other type, such as a
                        // double, keeps the row layout's default visibilities. Holders are reused,
                        // so the rows of the plan bound before are removed first.
                        holder.featuresContainer.removeAllViews();
                        if (obj != null) {
                            for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
                                String key = iter.next();

                                // Root view for this feature item
                                View row = getLayoutInflater().inflate(R.layout.item_subscription_feature_list, (ViewGroup) holder.itemView, false);

                                TextView titleText = row.findViewById(R.id.text_name);
                                TextView countText = row.findViewById(R.id.text_count);
                                ImageView positive = row.findViewById(R.id.image_positive);
                                ImageView negative = row.findViewById(R.id.image_negative);
                                // Starts as false, so if reading the key fails the row shows a
                                // cross, as for a false feature.
                                Object value = false;
                                try {
                                    value = obj.get(key); // Get the value based on the key
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Set the feature title
                                titleText.setText(key);

                                // Check if the value is a Boolean
                                if (value instanceof Boolean) {
                                    boolean check = (Boolean) value;
                                    if (check) {
                                        // Show the positive check mark for true values
                                        positive.setVisibility(View.VISIBLE);
                                        negative.setVisibility(View.GONE);
                                    } else {
                                        // Show the negative check mark for false values
                                        positive.setVisibility(View.GONE);
                                        negative.setVisibility(View.VISIBLE);
                                    }
                                    // Hide the count TextView for Boolean values
                                    countText.setVisibility(View.GONE);
                                }
                                // Check if the value is a String
                                else if (value instanceof String) {
                                    String val = (String) value;
                                    // Show the string value in the countText TextView
                                    countText.setText(val);
                                    // Hide both check icons
                                    positive.setVisibility(View.GONE);
                                    negative.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                }
                                // Check if the value is an Integer
                                else if (value instanceof Integer) {
                                    int val = (Integer) value;
                                    // Show the integer value in the countText TextView
                                    countText.setText(String.valueOf(val));
                                    // Hide both check icons
                                    positive.setVisibility(View.GONE);
                                    negative.setVisibility(View.GONE);
                                    countText.setVisibility(View.VISIBLE);
                                }

                                // Add the inflated row view to the features container
                                holder.featuresContainer.addView(row);
                            }
                        }

                        holder.buyButton.setText(getString(R.string.subscription_btn_buy));
                        // The listener captures the plan bound in this pass. A reused holder gets
                        // a new listener, so a tap always orders the plan now shown.
                        holder.buyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startOrderCreation(plan);
                            }
                        });
                    }
                }
            }

            /**
             * Holds the card's views, found once when the card is created so each bind can update
             * them without another lookup.
             */
            class PlanViewHolder extends RecyclerView.ViewHolder {

                private final TextView titleText;
                private final LinearLayout featuresContainer;
                private final Button buyButton;
                private final TextView priceText;
                private final TextView savingsText;
                private final TextView originalPriceText;

                PlanViewHolder(View view) {
                    super(view);
                    titleText = view.findViewById(R.id.text_title);
                    featuresContainer = view.findViewById(R.id.container_features);
                    buyButton = view.findViewById(R.id.button_buy);
                    priceText = view.findViewById(R.id.text_price);
                    originalPriceText = view.findViewById(R.id.text_original_price);
                    savingsText = view.findViewById(R.id.text_savings);
                }
            }
        }

        /**
         * Rounds up to a multiple that grows with the size of the amount. Example: 265.33 uses a
         * multiple of 10, and 26.53 + 0.501 = 27.03 rounds to 27, giving 270. An amount of 1234
         * uses 100, and 12.34 + 0.501 rounds to 13, giving 1300.
         */
        private double roundToNiceAmount(double amount) {
            int multiple;
            if (amount < 50) {
                multiple = 1;
            } else if (amount < 500) {
                multiple = 10;
            } else if (amount < 5000) {
                multiple = 100;
            } else if (amount < 50000) {
                multiple = 1000;
            } else {
                multiple = 10000;
            }
            return Math.round((amount / multiple +.501)) * multiple;
        }


        /**
         * Builds an order request for the admin company's plan and hands it to the activity's
         * order flow. The result comes back in the activity's onOrderResult.
         */
        private void startOrderCreation(SubscriptionItem item) {

            // Get current company Id
            Company company = CompanyStore.getInstance(requireContext()).getAdminCompany();
            // A missing admin company becomes -1, so the negative check below also covers the case
            // where there is no company.
            long companyId = company != null ? company.getUniqueCode() : -1;

            if (companyId < 0) {
                Toast.makeText(requireContext(), getString(R.string.msg_invalid_company), Toast.LENGTH_LONG).show();
            } else {
                String deviceId = AppUtils.getDeviceId(getContext());
                String currency = item.getCurrencyCode();
                String productId = item.getProductId();

                // Only the company, device, currency and product id are sent. The two other fields
                // are passed as null.
                OrderRequest orderRequest = new OrderRequest(companyId, deviceId, null, null, currency, productId);
                // Shows the activity's shared progress dialog. onOrderResult dismisses it whether
                // or not the order was created.
                if (activity.isNetworkAvailable()) {
                    activity.showProgress();
                    RazorPayOrderTask task = new RazorPayOrderTask(getContext(), activity);
                    task.execute(orderRequest);
                } else {
                    Toast.makeText(getContext(), getString(R.string.common_network_unavailable_hint), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.fragment_subscription_plans_list, container, false);

            Bundle args = getArguments();
            if (args != null) {
                // The "list" and "type" keys are the ones PlansPagerAdapter.getItem writes. Type 1
                // is the monthly page and type 2 the annual page.
                plans = args.getParcelableArrayList("list");
                planType = args.getInt("type");
            }

            final TextView scrollHint = rootView.findViewById(R.id.text_more_hint);
            recyclerView = rootView.findViewById(R.id.list_plans);
            emptyText = rootView.findViewById(R.id.text_empty_view);
            // Any other type leaves the empty-view text from the layout unchanged.
            if (planType == 1)
                emptyText.setText(getString(R.string.subscription_no_monthly_msg));
            else if (planType == 2)
                emptyText.setText(getString(R.string.subscription_no_annual_msg));

            final NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(this.getContext());
            recyclerView.setLayoutManager(layoutManager);

            // Filtered from the shared list once, when the view is created. The adapter and the
            // scroll listener both use this same list.
            final ArrayList<SubscriptionItem> filtered = new ArrayList<>();
            for (SubscriptionItem item : plans) {
                if (planType == item.getSubscriptionType()) {
                    filtered.add(item);
                }
            }

            // Only the list's own visibility changes here. Whether the empty text shows depends on
            // the layout.
            if (filtered.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }

            PlanAdapter adapter = new PlanAdapter(filtered);
            recyclerView.setAdapter(adapter);

            // The hint to scroll for more is hidden once the last filtered plan is visible and
            // shown again otherwise. Scrolling in either direction runs the same check.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Horizontal scrolls with dy of 0 leave the hint unchanged.
                    if (dy > 0) {
                        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                        if (filtered.size() - 1 == lastVisiblePos) { // No more to scroll down
                            scrollHint.setVisibility(View.GONE);
                        } else {
                            scrollHint.setVisibility(View.VISIBLE);
                        }
                    } else if (dy < 0) {
                        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                        if (filtered.size() - 1 == lastVisiblePos) { // No more to scroll down
                            scrollHint.setVisibility(View.GONE);
                        } else {
                            scrollHint.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Sets the hint's first state, before any scroll event, from the layout manager's own
            // isScrollable check.
            if (layoutManager.isScrollable()) {
                scrollHint.setVisibility(View.VISIBLE);
            } else {
                scrollHint.setVisibility(View.GONE);
            }

            return rootView;
        }

        /**
         * Keeps a direct reference to the activity that created it. Everything the fragment does
         * with an order goes through this reference.
         */
        public PlansFragment(ViewSubscriptionsRazorPayActivity activity) {
            this.activity = activity;
        }

    }

    /**
     * Supplies exactly two pages, monthly and annual, built from the activity's current
     * subscriptions list.
     */
    public class PlansPagerAdapter extends FragmentPagerAdapter {

        PlansPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment for each requested position. Both pages get the full list and
         * differ only in the type value used for filtering.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new PlansFragment(ViewSubscriptionsRazorPayActivity.this);
            Bundle args = new Bundle();
            // A position other than 0 or 1 would give a fragment with empty arguments. getCount
            // returns 2, so the pager only asks for positions 0 and 1.
            switch (i) {
                case 0:
                    args.putInt("type", 1);
                    args.putParcelableArrayList("list", subscriptions);
                    break;
                case 1:
                    args.putInt("type", 2);
                    args.putParcelableArrayList("list", subscriptions);
                    break;
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same order as getItem: page 0 is monthly (type 1) and page 1
            // is annual (type 2).
            switch (position) {
                case 0:
                    return "Monthly";
                case 1:
                    return "Annual";
            }
            return null;
        }
    }

}
