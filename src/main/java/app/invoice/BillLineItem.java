package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One line of a bill: an item with its quantity and price, and the discount and taxes of that
 * price as JSON text. The derived figures (discount, taxes, profit) are worked out on the unit
 * price through LineItem's rate side, so a new price keeps a percent discount as a percent.
 */
public class BillLineItem implements Serializable, Parcelable {
    private final String itemCode;
    private final String name;
    private double quantity;
    private double price;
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
    private String batch;
    private String expiry;
    private String notes;
    private double cost;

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

    /** The item on its rate side at this line's price, with discount and tax values worked out. */
    private LineItem priced() {
        LineItem item = new LineItem(itemCode, name, price, unit, discount, tax, itemToken, description, hsn,
                service, 0, null, null, published, barcode, 0, version, 0);
        item.setRate(price);
        return item;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /** The unit price before the line's discount and taxes. */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getProductId() {
        return itemToken;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /** The purchase price of one unit (0 when the product has none). */
    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setBatch(String batch, String expiry) {
        this.batch = batch;
        this.expiry = expiry;
    }

    /** The unit price less the line's discount. */
    public double getMinPrice() {
        return price - priced().getRateDiscountValue();
    }

    /** The taxes of the whole line: those added on top, and with all also those included in the price. */
    public double getTaxAmount(boolean all) {
        return priced().getRateValueSum(all) * quantity;
    }

    /** What one unit costs the buyer: the discounted price plus the taxes added on top. */
    public double getUnitTotal() {
        return getMinPrice() + priced().getRateValueSum(false);
    }

    /** The unit amount the bill charges (see getUnitTotal). */
    public double getRate() {
        return getUnitTotal();
    }

    /** The line's earning over cost: the price less discount and included taxes, less the cost, times quantity. */
    public double getProfit() {
        return (priced().getRateDeductions() - cost) * quantity;
    }

    /** The profit as a percent of what the line earns before cost. */
    public double getProfitMargin() {
        double net = priced().getRateDeductions();
        return net > 0 ? (net - cost) * 100 / net : 0;
    }

    /** The line as kept in a bill's detail. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("item_code", itemCode).put("name", name).put("quantity", quantity).put("price", price)
                    .put("unit", unit).put("discount1", discount).put("tax", tax).put("itemtoken", itemToken)
                    .put("item_desc", description).put("item_hsn", hsn).put("is_service", service)
                    .put("publish", published).put("barcode", barcode).put("version", version).put("batch", batch)
                    .put("expiry", expiry).put("notes", notes).put("cost", cost).put("rate", getRate())
                    .put("total", getRate() * quantity);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /** A line read back from toJson's form. */
    public static BillLineItem fromJson(JSONObject json) {
        BillLineItem item = new BillLineItem(json.optString("item_code", null), json.optString("name", null),
                (float) json.optDouble("quantity", 1), json.optDouble("price", 0), json.optString("unit", null),
                json.optString("discount1", null), json.optString("tax", null), json.optString("itemtoken", null),
                json.optString("item_desc", null), json.optString("item_hsn", null), json.optBoolean("is_service"),
                json.optBoolean("publish"), json.optString("barcode", null), json.optInt("version"),
                json.optString("batch", null), json.optString("expiry", null));
        item.quantity = json.optDouble("quantity", 1);
        item.notes = json.optString("notes", null);
        item.cost = json.optDouble("cost", 0);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    public static final Creator<BillLineItem> CREATOR = new Creator<BillLineItem>() {
        @Override
        public BillLineItem createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public BillLineItem[] newArray(int size) {
            return new BillLineItem[size];
        }
    };

    /** A line of a bill made on the device from a name, quantity and price (no version, batch or expiry). */
    public BillLineItem(String itemCode, String name, double quantity, double price, String unit, String discount,
                        String tax, String itemToken, String description, String hsn, boolean service,
                        boolean published, String barcode) {
        this(itemCode, name, (float) quantity, price, unit, discount, tax, itemToken, description, hsn, service,
                published, barcode, 0, null, null);
        this.quantity = quantity;
    }

    /** The line's taxable value: the price less its discount and included taxes, times the quantity. */
    public double getTaxableValue() {
        return priced().getRateDeductions() * quantity;
    }

    /** The line's taxes, each with its value on one unit ({"name", "percent", "type", "value"}); empty when none. */
    public org.json.JSONArray getTaxes() {
        org.json.JSONArray taxes = priced().getRateTaxArray();
        return taxes != null ? taxes : new org.json.JSONArray();
    }
}
