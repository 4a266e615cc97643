package app.invoice;

/**
 * One line of a bill: an item with its quantity and price, and the discount and taxes of that
 * price as JSON text.
 */
public class BillLineItem {
    private final String itemCode;
    private final String name;
    private final float quantity;
    private final double price;
    private final String unit;
    private final String discount;
    private final String tax;
    private final String itemToken;
    private final String description;
    private final String hsn;
    private final boolean service;
    private final boolean published;
    private final String barcode;
    private final int version;
    private final String batch;
    private final String expiry;

    public BillLineItem(String itemCode, String name, float quantity, double price, String unit, String discount,
                        String tax, String itemToken, String description, String hsn, boolean service,
                        boolean published, String barcode, int version, String batch, String expiry) {
        this.itemCode = itemCode;
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.unit = unit;
        this.discount = discount;
        this.tax = tax;
        this.itemToken = itemToken;
        this.description = description;
        this.hsn = hsn;
        this.service = service;
        this.published = published;
        this.barcode = barcode;
        this.version = version;
        this.batch = batch;
        this.expiry = expiry;
    }
}
