/*
 * Immutable product row for the catalogue store that pairs with LineItem: it holds the eighteen
 * values passed to the LineItem constructor, and toLineItem hands them back. Only the item code,
 * name and barcode have getters, so every other value is reached by converting back.
 */
package app.invoice;

import android.content.Context;

/**
 * A catalogue item as it is kept in the product store, built from a LineItem.
 */
public class ItemRecord {
    private final String itemCode;
    private final String name;
    /**
     * Rate and amount are numbers, while their discount and tax values stay as text, exactly as
     * passed in.
     */
    private final double rate;
    private final String unit;
    private final String rateDiscount;
    private final String rateTax;
    private final String itemToken;
    private final String description;
    private final String hsn;
    private final boolean service;
    private final double amount;
    private final String amountDiscount;
    private final String amountTax;
    private final boolean published;
    private final String barcode;
    private final int ordinal;
    private final int version;
    private final long timestamp;

    public ItemRecord(String itemCode, String name, double rate, String unit, String rateDiscount, String rateTax,
                      String itemToken, String description, String hsn, boolean service, double amount,
                      String amountDiscount, String amountTax, boolean published, String barcode, int ordinal,
                      int version, long timestamp, Context context) {
        this.itemCode = itemCode;
        this.name = name;
        this.rate = rate;
        this.unit = unit;
        this.rateDiscount = rateDiscount;
        this.rateTax = rateTax;
        this.itemToken = itemToken;
        this.description = description;
        this.hsn = hsn;
        this.service = service;
        this.amount = amount;
        this.amountDiscount = amountDiscount;
        this.amountTax = amountTax;
        this.published = published;
        this.barcode = barcode;
        this.ordinal = ordinal;
        this.version = version;
        this.timestamp = timestamp;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getName() {
        return name;
    }

    public String getBarcode() {
        return barcode;
    }

    /** The product again as a LineItem. */
    public LineItem toLineItem() {
        // The arguments go out in the order the constructor took them, so a new field must be
        // added to both lists at the same place, or values shift into the wrong parameters.
        return new LineItem(itemCode, name, rate, unit, rateDiscount, rateTax, itemToken, description, hsn, service,
                amount, amountDiscount, amountTax, published, barcode, ordinal, version, timestamp);
    }
}
