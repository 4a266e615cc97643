/*
 * Lets the user edit the receipt layout settings for one named template and hands the result back
 * to the caller. Startup first applies the template's defaults from a bundled asset, then
 * overwrites them with any settings JSON passed in the intent, and only then builds the column
 * list shown in the RecyclerView. Every switch, spinner, color, date-format or column change ends
 * in buildResult, which rebuilds resultJson from the widgets, the column items and three shared
 * maps. Save returns that JSON as the "data" extra with RESULT_OK, while preview sends it to
 * BillFormatReviewActivity instead.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;

import app.adapters.ItemAdapter;
import app.adapters.SwipeReorderCallback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.NameEditDialog;
import app.invoice.ColumnItem;
import app.invoice.ReceiptSettings;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.views.colorpicker.ColorPickerDialog;
import com.lorverex.billsapp.views.colorpicker.ColorPalette.ColorSelectedListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for all twelve switches and for the column adapter's toggle, rename and
 * change callbacks, so each of those events leads to a rebuild of the result.
 */
public class CustomItemsActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, ItemAdapter.ItemActionListener {

    private Switch dueDateSwitch, paidDateSwitch, selfSignSwitch, receiverSignSwitch, validDateSwitch;
    private Switch taxSummarySwitch, amountInWordsSwitch, logoWatermarkSwitch, paidIconSwitch;
    private Switch paymentSummarySwitch, showTotalSaveSwitch, showQrCodeSwitch;
    private Button bgColorButton, titleColorButton;
    private Spinner headerSizeSpinner, textSizeSpinner, languageSpinner, fractionSpinner, decimalsSpinner;
    private RecyclerView itemList;
    private TextView dateFormatText;
    private LinearLayout dateFormatRow;
    private Button previewButton;

    /**
     * Colors are kept as "#RRGGBB" strings because they go straight into Color.parseColor and into
     * the result JSON. These defaults last only until a template or the caller's settings replace
     * them.
     */
    private String bgColor = "#FFFFFF";
    private String titleColor = "#E0E0E0";
    private String templateName;
    /**
     * Colors offered by both color picker dialogs, read once from resources in onCreate.
     */
    private int[] colorPalette;
    /**
     * Columns of the matched template. It starts empty so that buildItemList and the patching loop
     * in applyInitialSettings do nothing when no template matched.
     */
    private JSONArray columnsJson = new JSONArray();
    /**
     * Settings passed in by the caller. It stays null when the "data" extra is missing or is not a
     * valid JSON array.
     */
    private JSONArray settingsJson;
    /**
     * Latest settings built by buildResult. While it is still null, save finishes without setting
     * a result and preview sends no "data" extra.
     */
    private JSONArray resultJson;
    /**
     * Column state shared by loadTemplate, applyInitialSettings and buildResult: itemValues and
     * itemOrders are keyed by item key, and displayNames by item name. buildResult only adds or
     * overwrites entries, so keys that match no current item stay in the output.
     */
    private HashMap itemValues = new HashMap();
    private HashMap displayNames = new HashMap();
    private HashMap itemOrders = new HashMap();
    /**
     * Backs the adapter. It is final and changed in place so the adapter keeps seeing the same
     * list.
     */
    private final ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();
    private ItemAdapter itemAdapter;

    /**
     * Resource arrays that map spinner positions to the stored strings and back again when the
     * spinners are positioned.
     */
    private String[] fontSizeOptions, languageCodes, fractionOptions, decimalOptions;
    /**
     * Fallback values, used when neither the template nor the caller's settings set them.
     */
    private String headerSize = "Medium";
    private String textSize = "Medium";
    private String language = "en";
    private String fraction = "2";
    private String decimals = "2";

    /**
     * Positions at or past the list size are ignored. The row refresh is posted to the
     * RecyclerView so notifyItemChanged runs after the current callback returns, not while the
     * list may still be handling that row. The result is rebuilt right away.
     */
    @Override
    public void onItemToggled(boolean checked, final int position) {
        if (position < items.size()) {
            ColumnItem item = items.get(position);
            if (item != null) {
                item.setEnabled(checked);
                itemList.post(() -> refreshAfterToggle(position));
                buildResult();
            }
        }
    }

    /**
     * Redraws one row with its new enabled state. It is reached only through itemList.post.
     */
    private void refreshAfterToggle(int position) {
        itemAdapter.notifyItemChanged(position);
    }

    /**
     * The dialog reports back later, and the captured position is used once a new name arrives.
     */
    @Override
    public void onItemRenameRequested(final String currentName, final int position) {
        NameEditDialog dialog = NameEditDialog.newInstance(currentName);
        dialog.setResultListener(newName -> updateItemName(position, newName));
        dialog.show(getSupportFragmentManager(), "column_name");
    }

    @Override
    public void onItemsChanged() {
        buildResult();
    }

    /**
     * Null or empty names and out-of-range positions are dropped, so clearing the name in the
     * dialog leaves the column's display name as it was.
     */
    private void updateItemName(final int position, final String newName) {
        if (newName != null && !newName.isEmpty() && position < items.size()) {
            ColumnItem item = items.get(position);
            if (item != null) {
                item.setDisplayName(newName);
                itemList.post(() -> refreshAfterEdit(position));
                buildResult();
            }
        }
    }

    private void refreshAfterEdit(int position) {
        itemAdapter.notifyItemChanged(position);
    }

    /**
     * Shared by all switches. Which switch changed does not matter, because buildResult reads
     * every switch's current state.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        buildResult();
    }

    /**
     * Reads the "data" extra (a settings JSON array) and the "format" extra (the template name),
     * then wires the views. The template is loaded before the caller's settings are applied, so
     * the caller's values win.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_items);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String settingsStr = bundle.getString("data", null);
            templateName = bundle.getString("format", null);
            // A malformed settings string is logged in debug builds and then treated as absent.
            if (settingsStr != null) {
                try {
                    settingsJson = new JSONArray(settingsStr);
                } catch (JSONException e) {
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
        }

        itemList = findViewById(R.id.item_list);
        final NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(this);
        itemList.setLayoutManager(layoutManager);

        itemAdapter = new ItemAdapter(items, this);
        SwipeReorderCallback callback = new SwipeReorderCallback(itemAdapter);
        new ItemTouchHelper(callback).attachToRecyclerView(itemList);
        itemList.setAdapter(itemAdapter);
        itemList.setNestedScrollingEnabled(false);

        // Listeners are attached before loadTemplate. As a result, each setChecked there or in
        // applyInitialSettings that changes a switch's state already calls buildResult.
        logoWatermarkSwitch = findViewById(R.id.logo_watermark_item);
        logoWatermarkSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        paidIconSwitch = findViewById(R.id.paid_icon_item);
        paidIconSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        dueDateSwitch = findViewById(R.id.due_date_item);
        dueDateSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        paidDateSwitch = findViewById(R.id.paid_date_item);
        paidDateSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        validDateSwitch = findViewById(R.id.valid_date_item);
        validDateSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        selfSignSwitch = findViewById(R.id.self_sign_item);
        selfSignSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        receiverSignSwitch = findViewById(R.id.receiver_sign_item);
        receiverSignSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        taxSummarySwitch = findViewById(R.id.tax_summary_item);
        taxSummarySwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        paymentSummarySwitch = findViewById(R.id.payment_summary_item);
        paymentSummarySwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        amountInWordsSwitch = findViewById(R.id.amount_in_words_item);
        amountInWordsSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        showTotalSaveSwitch = findViewById(R.id.show_total_save_item);
        showTotalSaveSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        showQrCodeSwitch = findViewById(R.id.show_qr_code_item);
        showQrCodeSwitch.setOnCheckedChangeListener(CustomItemsActivity.this);

        dateFormatRow = findViewById(R.id.date_format_row);
        dateFormatText = findViewById(R.id.date_format_text);

        bgColorButton = findViewById(R.id.bg_color_button);
        titleColorButton = findViewById(R.id.title_color_button);

        previewButton = findViewById(R.id.item_preview_button);
        Button button = findViewById(R.id.save_button);

        headerSizeSpinner = findViewById(R.id.header_size_spinner);
        textSizeSpinner = findViewById(R.id.text_size_spinner);
        languageSpinner = findViewById(R.id.language_spinner);
        fractionSpinner = findViewById(R.id.fraction_spinner);
        decimalsSpinner = findViewById(R.id.decimals_spinner);

        colorPalette = getResources().getIntArray(R.array.color_palette);

        fontSizeOptions = getResources().getStringArray(R.array.font_size_options);
        languageCodes = getResources().getStringArray(R.array.language_codes);
        fractionOptions = getResources().getStringArray(R.array.fraction_options);
        decimalOptions = getResources().getStringArray(R.array.decimal_options);

        // The order matters. loadTemplate fills columnsJson and the defaults, then
        // applyInitialSettings overrides them and builds the item list from the patched columns.
        // Swapping the two calls would let the template overwrite the caller's settings.
        loadTemplate();
        applyInitialSettings();

        // Click and spinner listeners are attached only after the initial values are in place.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP reuses a preview activity already in the task by closing whatever sits
                // above it. The preview gets the template name and the unsaved settings.
                Intent previewIntent = new Intent(CustomItemsActivity.this, BillFormatReviewActivity.class);
                previewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                previewIntent.putExtra("format", templateName);
                if (resultJson != null) previewIntent.putExtra("data", resultJson.toString());
                startActivity(previewIntent);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a built result the activity still finishes but sets no result, so the
                // caller sees a cancelled result.
                if (resultJson != null) {
                    Intent output = new Intent();
                    output.putExtra("data", resultJson.toString());
                    setResult(Activity.RESULT_OK, output);
                }
                finish();
            }
        });

        bgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // Opens the picker with the current background color preselected.
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        colorPalette, Color.parseColor(bgColor), 4, 10);

                colorPickerDialog.setOnColorSelectedListener(new ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        // The mask drops the alpha byte and %06X pads to six hex digits, so a
                        // selected 0xFF0A0B0C becomes "#0A0B0C".
                        bgColor = String.format("#%06X", (0xFFFFFF & i));
                        bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
                        buildResult();
                    }
                });
                colorPickerDialog.show(fm, "color_picker");
            }
        });

        titleColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        colorPalette, Color.parseColor(titleColor), 4, 10);

                colorPickerDialog.setOnColorSelectedListener(new ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {
                        // Same conversion as for the background color: an opaque 0xFF00FF00
                        // becomes "#00FF00".
                        titleColor = String.format("#%06X", (0xFFFFFF & i));
                        titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
                        buildResult();
                    }
                });
                colorPickerDialog.show(fm, "color_picker");
            }
        });

        dateFormatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateFormatDialog();
            }
        });

        headerSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected item string itself is stored. selectFontSizes later looks these
                // values up in font_size_options, so the spinner's entries are expected to be
                // those same strings.
                headerSize = (String) headerSizeSpinner.getSelectedItem();
                buildResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                textSize = (String) textSizeSpinner.getSelectedItem();
                buildResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes language_codes directly, so the spinner's entries must line
                // up with that array in both length and order.
                language = languageCodes[i];
                buildResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        fractionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the same position-to-array mapping as the language spinner, here against
                // fraction_options.
                fraction = fractionOptions[i];
                buildResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        decimalsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the same position-to-array mapping as the language spinner, here against
                // decimal_options.
                decimals = decimalOptions[i];
                buildResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows a spinner of date formats, preselected on the current text. Only OK writes the choice
     * back and rebuilds the result; Cancel leaves everything as it was.
     */
    private void showDateFormatDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.date_format_title));
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.date_format_spinner_layout, null, false);
        builder.setView(dialogView);
        // This spinner lives in the dialog's own layout and only shares its id name with the
        // activity's date format text view.
        final Spinner dateSpinner = dialogView.findViewById(R.id.date_format_text);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                // The display string itself becomes the date format that buildResult sends.
                dateFormatText.setText(dateSpinner.getSelectedItem().toString());
                buildResult();
                d.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                d.dismiss();
            }
        });

        // Preselects by matching the shown text against date_format_display.
        String current = dateFormatText.getText().toString();
        dateSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.date_format_display)).indexOf(current));

        builder.show();
    }

    /**
     * Sorts in ascending order of the order field. For example, orders 3 and 1 give 2, so the item
     * with order 1 sorts first.
     */
    private static int compareByOrder(ColumnItem o1, ColumnItem o2) {
        return o1.getOrder() - o2.getOrder();
    }

    // Collects the current column and switch state into the result settings JSON.
    private void buildResult() {
        // Each item writes its enabled flag and order under its key, and its display name under
        // its name. These values override whatever loadTemplate or applyInitialSettings put in the
        // maps. While items is still empty, as during startup, the maps pass through unchanged.
        for (ColumnItem item : items) {
            String key = item.getKey();
            String value = item.getDisplayName();
            int order = item.getOrder();
            String name = item.getName();
            boolean val = item.isEnabled();

            displayNames.put(name, value);
            itemValues.put(key, val);
            itemOrders.put(key, order);
        }

        // All switch states and field values are read at call time, so this must run after every
        // change for resultJson to stay current.
        resultJson = new ReceiptSettings(displayNames, itemValues, itemOrders,
                logoWatermarkSwitch.isChecked(),
                paidIconSwitch.isChecked(),
                dueDateSwitch.isChecked(),
                paidDateSwitch.isChecked(),
                validDateSwitch.isChecked(),
                bgColor,
                titleColor,
                dateFormatText.getText().toString(),
                selfSignSwitch.isChecked(),
                receiverSignSwitch.isChecked(),
                taxSummarySwitch.isChecked(),
                headerSize,
                textSize,
                language,
                amountInWordsSwitch.isChecked(),
                fraction,
                decimals,
                paymentSummarySwitch.isChecked(),
                showTotalSaveSwitch.isChecked(),
                showQrCodeSwitch.isChecked()
        ).toJson();
    }

    /**
     * Turns columnsJson into ColumnItems. An entry that is missing any of the five fields, or has
     * one of the wrong type, is skipped. Items are appended without clearing the list, so this
     * relies on running once, from applyInitialSettings.
     */
    private void buildItemList() {
        if (columnsJson.length() > 0) {
            for (int i = 0; i < columnsJson.length(); i++) {
                try {
                    JSONObject jo = columnsJson.getJSONObject(i);
                    String key = jo.getString("item_key");
                    String value = jo.getString("display_name");
                    int order = jo.getInt("order");
                    boolean selected = jo.getBoolean("item_value");
                    String colName = jo.getString("item_name");
                    ColumnItem item = new ColumnItem(key, colName, value, order, selected);
                    items.add(item);
                } catch (JSONException e) {
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
            // Sorting here makes the row order follow the order values, which applyInitialSettings
            // may have changed from the template's. The adapter is then told that the whole list
            // changed.
            Collections.sort(items, (o1, o2) -> compareByOrder(o1, o2));
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the whole asset at once, sizing the buffer by available(), and decodes it as UTF-8. It
     * returns null if the asset cannot be opened or read.
     */
    private String readTemplatesSettings() {
        String json = null;
        try {
            InputStream is = getAssets().open("templates_settings.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    // Applies the default settings of the selected template from the bundled asset.
    private void loadTemplate() {
        String json = readTemplatesSettings();
        // With no template name or no asset, the field defaults stay and columnsJson is left
        // empty.
        if (templateName != null && json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray array = obj.getJSONArray("templates");

                // Only the first template whose name equals templateName is used, because the loop
                // stops there.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    String name = jo.getString("name");
                    if (templateName.equals(name)) {
                        columnsJson = jo.getJSONArray("columns");
                        for (int c = 0; c < columnsJson.length(); c++) {
                            JSONObject col = columnsJson.getJSONObject(c);
                            String colName = col.getString("item_name");
                            boolean selected = col.getBoolean("item_value");
                            String key = col.getString("item_key");
                            int order = col.getInt("order");

                            itemValues.put(key, selected);
                            // Display names start out equal to the column names until the caller's
                            // settings or a rename change them.
                            displayNames.put(colName, colName);
                            itemOrders.put(key, order);
                        }

                        // These setChecked calls fire onCheckedChanged whenever a state changes,
                        // which rebuilds the result while items is still empty.
                        logoWatermarkSwitch.setChecked(jo.getBoolean("logo_watermark"));
                        paidIconSwitch.setChecked(jo.getBoolean("paid_icon"));
                        dueDateSwitch.setChecked(jo.getBoolean("due_date"));
                        paidDateSwitch.setChecked(jo.getBoolean("paid_date"));
                        validDateSwitch.setChecked(jo.getBoolean("valid_date"));

                        selfSignSwitch.setChecked(jo.getBoolean("self_sign"));
                        receiverSignSwitch.setChecked(jo.getBoolean("receiver_sign"));
                        taxSummarySwitch.setChecked(jo.getBoolean("tax_summary"));
                        amountInWordsSwitch.setChecked(jo.getBoolean("amount_in_words"));

                        bgColor = jo.getString("bg_color");
                        bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
                        titleColor = jo.getString("title_color");
                        titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
                        dateFormatText.setText(jo.getString("date_format"));

                        headerSize = jo.getString("header_size");
                        textSize = jo.getString("text_size");
                        language = jo.getString("language");
                        fraction = jo.getString("fraction");
                        decimals = jo.getString("decimals");

                        paymentSummarySwitch.setChecked(jo.getBoolean("payment_summary"));
                        showTotalSaveSwitch.setChecked(jo.getBoolean("show_total_save"));
                        showQrCodeSwitch.setChecked(jo.getBoolean("show_qr_code"));
                        break;
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped key ends the whole load here. Values applied before the
                // failing key remain, and later ones keep their defaults.
                e.printStackTrace();
            }
        }
    }

    // Overrides the template defaults with the settings passed in by the caller, if any.
    private void applyInitialSettings() {
        // Without caller settings the template values stand unchanged, but the spinners, the item
        // list and the preview button are still set up below.
        if (settingsJson != null) {
            ReceiptSettings settings = new ReceiptSettings(settingsJson);

            bgColor = settings.getBgColor();
            titleColor = settings.getTitleColor();
            bgColorButton.setBackgroundColor(Color.parseColor(bgColor));
            titleColorButton.setBackgroundColor(Color.parseColor(titleColor));
            String dateFormat = settings.getDateFormat();
            if (dateFormat != null) {
                dateFormatText.setText(dateFormat);
            }

            headerSize = settings.getHeaderSize();
            textSize = settings.getTextSize();
            language = settings.getLanguage();
            fraction = settings.getFraction();
            decimals = settings.getDecimals();

            // The maps are replaced, not merged, so template entries absent from the settings are
            // dropped from them. columnsJson still carries those template values, and buildResult
            // adds each item's values back on its next run.
            itemValues = settings.getItemValues();
            displayNames = settings.getDisplayNames();
            itemOrders = settings.getItemOrders();

            // Patches each template column with the caller's value for its key or name, so
            // buildItemList creates items with the saved enabled state, order and display name. A
            // value missing from the settings keeps the template's, and a column that fails to
            // parse is left as it is.
            for (int c = 0; c < columnsJson.length(); c++) {
                try {
                    JSONObject col = columnsJson.getJSONObject(c);
                    String key = col.getString("item_key");
                    String colName = col.getString("item_name");
                    if (itemValues.get(key) != null)
                        col.put("item_value", itemValues.get(key));
                    if (itemOrders.get(key) != null)
                        col.put("order", itemOrders.get(key));
                    if (displayNames.get(colName) != null)
                        col.put("display_name", displayNames.get(colName));
                } catch (JSONException e) {
                }
            }

            logoWatermarkSwitch.setChecked(settings.isLogoWatermark());
            paidIconSwitch.setChecked(settings.isPaidIcon());
            dueDateSwitch.setChecked(settings.isDueDate());
            paidDateSwitch.setChecked(settings.isPaidDate());
            validDateSwitch.setChecked(settings.isValidDate());

            selfSignSwitch.setChecked(settings.isSelfSign());
            receiverSignSwitch.setChecked(settings.isReceiverSign());
            taxSummarySwitch.setChecked(settings.isTaxSummary());
            amountInWordsSwitch.setChecked(settings.isAmountInWords());

            paymentSummarySwitch.setChecked(settings.isPaymentSummary());
            showTotalSaveSwitch.setChecked(settings.isShowTotalSave());
            showQrCodeSwitch.setChecked(settings.isShowQrCode());
        }
        // Spinners are positioned only now, after the template and the settings have settled the
        // field values.
        selectFontSizes();
        selectLanguage();
        selectFraction();
        selectDecimals();

        buildItemList();

        if ("Template_Receipt".equals(templateName)) {
            previewButton.setVisibility(View.GONE);
        }
    }

    /**
     * indexOf gives -1 for a value not in the array, and the spinner then keeps its current
     * selection. For example, if headerSize sits at index 2 of font_size_options, the header
     * spinner moves to position 2.
     */
    private void selectFontSizes() {
        int pos = Arrays.asList(fontSizeOptions).indexOf(headerSize);
        if (pos >= 0) {
            headerSizeSpinner.setSelection(pos);
        }
        pos = Arrays.asList(fontSizeOptions).indexOf(textSize);
        if (pos >= 0) {
            textSizeSpinner.setSelection(pos);
        }
    }

    /**
     * Uses the same lookup as selectFontSizes, here against language_codes.
     */
    private void selectLanguage() {
        int pos = Arrays.asList(languageCodes).indexOf(language);
        if (pos >= 0) {
            languageSpinner.setSelection(pos);
        }
    }

    private void selectFraction() {
        int pos = Arrays.asList(fractionOptions).indexOf(fraction);
        if (pos >= 0) {
            fractionSpinner.setSelection(pos);
        }
    }

    private void selectDecimals() {
        int pos = Arrays.asList(decimalOptions).indexOf(decimals);
        if (pos >= 0) {
            decimalsSpinner.setSelection(pos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setting a result, so the caller gets RESULT_CANCELED and unsaved
        // edits are dropped. The super call still runs afterwards.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

}
