package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plan of the server's catalogue: its type ("subscription"), title, product id, description,
 * price text and currency, billing period (ISO 8601, "P1M" or "P1Y"), whether it serves several
 * companies, its discount percent and its feature list (JSON object text). On the Play screen the
 * store's details replace the period and price. The store's details are not parcelled.
 */
public class SubscriptionItem implements Parcelable {
    private final String type;
    private final String name;
    private final String productId;
    private final String description;
    private String price;
    private final String currencyCode;
    private String billingPeriod;
    private final boolean multiCompany;
    private final double discount;
    private final String detailedDescription;
    private long priceAmountMicros;
    private ProductDetails productDetails;

    public SubscriptionItem(String type, String name, String productId, String description, String price,
                            String currencyCode, String billingPeriod, boolean multiCompany, double discount,
                            String detailedDescription) {
        this.type = type;
        this.name = name;
        this.productId = productId;
        this.description = description;
        this.price = price;
        this.currencyCode = currencyCode;
        this.billingPeriod = billingPeriod;
        this.multiCompany = multiCompany;
        this.discount = discount;
        this.detailedDescription = detailedDescription;
    }

    private SubscriptionItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt() == 1, in.readDouble(), in.readString());
        priceAmountMicros = in.readLong();
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    /** The store's description of the product once its details are known, else the plan's own. */
    public String getLongDescription() {
        return productDetails != null ? productDetails.getDescription() : description;
    }

    /** The feature list, or null when the plan has none (or it is not a JSON object). */
    public JSONObject getDetailedDescription() {
        try {
            return detailedDescription != null ? new JSONObject(detailedDescription) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** 1 monthly ("P1M"), 2 annual ("P1Y"), 0 any other period. */
    public int getSubscriptionType() {
        if ("P1M".equals(billingPeriod)) {
            return 1;
        }
        return "P1Y".equals(billingPeriod) ? 2 : 0;
    }

    public double getDiscount() {
        return discount;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public void setBillingPeriod(String billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public void setFormattedPrice(String price) {
        this.price = price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(name);
        out.writeString(productId);
        out.writeString(description);
        out.writeString(price);
        out.writeString(currencyCode);
        out.writeString(billingPeriod);
        out.writeInt(multiCompany ? 1 : 0);
        out.writeDouble(discount);
        out.writeString(detailedDescription);
        out.writeLong(priceAmountMicros);
    }

    public static final Creator<SubscriptionItem> CREATOR = new Creator<SubscriptionItem>() {
        @Override
        public SubscriptionItem createFromParcel(Parcel in) {
            return new SubscriptionItem(in);
        }

        @Override
        public SubscriptionItem[] newArray(int size) {
            return new SubscriptionItem[size];
        }
    };
}
