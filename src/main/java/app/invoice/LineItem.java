/*
 * Models one catalogue item that carries two separate price sides: a rate with its own discount
 * and taxes, and an amount with its own discount and taxes. Discounts are kept as JSON object text
 * and taxes as JSON array text. Each getter that reads them parses that text again and falls back
 * to 0, 1 or null when parsing fails. Setting a price, discount or tax on either side runs that
 * side's refresh step. The refresh rebuilds the discount from the current base, then hands the
 * discounted base and the tax array to ChargeCalculator. Items convert to JSON (amount side nested
 * under "p_price"), to an ItemRecord, to a one-side BillLineItem and through a Parcel, and compare
 * equal by itemToken alone.
 */
package app.invoice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

import app.util.AppUtils;
import app.util.ChargeCalculator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable uses default field serialization, while the Parcelable path writes every field by
 * hand in writeToParcel and reads it back in the private Parcel constructor.
 */
public class LineItem implements Serializable, Parcelable {

    /**
     * Read from "publish" by the JSON constructor, but toJson does not write it.
     */
    private boolean published = false;
    private String itemCode;
    private String name;
    /**
     * Boxed so it can be null after the all-field constructor or a Parcel; toJson omits it when
     * null, and writeValue carries the null across a Parcel.
     */
    private Double rate;
    /**
     * JSON object text in one of two shapes: one with "discount", "discount_type" and
     * "discount_value", or the shape computeRateDiscount builds with "value", "type", "rate" and
     * "position". Readers pick the shape by which keys are null.
     */
    private String rateDiscount;
    private String amountDiscount;
    /**
     * JSON array text. Entries with "type" 0 add their "percent" on top of the base, and entries
     * with "type" 1 have their "value" subtracted by the deductions getters.
     */
    private String rateTax;
    private String amountTax;
    private String itemToken;
    private String description;
    private boolean service;
    private double amount;
    private String unit;
    private String hsn;
    private String barcode;
    /**
     * ordinal, version and timestamp never go to or come from JSON; they travel only through the
     * Parcel, ItemRecord and the all-field constructor.
     */
    private int ordinal;
    private int version = 0;
    private long timestamp = 0L;

    public double getAmount() {
        return amount;
    }

    public double getRate() {
        return rate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemCode);
        dest.writeString(name);
        // writeValue tags the value with its type, so a null rate survives the round trip, which
        // writeDouble could not do.
        dest.writeValue(rate);
        dest.writeDouble(amount);
        dest.writeInt(ordinal);
        dest.writeString(unit);
        dest.writeString(rateDiscount);
        dest.writeString(amountDiscount);
        dest.writeString(rateTax);
        dest.writeString(amountTax);
        dest.writeString(itemToken);
        dest.writeString(description);
        dest.writeByte((byte) (service ? 1 : 0));
        dest.writeByte((byte) (published ? 1 : 0));
        dest.writeString(hsn);
        dest.writeString(barcode);
        dest.writeInt(version);
        dest.writeLong(timestamp);
    }

    public void setRate(Double rate) {
        // Storing first matters because refreshRateDerived reads the field to rebuild the discount
        // and tax base.
        this.rate = rate;
        refreshRateDerived();
    }

    /**
     * Used by the platform to rebuild items from a Parcel through the private constructor below.
     */
    public static final Creator<LineItem> CREATOR = new Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel in) {
            return new LineItem(in);
        }

        @Override
        public LineItem[] newArray(int size) {
            return new LineItem[size];
        }
    };

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    /**
     * Each call parses the stored text afresh, so editing the returned object does not change this
     * item; gives null when unset or malformed.
     */
    public JSONObject getRateDiscountObject() {
        if (rateDiscount != null) {
            try {
                return new JSONObject(rateDiscount);
            } catch (JSONException exception) {
                return null;
            }
        }
        return null;
    }

    public JSONObject getAmountDiscountObject() {
        if (amountDiscount != null) {
            try {
                return new JSONObject(amountDiscount);
            } catch (JSONException exception) {
                return null;
            }
        }

        return null;
    }

    /**
     * Computes the discount on this item's rate as a percentage.
     *
     * @return percent discount value on this item.
     */
    public double computeRateDiscountPercent() {
        // A missing discount leaves this 0.
        double value = 0.0f;
        if (rateDiscount == null) return value;

        try {
            JSONObject jsonObject = new JSONObject(rateDiscount);
            // Key choice: a null "discount" means the computeRateDiscount shape, whose "rate" key
            // already holds the percent. A "discount_type" of 1 means "discount" holds the
            // percent. Any other type treats "discount_value" as a fixed sum and converts it, e.g.
            // rate 200 and "30.00" give 100 * 30 / 200 = 15.
            String rateKey = "discount";
            if (jsonObject.isNull("discount")) {
                rateKey = "rate";
            } else if (jsonObject.getInt("discount_type") != 1) {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setGroupingUsed(false);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                double discountValue = numberFormat.parse(jsonObject.getString("discount_value")).doubleValue();
                double rate = getRate();
                // A zero or negative rate leaves the result at 0 instead of dividing by it.
                if (rate > 0) {
                    value = 100.0f * (discountValue / rate);
                }
                return value;
            }
            value = jsonObject.getDouble(rateKey);
        } catch (JSONException | ParseException exception) {
            // A missing "discount_type", a missing key or an unparsable number all end here with
            // 0.
            value = 0.0f;
        }

        return value;
    }

    /**
     * Same key rules as computeRateDiscountPercent but against the amount, e.g. amount 500 with a
     * fixed "50.00" gives 10 percent.
     */
    public double computeAmountDiscountPercent() {
        double value = 0.0f;
        if (amountDiscount == null) return value;

        try {
            JSONObject jsonObject = new JSONObject(amountDiscount);
            String rateKey = "discount";
            if (jsonObject.isNull("discount")) {
                rateKey = "rate";
            } else if (jsonObject.getInt("discount_type") != 1) {
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setGroupingUsed(false);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                double discountValue = numberFormat.parse(jsonObject.getString("discount_value")).doubleValue();
                double amount = getAmount();
                if (amount > 0) {
                    value = 100.0f * (discountValue / amount);
                }
                return value;
            }
            value = jsonObject.getDouble(rateKey);
        } catch (JSONException | ParseException exception) {
            value = 0.0f;
        }

        return value;
    }

    /**
     * The first shape stores the fixed sum as text under "discount_value"; the computed shape
     * stores it as a number under "value", e.g. {"value":50.0,...} gives 50. Unset or unreadable
     * text gives 0.
     */
    public double getAmountDiscountValue() {
        if (amountDiscount != null) {
            try {
                JSONObject jsonObject = new JSONObject(amountDiscount);
                if (jsonObject.isNull("discount_value")) {
                    return jsonObject.getDouble("value");
                }
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setGroupingUsed(false);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);

                // The fraction-digit and rounding settings shape formatting only; parse keeps
                // every digit, so "12.345" yields 12.345.
                return numberFormat.parse(jsonObject.getString("discount_value")).doubleValue();
            } catch (JSONException | ParseException exception) {
                return 0.0f;
            }
        }

        return 0.0f;
    }

    /**
     * Reads "discount_type" or, when that is null, the computed shape's "type". Defaults to 1 when
     * unset or unreadable, so the refresh step treats no discount as a percentage.
     */
    public int getAmountDiscountType() {
        if (amountDiscount != null) {
            try {
                JSONObject jsonObject = new JSONObject(amountDiscount);
                String rateKey = jsonObject.isNull("discount_type")?"type":"discount_type";
                return jsonObject.getInt(rateKey);
            } catch (JSONException exception) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Rate-side twin of getAmountDiscountValue, with the same key fallback and 0 on failure.
     */
    public double getRateDiscountValue() {
        if (rateDiscount != null) {
            try {
                JSONObject jsonObject = new JSONObject(rateDiscount);
                if (jsonObject.isNull("discount_value")) {
                    return jsonObject.getDouble("value");
                }
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setGroupingUsed(false);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);

                return numberFormat.parse(jsonObject.getString("discount_value")).doubleValue();
            } catch (JSONException | ParseException exception) {
                return 0.0f;
            }
        }

        return 0.0f;
    }

    /**
     * Rate-side twin of getAmountDiscountType, defaulting to 1.
     */
    public int getRateDiscountType() {
        if (rateDiscount != null) {
            try {
                JSONObject jsonObject = new JSONObject(rateDiscount);
                String rateKey = jsonObject.isNull("discount_type")?"type":"discount_type";
                return jsonObject.getInt(rateKey);
            } catch (JSONException exception) {
                return 1;
            }
        }
        return 1;
    }

    public String getRateDiscount() {
        return rateDiscount;
    }

    public String getAmountDiscount() {
        return amountDiscount;
    }

    public void setRateDiscount(JSONObject rateDiscount) {
        // The refresh then rewrites this text into the computed shape whenever its type is
        // positive. With rate 200, {"discount":10,"discount_type":1,...} becomes
        // {"value":20,"type":1,"rate":10,"position":"pre"}.
        this.rateDiscount = rateDiscount != null ? rateDiscount.toString() : null;
        refreshRateDerived();
    }

    /**
     * Adds the summed "percent" of every type 0 tax to the undiscounted amount, e.g. 100 with
     * taxes of 5 and 12 percent gives 117. Entries missing a key are skipped one by one.
     */
    public double getAmountWithTax() {
        double amount = getAmount();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        double taxPercent = 0.0d;
        JSONArray jsonArray = getAmountTaxArray();
        if (jsonArray != null && jsonArray.length() > 0) {
            double taxValue;
            JSONObject jsonObject;
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    jsonObject = jsonArray.getJSONObject(j);
                    taxValue = jsonObject.getDouble("percent");
                    int type = jsonObject.getInt("type");
                    if (type == 0) {
                        taxPercent += taxValue;
                    }
                } catch (JSONException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
            // Applied only for a non-empty array; otherwise the raw amount comes back.
            amount = amount * (1 + (taxPercent / 100.0f));
        }

        return amount;
    }

    /**
     * Amount minus its discount minus each type 1 tax "value", e.g. 100 - 10 - 5 = 85. A negative
     * amount returns 0. The catch sits outside the loop, so a malformed entry ends it and keeps
     * whatever was subtracted before.
     */
    public double getAmountDeductions() {
        double amount = 0.0f;
        if (this.amount >= 0) {
            amount = 1.0f * this.amount;
            amount = amount - getAmountDiscountValue();
            // taxes
            if (amountTax != null) {
                try {
                    JSONArray taxArray = new JSONArray(amountTax);
                    for (int j = 0; j < taxArray.length(); j++) {
                        JSONObject taxObject = taxArray.getJSONObject(j);
                        int type = taxObject.getInt("type");
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                        // Grouping is left on here, so text such as "1,250.50" parses as 1250.5.
                        double value = numberFormat.parse(taxObject.getString("value")).doubleValue();
                        if (type == 1) {
                            amount -= value;
                        }
                    }
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Rate-side twin of getAmountDeductions: rate minus its discount minus each type 1 tax
     * "value", with 0 for a negative rate.
     */
    public double getRateDeductions() {
        double amount = 0.0f;
        if (rate >= 0) {
            amount = 1.0f * rate;
            amount = amount - getRateDiscountValue();
            // taxes
            if (rateTax != null) {
                try {
                    JSONArray taxArray = new JSONArray(rateTax);
                    for (int j = 0; j < taxArray.length(); j++) {
                        JSONObject taxObject = taxArray.getJSONObject(j);
                        int type = taxObject.getInt("type");
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                        double value = numberFormat.parse(taxObject.getString("value")).doubleValue();
                        if (type == 1) {
                            amount -= value;
                        }
                    }
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Rate-side twin of getAmountWithTax: undiscounted rate raised by the summed type 0 percents.
     */
    public double getRateWithTax() {
        double amount = getRate();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        double taxPercent = 0.0d;
        JSONArray jsonArray = getRateTaxArray();
        if (jsonArray != null && jsonArray.length() > 0) {
            double taxValue;
            JSONObject jsonObject;
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    jsonObject = jsonArray.getJSONObject(j);
                    taxValue = jsonObject.getDouble("percent");
                    int type = jsonObject.getInt("type");
                    if (type == 0) {
                        taxPercent += taxValue;
                    }
                } catch (JSONException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
            amount = amount * (1 + (taxPercent / 100.0f));
        }

        return amount;
    }

    /**
     * Discounted amount raised by the summed type 0 percents, e.g. (100 - 10) * 1.18 = 106.2 for
     * one 18 percent tax. Unlike getAmountWithTax, the discount is taken off first.
     */
    public Double getAmountTaxTotal() {
        double taxTotalPercent = 0.0d;
        double amount = 0.0f;
        if (this.amount >= 0) {
            amount = 1.0f * this.amount;
            amount = amount - getAmountDiscountValue();
            // taxes
            if (amountTax != null) {
                try {
                    JSONArray taxArray = new JSONArray(amountTax);
                    for (int j = 0; j < taxArray.length(); j++) {
                        JSONObject taxObject = taxArray.getJSONObject(j);
                        taxObject.getInt("type");
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                        double value = taxObject.getDouble("percent");
                        int type = taxObject.getInt("type");
                        if (type == 0) {
                            taxTotalPercent += value;
                        }

                    }
                } catch (JSONException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
            // Written as percent / 100 * base + base, the same as base * (1 + percent / 100).
            amount = taxTotalPercent / 100.0f * amount + amount;
        }
        return amount;
    }

    /**
     * Rate-side twin of getAmountTaxTotal: (rate - rate discount) * (1 + type 0 percents / 100).
     */
    public Double getRateTaxTotal() {
        double taxTotalPercent = 0.0d;
        double amount = 0.0f;
        if (rate >= 0) {
            amount = 1.0f * rate;
            amount = amount - getRateDiscountValue();
            // taxes
            if (rateTax != null) {
                try {
                    JSONArray taxArray = new JSONArray(rateTax);
                    for (int j = 0; j < taxArray.length(); j++) {
                        JSONObject taxObject = taxArray.getJSONObject(j);
                        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
                        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                        double value = taxObject.getDouble("percent");
                        int type = taxObject.getInt("type");
                        if (type == 0) {
                            taxTotalPercent += value;
                        }

                    }
                } catch (JSONException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
            amount = taxTotalPercent / 100.0f * amount + amount;
        }
        return amount;
    }

    public void setRateTax(JSONArray rateTax) {
        // Null clears the taxes; the refresh step then recomputes them against the discounted
        // rate.
        this.rateTax = rateTax != null ? rateTax.toString() : null;
        refreshRateDerived();
    }

    public void setAmount(double amount) {
        // Triggers the amount-side refresh, so discount and tax values follow the new base.
        this.amount = amount;
        refreshAmountDerived();
    }

    public void setAmountTax(JSONArray amountTax) {
        this.amountTax = amountTax != null ? amountTax.toString() : null;
        refreshAmountDerived();
    }

    /**
     * Sums the text "value" of type 0 taxes only, or of every entry when includeExclusive is true.
     * The type comes from Tax; a bad entry is skipped and the loop goes on.
     */
    public double getAmountValueSum(boolean includeExclusive) {
        double sum = 0;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        JSONArray jsonArray = getAmountTaxArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Tax tax = new Tax(jsonObject);
                    if (tax.getType() == 0 || includeExclusive) {
                        sum += numberFormat.parse(jsonObject.getString("value")).doubleValue();
                    }
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Sums the value of every entry whatever its type, taken through Tax.getValue and parsed with
     * grouping allowed.
     */
    public double getAmountTaxSum() {
        double sum = 0;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        JSONArray jsonArray = getAmountTaxArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Tax tax = new Tax(jsonObject);
                    sum += numberFormat.parse(tax.getValue()).doubleValue();
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Rate-side twin of getAmountValueSum.
     */
    public double getRateValueSum(boolean includeExclusive) {
        double sum = 0;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        JSONArray jsonArray = getRateTaxArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Tax tax = new Tax(jsonObject);
                    if (tax.getType() == 0 || includeExclusive) {
                        sum += numberFormat.parse(jsonObject.getString("value")).doubleValue();
                    }
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Rate-side twin of getAmountTaxSum.
     */
    public double getRateTaxSum() {
        double sum = 0;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        JSONArray jsonArray = getRateTaxArray();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Tax tax = new Tax(jsonObject);
                    sum += numberFormat.parse(tax.getValue()).doubleValue();
                } catch (JSONException | ParseException exception) {
                    if (AppUtils.DEBUG) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return sum;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * A fresh parse on each call, null when unset or malformed; the refresh step serializes back
     * this same instance after ChargeCalculator has seen it.
     */
    public JSONArray getRateTaxArray() {
        if (rateTax != null) {
            try {
                return new JSONArray(rateTax);
            } catch (JSONException exception) {
                return null;
            }
        }
        return null;
    }

    public JSONArray getAmountTaxArray() {
        if (amountTax != null) {
            try {
                return new JSONArray(amountTax);
            } catch (JSONException exception) {
                return null;
            }
        }
        return null;
    }

    public String getRateTax() {
        return rateTax;
    }

    public String getAmountTax() {
        return amountTax;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Passes every stored field, including ordinal, version and timestamp, with the context last.
     */
    public ItemRecord toEntity(Context context) {
        return new ItemRecord(getItemCode(), getName(), getRate()
                , getUnit(), getRateDiscount(), getRateTax(), getItemToken(), getDescription(), getHsn(), isService(),
                getAmount(), getAmountDiscount(), getAmountTax(), isPublished(), getBarcode(), getOrdinal(), getVersion(),
                getTimestamp(), context
        );
    }

    public boolean isService() {
        return service;
    }

    public String getBarcode() {
        return barcode;
    }


    /**
     * Stores everything as given with no refresh. The discount and tax strings must already be
     * JSON text for the getters to read them.
     */
    public LineItem(String itemCode, String name, Double rate, String unit
            , String rateDiscount, String rateTax, String itemToken, String description
            , String hsn, boolean service, double amount
            , String amountDiscount, String amountTax, boolean isPublished, String barcode
            , int ordinal, int version, long timestamp) {
        this.itemCode = itemCode;
        this.name = name;
        this.rate = rate;
        this.rateDiscount = rateDiscount;
        this.rateTax = rateTax;
        this.unit = unit;
        this.itemToken = itemToken;
        this.description = description;
        this.hsn = hsn;
        this.service = service;
        this.amount = amount;
        this.amountDiscount = amountDiscount;
        this.amountTax = amountTax;
        this.published = isPublished;
        this.barcode = barcode;
        this.ordinal = ordinal;
        this.version = version;
        this.timestamp = timestamp;
    }


    /**
     * The rate side is read, and the amount side from "p_price" (the object getPriceJson
     * writes) when present. ordinal, version and timestamp keep their defaults. Absent or JSON-null keys give null, 0.0 for rate and false
     * for the flags. A type mismatch, such as a string under "tax", throws JSONException, which is
     * swallowed. Every field after it then keeps its default.
     */
    public LineItem(JSONObject jsonObject) {
        try {

            itemToken = jsonObject.isNull("itemtoken")?null:jsonObject.getString("itemtoken");

            itemCode = (jsonObject.isNull("item_code")) ? null : jsonObject.getString("item_code");

            name = (jsonObject.isNull("name")) ? null : jsonObject.getString("name");

            rate = (jsonObject.isNull("rate")) ? 0.0f : jsonObject.getDouble("rate");

            // Kept as the object's text in whatever shape it arrives; no refresh runs here.
            JSONObject discount1 = (jsonObject.isNull("discount1")) ? null :
                    jsonObject.getJSONObject("discount1");
            rateDiscount = discount1 != null ? discount1.toString() : null;

            unit = (jsonObject.isNull("unit")) ? null :
                    jsonObject.getString("unit");

            JSONArray taxes = (jsonObject.isNull("tax")) ? null :
                    jsonObject.getJSONArray("tax");
            rateTax = taxes != null ? taxes.toString() : null;

            description = (jsonObject.isNull("item_desc")) ? null :
                    jsonObject.getString("item_desc");

            hsn = (jsonObject.isNull("item_hsn")) ? null :
                    jsonObject.getString("item_hsn");


            service = !jsonObject.isNull("is_service") && jsonObject.getBoolean("is_service");

            published = !jsonObject.isNull("publish") && jsonObject.getBoolean("publish");

            barcode = !jsonObject.isNull("barcode") ? jsonObject.getString("barcode") : null;

            // optJSONObject gives null when "p_price" is absent or not an object, leaving amount
            // at 0 and the amount discount and taxes null.
            JSONObject purchase = jsonObject.optJSONObject("p_price");
            if (purchase != null) {
                // A missing "rate" inside "p_price" gives 0.
                amount = purchase.optDouble("rate", 0);
                amountDiscount = purchase.isNull("discount1") ? null : purchase.getJSONObject("discount1").toString();
                amountTax = purchase.isNull("tax") ? null : purchase.getJSONArray("tax").toString();
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Mirrors the top-level keys ("rate", "discount1", "tax") for the amount side, so the JSON
     * constructor can read it back from "p_price".
     */
    public JSONObject getPriceJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("rate", amount);
            if (amountDiscount != null) {
                // Malformed discount text throws here and skips the "tax" key below.
                JSONObject discountObject = new JSONObject(amountDiscount);
                object.put("discount1", discountObject);
            }

            if (amountTax != null) {
                JSONArray taxArray = new JSONArray(amountTax);
                object.put("tax", taxArray);
            }
        } catch (JSONException exception) {
            if (AppUtils.DEBUG) {
                exception.printStackTrace();
            }
        }

        // "rate" goes in first, so null returns only when that put fails, as for a NaN or infinite
        // amount that JSONObject rejects.
        return object.length() == 0 ? null : object;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getHsn() {
        return hsn;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the token alone, so two items with null tokens are equal; hashCode uses the
        // same field to stay consistent.
        return obj != null && (obj instanceof LineItem)
                && Objects.equals(itemToken, ((LineItem)obj).itemToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemToken);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getItemToken() {
        return itemToken;
    }

    public void setItemToken(String itemToken) {
        this.itemToken = itemToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPublished() {
        return published;
    }

    public void applyRateDiscount(int discountType, double discountValue) {
        // setRateDiscount then runs the refresh, which rebuilds the same object from the same
        // rate, so the stored numbers do not change a second time.
        setRateDiscount(computeRateDiscount(discountType, discountValue));
    }

    public void applyAmountDiscount(int discountType, double discountValue) {
        setAmountDiscount(computeAmountDiscount(discountType, discountValue));
    }

    /**
     * Builds the computed-shape object. Type 1 reads discountValue as a percent: amount 500 and 10
     * give value 50, rate 10. Type 2 reads it as a fixed sum: 50 gives rate 10. Any other type, a
     * discountValue of 0 or less, or a negative amount leaves the object empty and returns null.
     */
    private JSONObject computeAmountDiscount(int discountType, double discountValue) {
        double amount = getAmount();
        JSONObject discountObject = new JSONObject();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        if (amount >= 0 && discountValue > 0) {

            try {
                // type 1: percentage of the amount, type 2: fixed value
                if (discountType == 1) {
                    double percentValue = ((amount * discountValue) / 100.0f);
                    discountObject.put("value", percentValue);
                    discountObject.put("type", 1);
                    discountObject.put("rate", discountValue);
                    discountObject.put("position", "pre");
                } else if (discountType == 2) {
                    // With amount 0 this percent is infinite; JSONObject.put rejects it, the catch
                    // empties the object, and null comes back.
                    double percent = (discountValue / amount) * 100.0f;
                    discountObject.put("value", discountValue);
                    discountObject.put("type", 2);
                    discountObject.put("rate", percent);
                    discountObject.put("position", "pre");
                }

            } catch (NumberFormatException | JSONException exception) {
                discountObject = new JSONObject();
                if (AppUtils.DEBUG) {
                    exception.printStackTrace();
                }
            }
        }

        return discountObject.length() == 0 ? null : discountObject;
    }

    /**
     * Rate-side twin of computeAmountDiscount: rate 200 with type 1 and 10 gives value 20; type 2
     * with 30 gives rate 15.
     */
    private JSONObject computeRateDiscount(int discountType, double discountValue) {
        double rate = getRate();
        rate = rate * 1.0f;
        JSONObject discountObject = new JSONObject();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        if (rate >= 0 && discountValue > 0) {

            try {
                // type 1: percentage of the rate, type 2: fixed value
                if (discountType == 1) {
                    double percentValue = ((rate * discountValue) / 100.0f);
                    discountObject.put("value", percentValue);
                    discountObject.put("type", 1);
                    discountObject.put("rate", discountValue);
                    discountObject.put("position", "pre");
                } else if (discountType == 2) {
                    discountValue = discountValue * 1.0f;
                    // A zero rate makes this infinite, which put rejects, so the method returns
                    // null.
                    double percent = (discountValue / rate) * 100.0f;
                    discountObject.put("value", discountValue);
                    discountObject.put("type", 2);
                    discountObject.put("rate", percent);
                    discountObject.put("position", "pre");
                }
            } catch (NumberFormatException | JSONException exception) {
                discountObject = new JSONObject();
                if (AppUtils.DEBUG) {
                    exception.printStackTrace();
                }
            }
        }

        return discountObject.length() == 0 ? null : discountObject;
    }

    public void setAmountDiscount(JSONObject discountObject) {
        this.amountDiscount = discountObject != null ? discountObject.toString() : null;
        refreshAmountDerived();
    }

    // Recomputes the amount discount and the tax values on the discounted amount.
    private void refreshAmountDerived() {
        // Captured before the discount is rebuilt; the tax base below subtracts the new discount
        // from it.
        double value = getAmount();

        int type = getAmountDiscountType();
        // Type 2 keeps the fixed sum and other types keep the percent. When the amount moves from
        // 500 to 800, 10 percent becomes a value of 80, while a fixed 50 becomes rate 6.25.
        double discount = type == 2?getAmountDiscountValue():computeAmountDiscountPercent();
        // A type of 0 or less leaves the stored text untouched. A positive type that
        // computeAmountDiscount cannot build, or a zero discount, clears it to null.
        if (type > 0) {
            JSONObject discountObject = computeAmountDiscount(type, discount);
            if (discountObject != null) {
                amountDiscount = discountObject.toString();
            } else
                amountDiscount = null;
        }

        ChargeCalculator chargeCalculator = new ChargeCalculator();
        JSONArray jsonArray = getAmountTaxArray();
        // The base is the amount after the rebuilt discount, e.g. 800 - 80 = 720. The same array
        // instance passed in is then serialized back into amountTax.
        chargeCalculator.calculate(value - getAmountDiscountValue(), jsonArray);
        // Unset or malformed tax text yields a null array, so amountTax ends up null.
        if (jsonArray != null) {
            amountTax = jsonArray.toString();
        } else
            amountTax = null;
    }

    // Recomputes the rate discount and the tax values on the discounted rate.
    private void refreshRateDerived() {
        // Same steps as refreshAmountDerived on the rate side: keep the percent or the fixed sum,
        // rebuild the discount, then hand the discounted rate and the tax array to
        // ChargeCalculator.
        double value = rate;
        int type = getRateDiscountType();
        double discount = type == 2?getRateDiscountValue():computeRateDiscountPercent();
        if (type > 0) {
            JSONObject discountObject = computeRateDiscount(type, discount);
            if (discountObject != null) {
                rateDiscount = discountObject.toString();
            } else
                rateDiscount = null;
        }

        ChargeCalculator chargeCalculator = new ChargeCalculator();
        JSONArray jsonArray = getRateTaxArray();
        chargeCalculator.calculate(value - getRateDiscountValue(), jsonArray);
        if (jsonArray != null) {
            rateTax = jsonArray.toString();
        } else
            rateTax = null;
    }

    /**
     * Uses the keys the JSON constructor reads, but writes neither itemToken, published, ordinal,
     * version nor timestamp.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so a null name, item_code,
            // item_hsn or p_price simply does not appear.
            jsonObject.put("name", name);
            jsonObject.put("item_code", itemCode);
            if (rate != null) {
                jsonObject.put("rate", rate);
            }

            if (rateDiscount != null) {
                // Malformed discount or tax text throws here, and every key after that point is
                // left out of the result.
                JSONObject discountObject = new JSONObject(rateDiscount);
                jsonObject.put("discount1", discountObject);
            }

            if (unit != null) {
                jsonObject.put("unit", unit);
            }

            if (rateTax != null) {
                JSONArray taxArray = new JSONArray(rateTax);
                jsonObject.put("tax", taxArray);
            }

            if (description != null) {
                jsonObject.put("item_desc", description);
            }

            jsonObject.put("item_hsn", hsn);

            if (service) {
                jsonObject.put("is_service", true);
            }

            jsonObject.put("p_price", getPriceJson());
            if (barcode != null) {
                jsonObject.put("barcode", barcode);
            }
        } catch (JSONException exception) {
            if (AppUtils.DEBUG) {
                exception.printStackTrace();
            }
        }
        return jsonObject;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public BillLineItem toDocumentItem(int billType) {
        BillLineItem item;
        // billType 0 takes the rate side and any other value the amount side, each with a quantity
        // of 1.
        if (billType == 0) {
            item = new BillLineItem(itemCode, name, 1.0f, rate.doubleValue(), unit
                    , rateDiscount, rateTax
                    , itemToken, description, hsn, service
                    , published, barcode, version, null, null
            );
        }else {
            item = new BillLineItem(itemCode, name, 1.0f, amount, unit
                    , amountDiscount, amountTax
                    , itemToken, description, hsn, service
                    , published, barcode, version, null, null
            );
        }
        return item;
    }

    /**
     * Must read in the exact order writeToParcel writes.
     */
    private LineItem(Parcel in) {
        itemCode = in.readString();
        name = in.readString();
        // readValue restores either a Double or the null written by writeValue.
        rate = (Double) in.readValue(Double.class.getClassLoader());
        amount = in.readDouble();
        ordinal = in.readInt();
        unit = in.readString();
        rateDiscount = in.readString();
        amountDiscount = in.readString();
        rateTax = in.readString();
        amountTax = in.readString();
        itemToken = in.readString();
        description = in.readString();
        service = in.readByte() != 0;
        published = in.readByte() != 0;
        hsn = in.readString();
        barcode = in.readString();
        version = in.readInt();
        timestamp = in.readLong();
    }
}
