/*
 * Shows one customer order, loaded by the token passed in the order_token extra, and lets the
 * merchant move it through its steps, cancel it, create or open its bill, call the customer and
 * print a receipt. onCreate wires the views and click handlers and then calls refreshOrderView.
 * That method fills the date, number and amount, repaints the five-step tracker through
 * updateStatusSteps and reloads the receipt WebView with a JSON payload from buildReceiptJson.
 * Status changes and cancellation go through confirmation dialogs that check connectivity, show
 * the shared progressDialog and run SetOrderStatusTask or OrderDeleter. The activity registers
 * with OrderStore in onCreate and unregisters in onDestroy, and onEvent re-reads the order and
 * redraws when the store reports a change to this order's token.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.remote.OrderDeleter;
import app.remote.SetOrderStatusTask;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import app.invoice.Order;
import app.invoice.Profile;

import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.EventRepository;
import app.storage.OrderStore;
import app.storage.ProfileStore;
import app.storage.SettingsStore;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.util.AppUtils;
import app.util.BillUrlEncoder;

import subscription.SubscriptionLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives OrderStore notifications through onEvent; the listener added in onCreate is removed
 * again in onDestroy.
 */
public class OrderDetailActivity extends BaseActivity
        implements OrderStore.NotificationListener {

    /**
     * Replaced in onEvent. showStatusUpdateDialog, showCancelDialog, openGenerateBill, openBill
     * and buildReceiptJson read it without a null check, so they expect an order to be loaded.
     */
    private Order order;
    /**
     * Spinner shared by the network dialogs and the receipt load; it is not cancelable, so it
     * stays up until a task callback or the receipt page's onPageFinished dismisses it.
     */
    private ProgressDialog progressDialog;
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.getDefault());
    /**
     * Null until onCreateOptionsMenu runs; updateMenuTitle skips its work while it is null.
     */
    private MenuItem billMenuItem;
    private TextView dateView;
    private TextView orderNumberView;
    private TextView totalView;
    private FloatingActionButton placedButton;
    private FloatingActionButton acceptButton;
    private FloatingActionButton prepareButton;
    private FloatingActionButton shipButton;
    private FloatingActionButton deliverButton;
    private TextView placedDateView;
    private TextView acceptedDateView;
    private TextView readyDateView;
    private TextView shippedDateView;
    private TextView deliveredDateView;
    private TextView statusView;
    private TextView preparedLabelView;
    private TextView shippedLabelView;
    private TextView deliveredLabelView;
    private TextView cancelledLabelView;
    private WebView receiptWebView;
    /**
     * Set in onCreate from the logo id stored in settings; when it is null, buildReceiptJson
     * leaves the logo key out entirely.
     */
    private CustomerChangeEvent logoProvider;
    /**
     * Set from the profile id stored in settings and null when no id is saved; a null profile is
     * sent to the receipt page as JSONObject.NULL under merchantprofile.
     */
    private Profile merchantProfile;
    private OrderStore orderRepository;
    /**
     * Decided once in onCreate by isPrintAllowed; when false, the print action opens the subscribe
     * dialog instead of printing.
     */
    private boolean printSupported = true;
    /**
     * Recomputed in every onResume, so coming back from the subscription screen changes the SMS
     * default in the next status dialog.
     */
    private boolean smsSubscribed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // Fixed at two decimals with HALF_UP rounding, so 7.5 shows as 7.50 and 3.456 as 3.46;
        // grouping and decimal separators follow the device's default locale.
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        orderRepository = OrderStore.getInstance(this);
        // The store keeps this activity as a listener together with a Handler created here on the
        // main thread; onDestroy removes the same listener.
        orderRepository.addListener(OrderDetailActivity.this, new Handler());

        SettingsStore settingsStore = SettingsStore.getInstance(this);
        String orderId = null;
        Bundle extras = getIntent().getExtras();
        // Both ids are optional settings; when one is missing, the matching field stays null and
        // the receipt is built without that part.
        String profileId = settingsStore.getString(getString(R.string.setting_form_my_profile), null);
        String logoId = settingsStore.getString(getString(R.string.setting_form_my_logo), null);

        if (profileId != null) {
            merchantProfile = ProfileStore.getInstance(this).getProfile(profileId);
        }
        if (logoId != null) {
            logoProvider = EventRepository.getInstance(this).getEvent(logoId);
        }

        dateView = findViewById(R.id.date_view);
        orderNumberView = findViewById(R.id.order_number_view);
        totalView = findViewById(R.id.total_view);
        placedButton = findViewById(R.id.placed_button);
        acceptButton = findViewById(R.id.accept_button);
        prepareButton = findViewById(R.id.prepare_button);
        shipButton = findViewById(R.id.ship_button);
        deliverButton = findViewById(R.id.deliver_button);
        placedDateView = findViewById(R.id.placed_date_view);
        acceptedDateView = findViewById(R.id.accepted_date_view);
        readyDateView = findViewById(R.id.ready_date_view);
        shippedDateView = findViewById(R.id.shipped_date_view);
        deliveredDateView = findViewById(R.id.delivered_date_view);
        statusView = findViewById(R.id.status_view);
        receiptWebView = findViewById(R.id.order_receipt_view);
        preparedLabelView = findViewById(R.id.prepared_date_label_view);
        shippedLabelView = findViewById(R.id.shipped_date_label_view);
        deliveredLabelView = findViewById(R.id.delivered_date_label_view);
        cancelledLabelView = findViewById(R.id.cancelled_date_label_view);

        receiptWebView.getSettings().setLoadWithOverviewMode(true);
        receiptWebView.getSettings().setUseWideViewPort(true);
        // JavaScript must be on because the receipt data is handed to the page through javascript:
        // URLs in loadReceiptWebView. Wide viewport with overview mode fits the page to the screen
        // width, and pinch zoom works without on-screen zoom buttons.
        receiptWebView.getSettings().setJavaScriptEnabled(true);
        receiptWebView.getSettings().setDomStorageEnabled(true);
        receiptWebView.getSettings().setBuiltInZoomControls(true);
        receiptWebView.getSettings().setDisplayZoomControls(false);
        receiptWebView.getSettings().setLoadWithOverviewMode(true);
        receiptWebView.getSettings().setUseWideViewPort(true);
        receiptWebView.getSettings().setAllowFileAccess(true);

        // Without an order_token extra the order stays null and the screen stays empty.
        if (extras != null) {
            orderId = extras.getString("order_token");
            order = orderRepository.getOrder(orderId);
        }

        // Read once here; a subscription change made while this screen stays open takes effect
        // only when the activity is created again.
        printSupported = isPrintAllowed();
        // The call card and the call menu item both end in callCustomer.
        CardView callCard = findViewById(R.id.call_customer_card_view);
        callCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomer();
            }
        });
        // Accepting is a two-way choice, so this step opens showDecisionDialog; the prepare, ship
        // and deliver steps pass their target state string straight to showStatusUpdateDialog.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDecisionDialog();
            }
        });
        prepareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusUpdateDialog(getString(R.string.dialog_prepare_order), "PREPARED");
            }
        });
        shipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusUpdateDialog(getString(R.string.dialog_ship_order), "SHIPPED");
            }
        });
        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusUpdateDialog(getString(R.string.dialog_deliver_order), "DELIVERED");
            }
        });
        // Draws everything once; later redraws come only from onEvent.
        refreshOrderView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_detail_activity, menu);
        // onCreateOptionsMenu can run after the refreshOrderView call in onCreate, whose
        // updateMenuTitle did nothing because billMenuItem was still null, so the title and
        // enabled state are set again here.
        billMenuItem = menu.findItem(R.id.action_order_bill);
        if (order != null) {
            updateMenuTitle();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        orderRepository.removeListener(OrderDetailActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_order_reject) {
            // Reject sends a status change like the tracker steps, while cancel goes through
            // OrderDeleter in showCancelDialog.
            showStatusUpdateDialog(getString(R.string.dialog_reject_order), "REJECTED");
        } else if (id == R.id.action_order_cancel) {
            showCancelDialog(getString(R.string.dialog_cancel_order));
        } else if (id == R.id.action_order_bill) {
            // The bill item's action depends on its current title, which updateMenuTitle sets; a
            // title that matches neither string does nothing.
            if (item.getTitle().equals(getString(R.string.generate_bill))) {
                openGenerateBill();
            } else if (item.getTitle().equals(getString(R.string.view_bill))) {
                openBill();
            }
        } else if (id == R.id.action_order_print) {
            printReceipt();
        } else if (id == R.id.action_order_call_customer) {
            callCustomer();
        }
        // The return value always comes from the superclass, including for the items handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SMS is preselected only with an active subscription whose plan code is 9002; rechecking
        // on each resume picks up a purchase made on SmsSubscriptionActivity.
        smsSubscribed = AppUtils.hasActiveSubscription(this) && AppUtils.getPlanCode(this) == 9002;
    }

    /**
     * Shows a chooser with accept and reject entries; each entry opens the matching status dialog
     * and then dismisses the chooser.
     */
    private void showDecisionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View decisionDialogLayout = getLayoutInflater().inflate(R.layout.layout_decision_dialog, null);

        dialogBuilder.setView(decisionDialogLayout);

        TextView acceptTextView = decisionDialogLayout.findViewById(R.id.accept_textview);
        TextView rejectTextView = decisionDialogLayout.findViewById(R.id.action_order_reject);
        // show() builds and displays the dialog, and the returned instance is kept so the click
        // handlers below can dismiss it.
        final AlertDialog decisionDialog = dialogBuilder.show();

        acceptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusUpdateDialog(getString(R.string.dialog_accept_order), "ACCEPTED");
                decisionDialog.dismiss();
            }
        });

        rejectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusUpdateDialog(getString(R.string.dialog_reject_order), "REJECTED");
                decisionDialog.dismiss();
            }
        });
    }

    /**
     * Asks to confirm a move to state, lets the merchant pick email and SMS notifications, and on
     * Yes sends the change through SetOrderStatusTask. It reads order directly, so it expects the
     * order to be loaded.
     */
    private void showStatusUpdateDialog(String title, final String state) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View notifyDialogLayout = inflater.inflate(R.layout.order_notify_layout, null);

        dialogBuilder.setView(notifyDialogLayout);
        TextView title_textview = notifyDialogLayout.findViewById(R.id.title_textview);
        final CheckBox smsCheckbox = notifyDialogLayout.findViewById(R.id.checkbox_sms);
        final CheckBox emailCheckbox = notifyDialogLayout.findViewById(R.id.checkbox_email);

        // SMS notification is offered only when AppUtils.isIndia is true; elsewhere the box is
        // hidden.
        if (!AppUtils.isIndia(this)) {
            smsCheckbox.setVisibility(View.GONE);
        }

        String customerEmail = order.getCustomerEmail();
        String customerMobile = order.getCustomerMobile();

        // Each box gets a default only when the customer has that contact; without an email or a
        // mobile the box is disabled and its checked state is not set here.
        if (customerEmail != null && !customerEmail.isEmpty()) {
            emailCheckbox.setChecked(AppUtils.isNotifyEmailEnabled(this));
        } else {
            emailCheckbox.setEnabled(false);
        }

        if (customerMobile != null && !customerMobile.isEmpty()) {
            smsCheckbox.setChecked(smsSubscribed);
        } else {
            smsCheckbox.setEnabled(false);
        }

        title_textview.setText(title);

        // The listeners are attached after the default setChecked calls, so setting the defaults
        // neither rewrites the email setting nor opens the subscription screen.
        smsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without an SMS subscription a tick is undone at once and the subscription screen
                // opens; REORDER_TO_FRONT brings an existing instance forward instead of stacking
                // a new one. The setChecked(false) call re-enters this listener with isChecked
                // false, which does nothing.
                if (isChecked && !smsSubscribed) {
                    smsCheckbox.setChecked(false);
                    Intent subscribeIntent = new Intent(OrderDetailActivity.this, SmsSubscriptionActivity.class);
                    subscribeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(subscribeIntent);
                }
            }
        });

        emailCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved, so the next dialog starts with the last choice.
                SettingsStore.getInstance(OrderDetailActivity.this).putBoolean(getString(R.string.setting_form_my_notify_email), isChecked);
            }
        });

        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a connection nothing is sent and a toast says so; the dialog closes
                // either way.
                if (isNetworkAvailable()) {
                    progressDialog.show();
                    boolean sms = smsCheckbox.isChecked();
                    final boolean email = emailCheckbox.isChecked();
                    // The callback only hides the spinner and reports the result; this screen is
                    // not redrawn here. On success a GET_ORDERS sync is requested, and the view
                    // changes only if onEvent later reports this order's token.
                    final SetOrderStatusTask setOrderStatusTask = new SetOrderStatusTask(OrderDetailActivity.this, sms, email, new SetOrderStatusTask.SetOrderStatusCallback() {
                        @Override
                        public void onOrderStatusSet(boolean status) {
                            progressDialog.dismiss();
                            if (status) {
                                requestOrderSync();
                                Toast.makeText(OrderDetailActivity.this, getString(R.string.order_update_success), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(OrderDetailActivity.this, getString(R.string.order_update_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // The task gets the order token and the target state, e.g. "SHIPPED" when the
                    // ship step was tapped.
                    setOrderStatusTask.execute(order.getToken(), state);
                } else {
                    Toast.makeText(OrderDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Confirms cancellation and runs OrderDeleter with the order token; on success the activity
     * finishes instead of redrawing, on failure it stays open with a toast.
     */
    private void showCancelDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isNetworkAvailable()) {
                    progressDialog.show();
                    OrderDeleter orderDeleter = new OrderDeleter(OrderDetailActivity.this, new OrderDeleter.OrderDeleteListener() {
                        @Override
                        public void onOrderDeleted(boolean status) {
                            progressDialog.dismiss();
                            if (status) {
                                Toast.makeText(OrderDetailActivity.this, getString(R.string.order_updated), Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(OrderDetailActivity.this, getString(R.string.order_deletion_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    orderDeleter.execute(order.getToken());
                } else {
                    Toast.makeText(OrderDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Shown by printWebView when printSupported is false; Subscribe hands off to
     * SubscriptionLauncher and Cancel just closes the dialog.
     */
    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.dialog_sms_subscribe_msg);
        String title = getString(R.string.dialog_sms_subscribe_title);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SubscriptionLauncher sl = new SubscriptionLauncher(OrderDetailActivity.this);
                sl.launch();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Opens GenerateBillActivity prefilled from this order, but only when the order has an items
     * array; with null items nothing happens.
     */
    private void openGenerateBill() {
        JSONArray orderDetail = order.getItems();
        String customerToken = null;
        String mobile = order.getCustomerMobile();
        // The customer is matched by the order's mobile number. A stored match is passed only as
        // customertoken; otherwise a new CustomerInfo built from the order's name, mobile, email
        // and address goes as recipient, with default_unknown as its first argument.
        CustomerInfo customer = CustomerRepository.getInstance(this).getByPhone(mobile);
        if (customer != null) {
            customerToken = customer.getToken();
        }

        if (orderDetail != null) {
            Intent intent = new Intent(this, GenerateBillActivity.class);
            // With CLEAR_TOP, if GenerateBillActivity is already in the task, the activities above
            // it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", 1);
            if (customerToken != null) {
                intent.putExtra("customertoken", customerToken);
            } else {
                String name = order.getCustomerName();
                String email = order.getCustomerEmail();
                String address = order.getCustomerAddress();
                String defaultName = getString(R.string.default_unknown);
                intent.putExtra("recipient", (Serializable) new CustomerInfo(defaultName, null, name, null, null, null, mobile, null, email, address, null, null, 0));
            }
            intent.putExtra("order_token", order.getToken());
            startActivity(intent);
        }
    }

    /**
     * Prefers the id that getBillIdByToken maps the bill token to, and falls back to the token itself
     * when the lookup gives null or empty. Does nothing when the order has no bill token.
     */
    private void openBill() {
        String billToken = order.getBillToken();
        if (billToken != null) {
            BillDatabase billDatabase = BillDatabase.getInstance(this);
            String actualBillToken = billDatabase.getBillIdByToken(billToken);
            if (actualBillToken == null || actualBillToken.isEmpty()) {
                Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                viewBillIntent.putExtra("_id", billToken);
                startActivity(viewBillIntent);
            } else {
                Intent viewBillIntent = new Intent(this, ViewBillActivity.class);
                viewBillIntent.putExtra("_id", actualBillToken);
                startActivity(viewBillIntent);
            }
        }
    }

    private void printReceipt() {
        printWebView(receiptWebView);
    }

    private void callCustomer() {
        if (order != null) {
            // The stored mobile goes through BillUrlEncoder.formatPhoneNumber first; a null or
            // empty result gives a toast instead of the dialer.
            String customerMobile = BillUrlEncoder.formatPhoneNumber(order.getCustomerMobile(), OrderDetailActivity.this);
            if (customerMobile != null && !customerMobile.isEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to start the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + customerMobile));
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.invalid_customer_mobile), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only when an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is no active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the bill token and state without a null check on order; both callers make sure an
     * order is loaded.
     */
    private void updateMenuTitle() {
        if (billMenuItem != null) {
            if (order.getBillToken() != null) {
                // bill already generated
                billMenuItem.setTitle(getString(R.string.view_bill));
            } else {
                // With no bill yet, the item is enabled for PREPARED, SHIPPED and DELIVERED and
                // disabled for OPEN, ACCEPTED, REJECTED and CANCELLED. Any other state leaves the
                // enabled flag as an earlier call left it, and a null state would throw from the
                // switch.
                billMenuItem.setTitle(getString(R.string.generate_bill));
                String state = order.getState();
                switch (state) {
                    case "OPEN":
                    case "CANCELLED":
                    case "ACCEPTED":
                    case "REJECTED":
                        billMenuItem.setEnabled(false);
                        break;
                    case "DELIVERED":
                    case "SHIPPED":
                    case "PREPARED":
                        billMenuItem.setEnabled(true);
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing when order is null; otherwise it redraws the text, the tracker and the receipt
     * from the current order.
     */
    private void refreshOrderView() {

        if (order != null) {
            updateMenuTitle();

            // update order view
            Calendar placedDate = AppUtils.toCalendar(order.getPlacedDate());
            // Day, month and year are formatted separately in Locale.US (two-digit day, English
            // short month, four-digit year) and joined by the format_date string, so month names
            // stay English whatever the device language.
            String year = new SimpleDateFormat("yyyy", Locale.US).format(placedDate.getTime());
            String date = new SimpleDateFormat("dd", Locale.US).format(placedDate.getTime());
            String month = new SimpleDateFormat("MMM", Locale.US).format(placedDate.getTime());
            String orderDate = getString(R.string.format_date, date, month, year);
            double orderTotal = order.getTotal();
            double orderSubtotal = order.getSubtotal();
            String currencyCode = order.getCurrency();
            String state = order.getState();
            boolean orderPaidStatus = order.isPaid();
            Calendar acceptedDate = AppUtils.toCalendar(order.getAcceptedDate());
            Calendar rejectedDate = AppUtils.toCalendar(order.getRejectedDate());
            Calendar cancelledDate = AppUtils.toCalendar(order.getCancelledDate());
            Calendar readyDate = AppUtils.toCalendar(order.getReadyDate());
            Calendar shippedDate = AppUtils.toCalendar(order.getShippedDate());
            Calendar deliveredDate = AppUtils.toCalendar(order.getCompletedDate());

            dateView.setText(orderDate);
            orderNumberView.setText(order.getOrderNumber());

            // Paid orders show only the total; unpaid ones show the currency code, subtotal and
            // total. The plural string is used only when the total is above 1, so totals of 1.00
            // or 0.50 take the singular form.
            if (orderPaidStatus) {
                String formattedCost;
                if (orderTotal > 1) {
                    formattedCost = getString(R.string.paid_amount_plural, amountFormat.format(orderTotal));
                } else {
                    formattedCost = getString(R.string.paid_amount, amountFormat.format(orderTotal));
                }
                totalView.setText(formattedCost);
            } else {
                String formattedCost;
                if (orderTotal > 1) {
                    formattedCost = getString(R.string.pay_amount_plural, currencyCode, amountFormat.format(orderSubtotal), amountFormat.format(orderTotal));
                } else {
                    formattedCost = getString(R.string.pay_amount, currencyCode, amountFormat.format(orderSubtotal), amountFormat.format(orderTotal));
                }
                totalView.setText(formattedCost);
            }

            // The tracker is repainted after the text fields, then the receipt page is reloaded
            // with the current order data.
            updateStatusSteps(state, placedDate, acceptedDate, rejectedDate, cancelledDate, readyDate, shippedDate, deliveredDate);
            loadReceiptWebView();
        }
    }

    /**
     * Each known state sets the tint and clickability of all five step buttons. Done steps turn
     * green and stop taking clicks, while pending steps turn grey and clickable, so their
     * listeners from onCreate can fire. Labels only ever turn blue here. An unknown state changes
     * nothing, and a null state throws.
     */
    private void updateStatusSteps(String state, Calendar placedDate, Calendar acceptedDate, Calendar rejectedDate, Calendar cancelledDate, Calendar readyDate, Calendar shippedDate, Calendar deliveredDate) {
        switch (state) {
            case "OPEN":
                // OPEN leaves statusView's text as it is; every other state sets it.
                markStepDone(placedButton, placedDateView, placedDate);
                resetStep(acceptButton, acceptedDateView);
                resetStep(prepareButton, readyDateView);
                resetStep(shipButton, shippedDateView);
                resetStep(deliverButton, deliveredDateView);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                break;
            case "ACCEPTED":
                markStepDone(placedButton, placedDateView, placedDate);
                markStepDone(acceptButton, acceptedDateView, acceptedDate);
                resetStep(prepareButton, readyDateView);
                resetStep(shipButton, shippedDateView);
                resetStep(deliverButton, deliveredDateView);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setText(R.string.status_in_progress);
                break;
            case "REJECTED":
                markStepDone(placedButton, placedDateView, placedDate);
                markStepRejected(acceptButton, acceptedDateView, rejectedDate);
                resetStep(prepareButton, readyDateView);
                resetStep(shipButton, shippedDateView);
                resetStep(deliverButton, deliveredDateView);
                // These calls must follow the resetStep calls, which make the buttons clickable
                // again; after a rejection the later steps are grey but cannot be tapped.
                prepareButton.setClickable(false);
                shipButton.setClickable(false);
                deliverButton.setClickable(false);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                break;
            case "CANCELLED":
                markStepDone(placedButton, placedDateView, placedDate);
                // A cancelled order marks the accept step red with a close icon and shows the
                // cancelled date there; showActiveStep also sets the status_cancelled text.
                showActiveStep(acceptButton, acceptedDateView, cancelledDate);
                resetStep(prepareButton, readyDateView);
                resetStep(shipButton, shippedDateView);
                resetStep(deliverButton, deliveredDateView);
                prepareButton.setClickable(false);
                shipButton.setClickable(false);
                deliverButton.setClickable(false);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                break;
            case "PREPARED":
                markStepDone(placedButton, placedDateView, placedDate);
                markStepDone(acceptButton, acceptedDateView, acceptedDate);
                markStepDone(prepareButton, readyDateView, readyDate);
                resetStep(shipButton, shippedDateView);
                resetStep(deliverButton, deliveredDateView);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                shippedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setText(R.string.status_in_progress);
                break;
            case "SHIPPED":
                markStepDone(placedButton, placedDateView, placedDate);
                markStepDone(acceptButton, acceptedDateView, acceptedDate);
                markStepDone(prepareButton, readyDateView, readyDate);
                markStepDone(shipButton, shippedDateView, shippedDate);
                resetStep(deliverButton, deliveredDateView);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                shippedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                deliveredLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setText(R.string.status_in_progress);
                break;
            case "DELIVERED":
                markStepDone(placedButton, placedDateView, placedDate);
                markStepDone(acceptButton, acceptedDateView, acceptedDate);
                markStepDone(prepareButton, readyDateView, readyDate);
                markStepDone(shipButton, shippedDateView, shippedDate);
                markStepDone(deliverButton, deliveredDateView, deliveredDate);
                preparedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setTextColor(getResources().getColor(R.color.colorBlue));
                shippedLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                deliveredLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                cancelledLabelView.setTextColor(getResources().getColor(R.color.colorBlue));
                statusView.setText(R.string.status_delivered);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the step green and stops it taking clicks. The date label is filled, coloured and made
     * visible only when the calendar's time is after the epoch; otherwise its text and visibility
     * are left untouched.
     */
    private void markStepDone(FloatingActionButton fab, TextView dateView, Calendar fulfilledDate) {
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGreen)));
        fab.setClickable(false);
        if (fulfilledDate.getTimeInMillis() > 0) {
            // The dd pattern gives the two-digit day of month, so order_details_states_date_time
            // receives the day first, then the short month, then the time.
            SimpleDateFormat yearFormat = new SimpleDateFormat("dd", Locale.US);
            String billYear = yearFormat.format(fulfilledDate.getTime());
            String billMonth = new SimpleDateFormat("MMM", Locale.US).format(fulfilledDate.getTime());
            String billHour = new SimpleDateFormat("hh:mma", Locale.US).format(fulfilledDate.getTime());
            // Only the time is shown when the step was today. Otherwise day, short month and time
            // are shown. The time here is 12-hour with AM/PM,
            // e.g. 03:45PM.
            if (DateUtils.isToday(fulfilledDate.getTimeInMillis())) {
                dateView.setText(getString(R.string.order_details_states_time, billHour));
            } else {
                dateView.setText(getString(R.string.order_details_states_date_time, billYear, billMonth, billHour));
            }
            dateView.setTextColor(getResources().getColor(R.color.colorBlue));
            dateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks like markStepDone but paints the step red with a close icon and sets status_rejected
     * even when the date is unusable. The time is 24-hour, e.g. 15:45 rather than 03:45PM.
     */
    private void markStepRejected(FloatingActionButton fab, TextView dateView, Calendar fulfilledDate) {
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
        fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_18dp));
        fab.setClickable(false);
        statusView.setText(R.string.status_rejected);
        if (fulfilledDate.getTimeInMillis() > 0) {
            SimpleDateFormat yearFormat = new SimpleDateFormat("dd", Locale.US);
            String billYear = yearFormat.format(fulfilledDate.getTime());
            String billMonth = new SimpleDateFormat("MMM", Locale.US).format(fulfilledDate.getTime());
            String billHour = new SimpleDateFormat("HH:mm", Locale.US).format(fulfilledDate.getTime());
            if (DateUtils.isToday(fulfilledDate.getTimeInMillis())) {
                dateView.setText(getString(R.string.order_details_states_time, billHour));
            } else {
                dateView.setText(getString(R.string.order_details_states_date_time, billYear, billMonth, billHour));
            }
            dateView.setTextColor(getResources().getColor(R.color.colorBlue));
            dateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for a cancelled order: the same red close-icon look as a rejection, with
     * status_cancelled text and a 24-hour time.
     */
    private void showActiveStep(FloatingActionButton fab, TextView dateView, Calendar fulfilledDate) {
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));
        fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_18dp));
        fab.setClickable(false);
        statusView.setText(R.string.status_cancelled);
        if (fulfilledDate.getTimeInMillis() > 0) {
            SimpleDateFormat yearFormat = new SimpleDateFormat("dd", Locale.US);
            String billYear = yearFormat.format(fulfilledDate.getTime());
            String billMonth = new SimpleDateFormat("MMM", Locale.US).format(fulfilledDate.getTime());
            String billHour = new SimpleDateFormat("HH:mm", Locale.US).format(fulfilledDate.getTime());
            if (DateUtils.isToday(fulfilledDate.getTimeInMillis())) {
                dateView.setText(getString(R.string.order_details_states_time, billHour));
            } else {
                dateView.setText(getString(R.string.order_details_states_date_time, billYear, billMonth, billHour));
            }
            dateView.setTextColor(getResources().getColor(R.color.colorBlue));
            dateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the step grey and clickable again and hides its date label with INVISIBLE, which keeps
     * the label's space in the layout.
     */
    private void resetStep(FloatingActionButton fab, TextView dateView) {
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorLightGrey)));
        fab.setClickable(true);
        dateView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every refresh: it replaces both WebView clients and reloads the receipt page, and
     * the order data is injected only after the page has finished loading.
     */
    private void loadReceiptWebView() {
        // setWebContentsDebuggingEnabled is static and applies to every WebView in the app
        // process.
        if (AppUtils.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        receiptWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged only in debug builds; returning the superclass
                // result keeps the default console handling.
                String message = consoleMessage.message() + " From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId();
                if (AppUtils.DEBUG) {
                    Log.d("OrderDetailActivity", message);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Turns the JSON text into a single-quoted JavaScript string. Backslashes are doubled
        // first, then each single quote becomes \' inside the quotes, so the page receives the
        // exact JSON text; for example it's becomes it\'s, and an escaped quote a\"b becomes
        // a\\"b, which JavaScript reads back as a\"b.
        JSONObject receiptDataObj = buildReceiptJson();
        final String encodeurl = escapeBackslashes(receiptDataObj.toString());
        final String escapedJson = "'" + encodeurl.replaceAll("'", "\\\\'") + "'";

        receiptWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posting defers the calls until after the current callback, on the view's thread.
                // javascript: URLs are percent-decoded before they run, so each % is sent as %25
                // and arrives as %. setOrderReceiptData runs before showPrintData(false), and the
                // spinner is dismissed last.
                receiptWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        String javascript = "javascript:setOrderReceiptData(" + escapedJson.replace("%", "%25") + ")";
                        receiptWebView.loadUrl(javascript);
                        receiptWebView.loadUrl("javascript:showPrintData(false)");
                        progressDialog.dismiss();
                    }
                });
            }
        });
        // The page address comes from the url_receipt string resource; the onPageFinished handler
        // above then fills it.
        receiptWebView.loadUrl(getString(R.string.url_receipt));
    }

    /**
     * Collects everything the receipt page needs. If any step throws, the exception is caught,
     * printed only in debug builds, and the keys added so far are returned, so the caller always
     * gets a non-null object.
     */
    private JSONObject buildReceiptJson() {
        JSONObject receiptObj = new JSONObject();
        try {
            JSONObject merchantProfileHeader = null;
            if (merchantProfile != null) {
                merchantProfileHeader = merchantProfile.toJson();
                // The tax id label depends on region: GSTIN: when AppUtils.isIndia is true, TIN:
                // otherwise. It is added only to the profile's JSON, so without a profile there is
                // no prefix.
                if (AppUtils.isIndia(this)) {
                    merchantProfileHeader.put("tin_prefix", "GSTIN: ");
                } else {
                    merchantProfileHeader.put("tin_prefix", "TIN: ");
                }
            }

            receiptObj.put("orderdetail", order.getOrderDetail());
            receiptObj.put("customerdetail", order.getCustomerDetail());
            // Without a profile the key is still present as JSONObject.NULL, so the page sees an
            // explicit null; the logo key follows the same rule only when a logo provider exists.
            receiptObj.put("merchantprofile", merchantProfileHeader != null ? merchantProfileHeader : JSONObject.NULL);
            receiptObj.put("orderstate", order.getState());
            receiptObj.put("ordernumber", order.getOrderNumber());
            receiptObj.put("orderplaceddate", order.getPlacedDate());
            receiptObj.put("orderaccepteddate", order.getAcceptedDate());
            receiptObj.put("orderrejecteddate", order.getRejectedDate());
            receiptObj.put("orderreadydate", order.getReadyDate());
            receiptObj.put("ordershippeddate", order.getShippedDate());
            receiptObj.put("ordercompleteddate", order.getCompletedDate());
            receiptObj.put("ordercancelleddate", order.getCancelledDate());

            if (logoProvider != null) {
                Object logoJson = logoProvider.getLogo(this);
                receiptObj.put("logo", logoJson != null ? logoJson : JSONObject.NULL);
            }
        } catch (Exception e) {
            if (AppUtils.DEBUG) {
                e.printStackTrace();
            }
        }
        return receiptObj;
    }

    /**
     * Prints whatever the receipt WebView currently shows as a job named after the app plus "
     * Document", with A4 paper preset. When printSupported is false the subscribe dialog appears
     * instead.
     */
    private void printWebView(WebView webView) {
        if (printSupported) {
            PrintManager printManager = (PrintManager) OrderDetailActivity.this
                    .getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " Document";
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(jobName, printAdapter,
                    builder.build());
        } else {
            showSubscribeDialog();
        }
    }

    @Override
    public void onEvent(int code, HashMap message) {
        // A notification about another order is ignored. Otherwise the order is re-read from the
        // store and the whole view redrawn.
        String orderId = (String) message.get("token");
        // The code argument is not consulted. If the store no longer returns the order, order
        // becomes null, nothing is redrawn, and later events are ignored because the check needs a
        // non-null order.
        if (orderId != null && order != null && orderId.equals(order.getToken())) {
            this.order = orderRepository.getOrder(orderId);
            refreshOrderView();
        }
    }

    /**
     * Asks SyncDataService to fetch orders; startSync receives the context and an intent carrying
     * the GET_ORDERS action.
     */
    private void requestOrderSync() {
        Intent orderSyncIntent = new Intent(this, SyncDataService.class);
        orderSyncIntent.setAction("com.lorverex.billsapp.services.action.GET_ORDERS");
        SyncDataService.startSync(this, orderSyncIntent);
    }

    // Subscription states in which printing is not available
    private boolean isPrintAllowed() {
        // The status is compared as a plain number; any value not listed, including unknown ones,
        // allows printing.
        int subsType = AppUtils.getSubscriptionStatus(this);
        switch (subsType) {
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

    /**
     * Doubles every backslash, e.g. a\b becomes a\\b, and returns null for null input. Both the
     * pattern and the replacement need their backslashes escaped twice, once for Java string
     * literals and once for regex or replacement syntax, which is why four and eight appear.
     */
    private String escapeBackslashes(String string) {
        String modified = null;
        if (string != null) {
            modified = string.replaceAll("\\\\", "\\\\\\\\");
        }
        return modified;
    }
}
