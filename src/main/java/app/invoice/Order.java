package app.invoice;

import org.json.JSONObject;

/**
 * An order placed in the online catalogue, its dates (seconds), the invoice made from it and its sync
 * status.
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

    public JSONObject getCustomerDetails() {
        return customerDetails;
    }

    public JSONObject getOrderDetail() {
        return orderDetail;
    }

    public String getOrderState() {
        return orderState;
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

    public String getInvoiceToken() {
        return invoiceToken;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
