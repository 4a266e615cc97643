package app.invoice;

/**
 * The stock of one batch of a product: its name, expiry date and the quantity left.
 */
public class Batch {
    private final String name;
    private final String expiryDate;
    private final double quantity;

    public Batch(String name, String expiryDate, double quantity) {
        this.name = name;
        this.expiryDate = expiryDate;
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public double getQuantity() {
        return quantity;
    }
}
