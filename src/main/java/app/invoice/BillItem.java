package app.invoice;

/**
 * One SMS-pack purchase: its order, gateway and product, when it was bought (seconds), how many
 * messages it holds and how many are used, when it expires (seconds), and its details.
 */
public class BillItem {
    private final String orderId;
    private final String gateway;
    private final String productId;
    private final long purchaseDate;
    private final int smsCount;
    private final int usedCount;
    private final long expiryDate;
    private final String details;
    private final int multiplier;

    public BillItem(String orderId, String gateway, String productId, long purchaseDate, int smsCount,
                    int usedCount, long expiryDate, String details, int multiplier) {
        this.orderId = orderId;
        this.gateway = gateway;
        this.productId = productId;
        this.purchaseDate = purchaseDate;
        this.smsCount = smsCount;
        this.usedCount = usedCount;
        this.expiryDate = expiryDate;
        this.details = details;
        this.multiplier = multiplier;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getGateway() {
        return gateway;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public String getDetails() {
        return details;
    }

    /** SMS are left and the pack has not expired (as SmsPurchaseStore.getActivePurchases counts it). */
    public boolean isActive() {
        return smsCount > usedCount && expiryDate > System.currentTimeMillis() / 1000;
    }
}
