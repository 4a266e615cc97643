/*
 * Holds the print settings of one bill format and converts them to and from a JSON array of
 * name/value records. The array constructor first gathers the records into one object, then reads
 * each setting by name with a default. toJson writes every setting back as one record each, in a
 * fixed order. A null string setting is written as JSON null and comes back null, because the
 * reader skips null values; booleans come back as written. All fields are final, so changing a
 * setting means building a new instance.
 */
package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The print settings of a bill format. As JSON it is an array of {"name": ..., "value": ...}
 * records, one per setting; the column maps are objects (headings by column name, on/off and
 * order by column key).
 */
public class ReceiptSettings {
    /**
     * Column headings keyed by column name. Values keep the JSON types the record held. The
     * getters return these maps themselves, so a caller that changes one changes this instance.
     */
    private final HashMap displayNames;
    /**
     * On/off flags per column key.
     */
    private final HashMap itemValues;
    /**
     * Order per column key.
     */
    private final HashMap itemOrders;
    private final boolean logoWatermark, paidIcon, dueDate, paidDate, validDate;
    private final String bgColor, titleColor, dateFormat;
    private final boolean selfSign, receiverSign, taxSummary;
    private final String headerSize, textSize, language;
    private final boolean amountInWords;
    private final String fraction, decimals;
    private final boolean paymentSummary, showTotalSave, showQrCode;

    public ReceiptSettings(HashMap displayNames, HashMap itemValues, HashMap itemOrders,
                           boolean logoWatermark, boolean paidIcon, boolean dueDate, boolean paidDate,
                           boolean validDate, String bgColor, String titleColor, String dateFormat,
                           boolean selfSign, boolean receiverSign, boolean taxSummary, String headerSize,
                           String textSize, String language, boolean amountInWords, String fraction,
                           String decimals, boolean paymentSummary, boolean showTotalSave,
                           boolean showQrCode) {
        this.displayNames = displayNames;
        this.itemValues = itemValues;
        this.itemOrders = itemOrders;
        this.logoWatermark = logoWatermark;
        this.paidIcon = paidIcon;
        this.dueDate = dueDate;
        this.paidDate = paidDate;
        this.validDate = validDate;
        this.bgColor = bgColor;
        this.titleColor = titleColor;
        this.dateFormat = dateFormat;
        this.selfSign = selfSign;
        this.receiverSign = receiverSign;
        this.taxSummary = taxSummary;
        this.headerSize = headerSize;
        this.textSize = textSize;
        this.language = language;
        this.amountInWords = amountInWords;
        this.fraction = fraction;
        this.decimals = decimals;
        this.paymentSummary = paymentSummary;
        this.showTotalSave = showTotalSave;
        this.showQrCode = showQrCode;
    }

    /** Reads the array toJson writes; a setting that is missing reads as null or false. */
    public ReceiptSettings(JSONArray json) {
        // Flattening the records into one object lets each setting be read by name, in any order.
        // A later record with the same name overwrites an earlier one.
        JSONObject values = new JSONObject();
        for (int i = 0; i < json.length(); i++) {
            JSONObject record = json.optJSONObject(i);
            // a record without a name or with a null value leaves that setting unset
            if (record != null && record.has("name") && !record.isNull("value")) {
                try {
                    // get keeps the raw value, so a nested object stays a JSONObject for toMap to
                    // walk.
                    values.put(record.getString("name"), record.get("value"));
                } catch (JSONException e) {
                    // A record that fails is skipped, and that setting falls back to its default
                    // below.
                    if (AppUtils.DEBUG) e.printStackTrace();
                }
            }
        }
        // A setting that is missing or not an object gives an empty map, never null.
        displayNames = toMap(values.optJSONObject("display_names"));
        itemValues = toMap(values.optJSONObject("item_values"));
        itemOrders = toMap(values.optJSONObject("item_orders"));
        // optBoolean reads false when the setting is absent.
        logoWatermark = values.optBoolean("logo_watermark");
        paidIcon = values.optBoolean("paid_icon");
        dueDate = values.optBoolean("due_date");
        paidDate = values.optBoolean("paid_date");
        validDate = values.optBoolean("valid_date");
        // The null fallback makes an absent setting read as null instead of "".
        bgColor = values.optString("bg_color", null);
        titleColor = values.optString("title_color", null);
        dateFormat = values.optString("date_format", null);
        selfSign = values.optBoolean("self_sign");
        receiverSign = values.optBoolean("receiver_sign");
        taxSummary = values.optBoolean("tax_summary");
        headerSize = values.optString("header_size", null);
        textSize = values.optString("text_size", null);
        language = values.optString("language", null);
        amountInWords = values.optBoolean("amount_in_words");
        fraction = values.optString("fraction", null);
        decimals = values.optString("decimals", null);
        paymentSummary = values.optBoolean("payment_summary");
        showTotalSave = values.optBoolean("show_total_save");
        showQrCode = values.optBoolean("show_qr_code");
    }

    /**
     * Copies only the top-level keys; nested values are shared with the source object.
     */
    private static HashMap toMap(JSONObject object) {
        HashMap map = new HashMap();
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.opt(key));
            }
        }
        return map;
    }

    private static void add(JSONArray array, String name, Object value) {
        try {
            // A null becomes JSONObject.NULL, so every setting still gets a record. The reader
            // skips such records, so the setting reads back as null.
            array.put(new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value));
        } catch (JSONException e) {
            // names are fixed and values are JSON types, so nothing is refused here
        }
    }

    /**
     * Writes all settings, including false and null ones, so the array always holds the same set
     * of names.
     */
    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        // Wraps the map's entries as a JSON object, so the reader's optJSONObject finds it.
        add(array, "display_names", new JSONObject(displayNames));
        add(array, "item_values", new JSONObject(itemValues));
        add(array, "item_orders", new JSONObject(itemOrders));
        add(array, "logo_watermark", logoWatermark);
        add(array, "paid_icon", paidIcon);
        add(array, "due_date", dueDate);
        add(array, "paid_date", paidDate);
        add(array, "valid_date", validDate);
        add(array, "bg_color", bgColor);
        add(array, "title_color", titleColor);
        add(array, "date_format", dateFormat);
        add(array, "self_sign", selfSign);
        add(array, "receiver_sign", receiverSign);
        add(array, "tax_summary", taxSummary);
        add(array, "header_size", headerSize);
        add(array, "text_size", textSize);
        add(array, "language", language);
        add(array, "amount_in_words", amountInWords);
        add(array, "fraction", fraction);
        add(array, "decimals", decimals);
        add(array, "payment_summary", paymentSummary);
        add(array, "show_total_save", showTotalSave);
        add(array, "show_qr_code", showQrCode);
        return array;
    }

    public HashMap getDisplayNames() {
        return displayNames;
    }

    public HashMap getItemValues() {
        return itemValues;
    }

    public HashMap getItemOrders() {
        return itemOrders;
    }

    public boolean isLogoWatermark() {
        return logoWatermark;
    }

    public boolean isPaidIcon() {
        return paidIcon;
    }

    public boolean isDueDate() {
        return dueDate;
    }

    public boolean isPaidDate() {
        return paidDate;
    }

    public boolean isValidDate() {
        return validDate;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public boolean isSelfSign() {
        return selfSign;
    }

    public boolean isReceiverSign() {
        return receiverSign;
    }

    public boolean isTaxSummary() {
        return taxSummary;
    }

    public String getHeaderSize() {
        return headerSize;
    }

    public String getTextSize() {
        return textSize;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isAmountInWords() {
        return amountInWords;
    }

    public String getFraction() {
        return fraction;
    }

    public String getDecimals() {
        return decimals;
    }

    public boolean isPaymentSummary() {
        return paymentSummary;
    }

    public boolean isShowTotalSave() {
        return showTotalSave;
    }

    public boolean isShowQrCode() {
        return showQrCode;
    }
}
