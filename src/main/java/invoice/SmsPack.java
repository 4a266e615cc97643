package invoice;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SMS pack on sale: its product id, name, description, price text and currency, feature list
 * (JSON object text), discount percent and the country it is sold in ("IN": paid through Razorpay;
 * elsewhere a Play product, whose store details replace the name, price and description).
 */
public class SmsPack {
    private final String skuId;
    private String title;
    private String name;
    private String description;
    private String price;
    private String currencyCode;
    private final String features;
    private final double discount;
    private final String countryCode;
    private ProductDetails productDetails;

    public SmsPack(String skuId, String name, String description, String price, String currencyCode, String features,
                   double discount, String countryCode) {
        this.skuId = skuId;
        this.name = name;
        this.description = description;
        this.price = price;
        this.currencyCode = currencyCode;
        this.features = features;
        this.discount = discount;
        this.countryCode = countryCode;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /** The feature list, or null when the pack has none (or it is not a JSON object). */
    public JSONObject getFeatures() {
        try {
            return features != null ? new JSONObject(features) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public double getDiscount() {
        return discount;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }
}
