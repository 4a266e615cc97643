/*
 * Read-only view of one catalogue order: the scalar fields are fixed at construction, and most
 * getters read on demand from the two JSON objects, customerDetails and orderDetail. The
 * line-based getters all go through getItems, so a missing or non-array "items" behaves as an
 * order with no lines. Equality and hashing use only the token, so an Order can serve as a set
 * member or map key per order.
 */
package app.invoice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order placed in the online catalogue, its dates (seconds), the invoice made from it and its sync
 * status. The customer details hold "name", "mobile", "email" and "address"; the order detail holds
 * "items" (lines as BillLineItem writes them: "name", "quantity", "price", ...), "subtotal", "total",
 * "currency", "paid", and the optional "seller", "description" and "note".
 */
public class Order {
    private final String token;
    private final String orderNumber;
    private final JSONObject customerDetails;
    private final JSONObject orderDetail;
    private final String orderState;
    private final long placedDate;
    private final long acceptedDate;
    private final long rejectedDate;
    private final long readyDate;
    private final long shippedDate;
    private final long completedDate;
    private final long cancelledDate;
    private final long updateDate;
    /**
     * Token of the invoice made from the order, returned by getBillToken.
     */
    private final String invoiceToken;
    private final int syncStatus;

    public Order(String token, String orderNumber, JSONObject customerDetails, JSONObject orderDetail,
                 String orderState, long placedDate, long acceptedDate, long rejectedDate, long readyDate,
                 long shippedDate, long completedDate, long cancelledDate, long updateDate,
                 String invoiceToken, int syncStatus) {
        this.token = token;
        this.orderNumber = orderNumber;
        this.customerDetails = customerDetails;
        this.orderDetail = orderDetail;
        this.orderState = orderState;
        this.placedDate = placedDate;
        this.acceptedDate = acceptedDate;
        this.rejectedDate = rejectedDate;
        this.readyDate = readyDate;
        this.shippedDate = shippedDate;
        this.completedDate = completedDate;
        this.cancelledDate = cancelledDate;
        this.updateDate = updateDate;
        this.invoiceToken = invoiceToken;
        this.syncStatus = syncStatus;
    }

    public String getToken() {
        return token;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public JSONObject getOrderDetail() {
        return orderDetail;
    }

    public long getPlacedDate() {
        return placedDate;
    }

    public long getAcceptedDate() {
        return acceptedDate;
    }

    public long getRejectedDate() {
        return rejectedDate;
    }

    public long getReadyDate() {
        return readyDate;
    }

    public long getShippedDate() {
        return shippedDate;
    }

    public long getCompletedDate() {
        return completedDate;
    }

    public long getCancelledDate() {
        return cancelledDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getState() {
        return orderState;
    }

    public JSONObject getCustomerDetail() {
        return customerDetails;
    }

    public String getBillToken() {
        return invoiceToken;
    }

    public JSONArray getItems() {
        // Null when "items" is absent or not an array, which is why the getters below check the
        // line count first.
        return orderDetail.optJSONArray("items");
    }

    /** The number of lines ordered. */
    public int getProductCount() {
        JSONArray items = getItems();
        // A missing items array counts as zero lines, so isMultiple and getFirstProduct see an
        // empty order instead of failing.
        return items != null ? items.length() : 0;
    }

    public boolean isMultiple() {
        return getProductCount() > 1;
    }

    public String getFirstProduct() {
        // Null when there are no lines or when the first line has no name.
        return getProductCount() > 0 ? getItems().optJSONObject(0).optString("name", null) : null;
    }

    /** The names of the lines ordered, comma separated. */
    public String getProduct() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < getProductCount(); i++) {
            // The separator goes before every name but the first: lines named Tea and Cake give
            // "Tea, Cake", no lines give an empty string, and a line without a name adds an empty
            // entry.
            names.append(i > 0 ? ", " : "").append(getItems().optJSONObject(i).optString("name"));
        }
        return names.toString();
    }

    public double getTotal() {
        // Gives 0 when total is missing or not numeric, so an order without amounts totals 0.
        return orderDetail.optDouble("total", 0);
    }

    public double getSubtotal() {
        return orderDetail.optDouble("subtotal", 0);
    }

    public String getCurrency() {
        return orderDetail.optString("currency", null);
    }

    public boolean isPaid() {
        // False when paid is absent.
        return orderDetail.optBoolean("paid");
    }

    public String getSeller() {
        return orderDetail.optString("seller", null);
    }

    public String getDescription() {
        return orderDetail.optString("description", null);
    }

    public String getNote() {
        return orderDetail.optString("note", null);
    }

    public String getCustomerName() {
        // These customer getters return null when their key is absent.
        return customerDetails.optString("name", null);
    }

    public String getCustomerMobile() {
        return customerDetails.optString("mobile", null);
    }

    public String getCustomerEmail() {
        return customerDetails.optString("email", null);
    }

    public String getCustomerAddress() {
        return customerDetails.optString("address", null);
    }

    /** One order is one token. */
    @Override
    public boolean equals(Object other) {
        // Two orders are equal only when both tokens are the same non-null text; the other fields
        // are ignored, so two snapshots of one order in different states compare equal.
        return other instanceof Order && token != null && token.equals(((Order) other).token);
    }

    @Override
    public int hashCode() {
        // Hashes only the token, matching equals, and a null token gives 0.
        return token != null ? token.hashCode() : 0;
    }
}
