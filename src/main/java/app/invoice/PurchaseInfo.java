/*
 * An immutable record of one store purchase: every field is set once by the constructor and only
 * read afterwards. purchaseTime is kept as text and not parsed here. purchaseState and status are
 * plain ints whose codes come from callers, and nothing in this class checks them.
 */
package app.invoice;

/**
 * One Play store purchase: product, purchase token, purchase time, purchase state, whether it renews, and
 * its local sync status.
 */
public class PurchaseInfo {
    private final String productId;
    private final String purchaseToken;
    private final String purchaseTime;
    private final int purchaseState;
    private final boolean autoRenewing;
    private final int status;

    public PurchaseInfo(String productId, String purchaseToken, String purchaseTime, int purchaseState,
                        boolean autoRenewing, int status) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
        this.status = status;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public int getStatus() {
        return status;
    }
}
