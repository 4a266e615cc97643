/*
 * Runs the screen where online publishing of the product catalogue is turned on or off and its
 * settings are edited. Most state lives in SettingsStore. updateUi reads the publish flag and the
 * stored shop id, then makes every control live or greys it out, and it may prompt for serving
 * options. updatePriceLabel and updateDeliveryText show the stored price and delivery settings.
 * Turning the checkbox on needs the subscribed flag; when no shop id is stored it starts
 * GetCatalogueUrlTask, whose onCatalogueUrl callback saves the link and refreshes the screen.
 * Other controls open further activities or dialogs, and onResume re-reads price and delivery when
 * the screen comes back.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import analytics.Analytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lorverex.billsapp.R;

import app.remote.GetCatalogueUrlTask;

import app.invoice.Profile;

import app.storage.SettingsStore;
import app.storage.ProfileStore;

import app.dialogs.BulkUnpublishFragment;
import app.dialogs.CodeLookupDialog;
import app.dialogs.ShortTextDialog;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalogueActivity extends BaseActivity implements GetCatalogueUrlTask.CatalogueUrlCallback {
    private CheckBox enableCheck;
    private LinearLayout servingLayout;
    private TextView promoteButton;
    private TextView shopCodeText;
    private TextView servingLabel;
    private TextView deliveryLabel;
    private TextView deliveryText;
    private LinearLayout deliveryLayout;
    private TextView pickupLabel;
    private TextView priceView;
    private CheckBox priceCheck;
    private TextView priceLabel;
    private LinearLayout priceLayout;

    private TextView shareButton;
    private TextView linkView;
    private TextView productsView;
    private TextView noticeButton;

    /**
     * Link saved by onCatalogueUrl and loaded from the store in onCreate; it is null until one
     * exists, and the share and link handlers do nothing while it is null.
     */
    private String shareUrl = null;
    private AlertDialog servingsDialog;
    private AlertDialog upgradeDialog;
    private ProgressDialog progressDialog;
    private SettingsStore prefs;
    /**
     * Read only in onCreate, so a subscription bought while this activity stays alive is not seen
     * by the enable checkbox until onCreate runs again.
     */
    private boolean subscribed = false;

    private String currency = "";
    /**
     * Cached copy of the stored serving price, refreshed by updatePriceLabel; showPriceDialog
     * prefills its input only when this is above zero.
     */
    private double price = 0;

    /**
     * Shared by every method here. onCreate sets at most two fraction digits, HALF_UP rounding and
     * no grouping. Code that shows whole numbers without a trailing .00 drops the minimum fraction
     * digits to 0 and sets it back to 2 afterwards.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * True only when an active network exists and reports connected; a null active network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Lets the user type a price and stores it as the serving_price setting; the label is then
     * rebuilt from the store rather than from the input.
     */
    private void showPriceDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.price));

        final EditText amountInput = new EditText(this);
        // Digits only, and the length filter allows at most six, so whole amounts from 0 to 999999
        // can be entered.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // With the minimum fraction digits at 0, a stored 250.0 prefills as "250" rather than
        // "250.00"; the caret goes to the end so that typing appends.
        if (price > 0) {
            numberFormat.setMinimumFractionDigits(0);
            String val = numberFormat.format(price);
            amountInput.setText(val);
            amountInput.setSelection(val.length());
            numberFormat.setMinimumFractionDigits(2);
        }
        alert.setView(amountInput);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String amountStr = amountInput.getText().toString();
                if (!amountStr.isEmpty()) {
                    try {
                        numberFormat.setMinimumFractionDigits(0);
                        // Parsing and then formatting again stores a normalised string, e.g.
                        // "0250" is stored as "250".
                        double value = numberFormat.parse(amountStr).doubleValue();
                        prefs.putString(getString(R.string.serving_price), numberFormat.format(value));
                        numberFormat.setMinimumFractionDigits(2);
                    } catch (ParseException e) {
                        if(AppUtils.DEBUG) e.printStackTrace();
                    }
                } else {
                    // The empty string stored here fails to parse in updatePriceLabel, which then
                    // shows the placeholder prompt instead of a price.
                    prefs.putString(getString(R.string.serving_price), "");
                }
                // Runs on every OK press. A failed parse leaves the previous stored price in
                // place.
                updatePriceLabel();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void openServingOptions() {
        Intent intent = new Intent(ProductCatalogueActivity.this, ServingOptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openSubscriptions() {
        Intent intent = new Intent(ProductCatalogueActivity.this, ViewSubscriptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Shows the stored price after the currency symbol and caches it in price. A missing or
     * unparsable value, including the empty string the price dialog stores, shows the placeholder
     * instead. Example: stored "1250" displays as the symbol followed by "1250".
     */
    private void updatePriceLabel() {
        String priceStr = prefs.getString(getString(R.string.serving_price), null);
        if (priceStr != null) {
            try {
                price = numberFormat.parse(priceStr).doubleValue();
                numberFormat.setMinimumFractionDigits(0);
                priceView.setText(currency.concat(numberFormat.format(price)));
                numberFormat.setMinimumFractionDigits(2);
            } catch (ParseException e) {
                if(AppUtils.DEBUG) e.printStackTrace();
                priceView.setText(getString(R.string.add_optional_price_here));
            }
        } else {
            priceView.setText(getString(R.string.add_optional_price_here));
        }
    }

    /**
     * Syncs every control with two stored settings. Controls are live only when a shop id
     * (loc_repo_id) exists and the publish flag is set; otherwise they are made unclickable and
     * greyed. It also refreshes the shop code text and the delivery summary. It runs again after
     * each change to the enable checkbox, after the shop code dialog closes, and after the URL
     * task returns.
     */
    private void updateUi() {
        String code = prefs.getString(getString(R.string.shop_code), null);
        String shopId = prefs.getString(getString(R.string.loc_repo_id), null);
        boolean publish = prefs.getBoolean(getString(R.string.publish_catalogue_enabled), false);
        boolean showPrice = prefs.getBoolean(getString(R.string.catalogue_show_price), false);

        // priceCheck's listener only writes the same value back to the store, so setting the box
        // here causes no further work.
        priceCheck.setChecked(showPrice);

        if (shopId != null && publish) {
            // Changing the box here runs the enable listener, which can call updateUi again before
            // this call finishes; with the subscribed flag off, that listener instead shows the
            // subscribe prompt and unchecks the box.
            if (!enableCheck.isChecked()) enableCheck.setChecked(true);
            shareButton.setClickable(true);
            linkView.setClickable(true);
            productsView.setClickable(true);
            // The price checkbox is disabled, unlike the other controls, which only change
            // clickability and colour.
            priceCheck.setEnabled(true);

            servingLayout.setClickable(true);
            deliveryLayout.setClickable(true);
            promoteButton.setClickable(true);
            shopCodeText.setClickable(true);
            priceLayout.setClickable(true);
            noticeButton.setClickable(true);

            shareButton.setTextColor(getResources().getColor(R.color.withBgInteractive));
            linkView.setTextColor(getResources().getColor(R.color.withBgInteractive));
            productsView.setTextColor(getResources().getColor(R.color.withBgInteractive));
            priceCheck.setTextColor(getResources().getColor(R.color.withBgInteractive));
            servingLabel.setTextColor(getResources().getColor(R.color.withBgInteractive));
            deliveryLabel.setTextColor(getResources().getColor(R.color.withBgInteractive));
            pickupLabel.setTextColor(getResources().getColor(R.color.withBgInteractive));
            deliveryText.setTextColor(getResources().getColor(R.color.withBgInteractive));
            promoteButton.setTextColor(getResources().getColor(R.color.withBgInteractive));
            shopCodeText.setTextColor(getResources().getColor(R.color.withBgInteractive));
            priceLabel.setTextColor(getResources().getColor(R.color.withBgInteractive));
            priceView.setTextColor(getResources().getColor(R.color.withBgInteractive));
            noticeButton.setTextColor(getResources().getColor(R.color.withBgInteractive));

            // Runs on every refresh while publishing is on, so the serving options prompt comes
            // back each time until the current profile has serving options.
            checkSubscription();
        } else {
            if (enableCheck.isChecked()) enableCheck.setChecked(false);
            shareButton.setClickable(false);
            linkView.setClickable(false);
            productsView.setClickable(false);
            priceCheck.setEnabled(false);

            servingLayout.setClickable(false);
            deliveryLayout.setClickable(false);
            promoteButton.setClickable(false);
            shopCodeText.setClickable(false);
            priceLayout.setClickable(false);
            noticeButton.setClickable(false);

            shareButton.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            linkView.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            productsView.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            priceCheck.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            servingLabel.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            deliveryLabel.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            pickupLabel.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            deliveryText.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            promoteButton.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            shopCodeText.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            priceLabel.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            priceView.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
            noticeButton.setTextColor(getResources().getColor(R.color.disabled_button_text_color));
        }

        // The shop code line is set whether or not publishing is on.
        if (code != null)
            shopCodeText.setText(getString(R.string.shop_code_info, code));
        else shopCodeText.setText(getString(R.string.shop_code_none));

        updateDeliveryText();
    }

    /**
     * Copies the message to the clipboard and also opens the system share chooser. The text is the
     * share_catalogue_text string, a newline, then shareUrl. Callers check shareUrl for null first
     * because concat throws on a null argument.
     */
    private void shareCatalogue() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                ClipData.newPlainText(
                        "shorturl",
                        getString(R.string.share_catalogue_text).concat("\n").concat(shareUrl)
                )
        );
        Toast.makeText(
                ProductCatalogueActivity.this,
                getString(R.string.link_copied),
                Toast.LENGTH_SHORT
        ).show();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share product catalogue");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_catalogue_text).concat("\n").concat(shareUrl));
        startActivity(Intent.createChooser(sharingIntent, "Share product catalogue"));
        Analytics.getInstance(this).logEvent("get_share_link", null);
    }

    // Asks the user to set up serving options when the current profile has none.
    private void checkSubscription() {
        String profileId = prefs.getString(getString(R.string.current_profile), null);
        if (profileId != null) {
            Profile profile = ProfileStore.getInstance(this).getProfile(profileId);
            if (profile != null && profile.getServingOptions() != null) return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.servings_inactive_dialog_title))
                .setMessage(getString(R.string.servings_inactive_dialog_text))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openServingOptions();
                    }
                });
        // Only the first dialog is kept in servingsDialog. A later call shows a fresh dialog only
        // while that kept one is not on screen, so a refresh while it is visible adds no copy.
        if (servingsDialog == null)
            servingsDialog = dialogBuilder.show();
        else if (!servingsDialog.isShowing()) dialogBuilder.show();
    }

    /**
     * Shown when the enable box is ticked without the subscribed flag. Subscribe opens the
     * subscriptions screen, and Cancel only closes the dialog.
     */
    private void showSubscribePrompt() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pro_feature))
                .setMessage(getString(R.string.enable_catalogue_online_pro))
                .setCancelable(false)
                .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openSubscriptions();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Same reuse rule as servingsDialog: only the first dialog is kept, and a new one appears
        // only while the kept one is not visible.
        if (upgradeDialog == null)
            upgradeDialog = dialogBuilder.show();
        else if (!upgradeDialog.isShowing()) dialogBuilder.show();
    }

    /**
     * Parses the delivery_options JSON and lists which of the pickup and delivery entries are
     * present. For example, {"pickup":{...},"delivery":{...}} gives the pickup string, a comma,
     * then the home delivery string. isNull is also true for a missing key, so absent and null
     * entries are skipped alike.
     */
    private void updateDeliveryText() {
        StringBuilder options = new StringBuilder();
        String settings = prefs.getString(getString(R.string.delivery_options), null);

        if (settings != null) {
            try {
                JSONObject object = new JSONObject(settings);
                JSONObject pickup = object.isNull("pickup") ? null : object.getJSONObject("pickup");
                JSONObject delivery = object.isNull("delivery") ? null : object.getJSONObject("delivery");
                if (pickup != null)
                    options.append(getString(R.string.pickup));
                if (delivery != null) {
                    if (options.length() > 0) options.append(", ");
                    options.append(getString(R.string.home_delivery));
                }
            } catch (JSONException e) {
                if(AppUtils.DEBUG) e.printStackTrace();
            }
        }
        // When neither entry is present, when no setting is stored or when the JSON fails to
        // parse, the view keeps the text it already had.
        if (options.length() > 0) deliveryText.setText(options);
    }

    /**
     * Callback from GetCatalogueUrlTask, which the enable listener starts after showing
     * progressDialog. A non-null URL is saved as the share link and the publish flag is set. Null
     * unchecks the box, and the box's listener clears the flag. updateUi still makes the controls
     * live only if loc_repo_id is stored, and this method does not write that value.
     */
    @Override
    public void onCatalogueUrl(String url) {
        progressDialog.dismiss();
        if (url != null) {
            shareUrl = url;
            prefs.putString(getString(R.string.last_published_catalogue_url), url);
            prefs.putBoolean(getString(R.string.publish_catalogue_enabled), true);
        } else {
            enableCheck.setChecked(false);
        }
        updateUi();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, e.g. when
        // the URL task has not called back yet.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catalogue);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Locale.US fixes '.' as the decimal separator. With grouping off, 1234.5 formats as
        // "1234.50" rather than "1,234.50", and HALF_UP rounds 3.456 to "3.46".
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        currency = AppUtils.getCurrencySymbol(this);

        shareButton = findViewById(R.id.share_catalogue);
        linkView = findViewById(R.id.catalogue_link);
        productsView = findViewById(R.id.publish_products);
        priceCheck = findViewById(R.id.show_price_in_catalogue);
        servingLayout = findViewById(R.id.serving_options);
        servingLabel = findViewById(R.id.serving_modes_label);
        deliveryLabel = findViewById(R.id.delivery_label);
        deliveryLayout = findViewById(R.id.delivery_options);
        pickupLabel = findViewById(R.id.pickup_et);
        deliveryText = findViewById(R.id.home_delivery_et);
        promoteButton = findViewById(R.id.promote_catalogue);
        shopCodeText = findViewById(R.id.shop_code_text);
        priceLabel = findViewById(R.id.price_label);
        priceView = findViewById(R.id.catalogue_price);
        priceLayout = findViewById(R.id.catalogue_price_layout);
        noticeButton = findViewById(R.id.notice_board);

        // Created once and reused for each URL request. The user cannot cancel it, so only
        // onCatalogueUrl or onDestroy dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait_uploading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        prefs = SettingsStore.getInstance(this);
        shareUrl = prefs.getString(getString(R.string.last_published_catalogue_url), null);
        subscribed = prefs.getBoolean(getString(R.string.subscribed), false);

        enableCheck = findViewById(R.id.enable_catalogue);
        // Ticking the box needs the subscribed flag. Without a stored loc_repo_id it also needs a
        // network connection to fetch the link; with a stored shop id it just sets the publish
        // flag. Unticking always clears the flag.
        enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!subscribed) {
                        showSubscribePrompt();
                        // Unchecking here runs this listener again with false, which clears the
                        // publish flag and refreshes the screen.
                        enableCheck.setChecked(false);
                        return;
                    }
                    String locRepoId = prefs.getString(getString(R.string.loc_repo_id), null);
                    if (locRepoId == null) {
                        // No shop registered yet: fetch the catalogue link first.
                        if (isNetworkAvailable()) {
                            progressDialog.show();
                            // The context and the callback are both this activity; the result
                            // arrives in onCatalogueUrl.
                            new GetCatalogueUrlTask(ProductCatalogueActivity.this, ProductCatalogueActivity.this).execute();
                        } else {
                            Toast.makeText(
                                    ProductCatalogueActivity.this,
                                    ProductCatalogueActivity.this.getString(R.string.no_internet_connection_title),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } else {
                        prefs.putBoolean(getString(R.string.publish_catalogue_enabled), true);
                        updateUi();
                    }
                } else {
                    prefs.putBoolean(getString(R.string.publish_catalogue_enabled), false);
                    updateUi();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareUrl != null) shareCatalogue();
            }
        });

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
                    startActivity(intent);
                }
            }
        });

        productsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BulkUnpublishFragment fragment = BulkUnpublishFragment.newInstance();
                fragment.show(getSupportFragmentManager(), "product_for_catalogue");
            }
        });

        priceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here; on this screen the value is read back only when updateUi sets
                // the box.
                prefs.putBoolean(getString(R.string.catalogue_show_price), isChecked);
            }
        });

        servingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServingOptions();
            }
        });

        deliveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductCatalogueActivity.this, DeliveryOptionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        promoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductCatalogueActivity.this, CataloguePromoteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        shopCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss callback refreshes the screen so that a shop code set through the
                // dialog shows in shopCodeText.
                CodeLookupDialog codeLookupDialog = CodeLookupDialog.newInstance();
                codeLookupDialog.show(getSupportFragmentManager(), "shop_code");
                codeLookupDialog.setDismissCallback(new CodeLookupDialog.DismissCallback() {
                    @Override
                    public void onDismiss() {
                        updateUi();
                    }
                });
            }
        });

        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriceDialog();
            }
        });

        noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortTextDialog shortTextDialog = ShortTextDialog.newInstance();
                shortTextDialog.show(getSupportFragmentManager(), "notice_board");
            }
        });

        // First sync, run after all listeners are attached, so any change this makes to the enable
        // box runs its listener.
        updateUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Price and delivery are re-read here, not in updateUi, so stored values changed while
        // another screen was in front show on return; this also loads price before the price
        // dialog can prefill from it.
        updateDeliveryText();
        updatePriceLabel();
    }

}
