/*
 * Immutable set of values for one order request, fixed by the constructor; the user id and e-mail
 * are held alongside, but only the unique code, promo code, currency and product id have getters.
 */
package app.invoice;

/**
 * A request for a RazorPay order: the account's unique code, user, e-mail, promo code, currency and product.
 */
public class OrderRequest {
    /**
     * Held as a long here, whereas OrderResponse carries its unique code as text.
     */
    private final long uniqueCode;
    private final String userId;
    private final String email;
    private final String promoCode;
    private final String currency;
    private final String productId;

    public OrderRequest(long uniqueCode, String userId, String email, String promoCode, String currency,
                        String productId) {
        this.uniqueCode = uniqueCode;
        this.userId = userId;
        this.email = email;
        this.promoCode = promoCode;
        this.currency = currency;
        this.productId = productId;
    }

    public long getUniqueCode() {
        return uniqueCode;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getProductId() {
        return productId;
    }
}
