/*
 * Immutable checkout values returned for one order, set once in the constructor and read through
 * getters; every field except the unique code has a getter.
 */
package app.invoice;

/**
 * A RazorPay order to check out: amount, API key, currency, buyer, order id, product and unique code.
 */
public class OrderResponse {
    /**
     * The only numeric value here; the currency it is in comes separately through getCurrency.
     */
    private final double amount;
    private final String keyId;
    private final String currency;
    private final String email;
    private final String companyName;
    private final String orderId;
    private final String mobile;
    private final String packId;
    /**
     * Text here, while OrderRequest holds the unique code as a long, so comparing the two needs a
     * conversion.
     */
    private final String uniqueCode;

    public OrderResponse(double amount, String keyId, String currency, String email, String companyName,
                         String orderId, String mobile, String packId, String uniqueCode) {
        this.amount = amount;
        this.keyId = keyId;
        this.currency = currency;
        this.email = email;
        this.companyName = companyName;
        this.orderId = orderId;
        this.mobile = mobile;
        this.packId = packId;
        this.uniqueCode = uniqueCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPackId() {
        return packId;
    }
}
