package app.invoice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bill (invoice, purchase or estimate) as stored on the device: its server fields, its local
 * row id, and the customer token and message kept with it.
 */
public class Bill {
    private String id;
    private final String billToken;
    private final String description;
    private final String date;
    private final String amount;
    private final String dueDate;
    private final String status;
    private String detail;
    private final String paidDate;
    private final String billNumber;
    private final String tags;
    private final String type;
    private final String delivery;
    private final String customerToken;
    private final String message;
    private final String paymentStatus;
    private final String generatorId;
    private final String updateDate;
    private String payments;
    private final boolean owned;
    private final String profileDetail;
    private final String formatDetail;
    private final String otherPartyToken;

    public Bill(String billToken, String description, String date, String amount, String dueDate,
                String status, String detail, String paidDate, String billNumber, String tags, String type,
                String delivery, String customerToken, String message, String paymentStatus,
                String generatorId, String updateDate, String payments, boolean owned, String profileDetail,
                String formatDetail, String otherPartyToken) {
        this.billToken = billToken;
        this.description = description;
        this.date = date;
        this.amount = amount;
        this.dueDate = dueDate;
        this.status = status;
        this.detail = detail;
        this.paidDate = paidDate;
        this.billNumber = billNumber;
        this.tags = tags;
        this.type = type;
        this.delivery = delivery;
        this.customerToken = customerToken;
        this.message = message;
        this.paymentStatus = paymentStatus;
        this.generatorId = generatorId;
        this.updateDate = updateDate;
        this.payments = payments;
        this.owned = owned;
        this.profileDetail = profileDetail;
        this.formatDetail = formatDetail;
        this.otherPartyToken = otherPartyToken;
    }

    public String getBillToken() {
        return billToken;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getPayments() {
        return payments;
    }

    public String getProfileDetail() {
        return profileDetail;
    }

    public String getFormatDetail() {
        return formatDetail;
    }

    /** The amount as a number, or null when the bill has none. */
    public Double getAmount() {
        return amount == null ? null : Double.valueOf(amount);
    }

    /** The local row id. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The key of the bill's delivery marks and sync failure records: its token. */
    public String getRecordId() {
        return billToken;
    }

    /** The token the server knows the bill by; null while the bill is not on the server yet. */
    private String serverToken;

    public String getToken() {
        return billToken;
    }

    /** The bill's pending server actions, comma separated. */
    public String getTags() {
        return tags;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getGeneratorId() {
        return generatorId;
    }

    /** The payable/receivable kind ("3" and "6": bills the company owns and pays). */
    public String getBillType() {
        return paymentStatus;
    }

    /** Estimates (type "2") leave the stock as it is. */
    public boolean isUpdateInventory() {
        return !"2".equals(type);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getPaymentsJson() {
        return payments;
    }

    public void setPaymentsJson(String payments) {
        this.payments = payments;
    }

    /** Status "3": the whole amount is paid. */
    public boolean isPaid() {
        return "3".equals(status);
    }

    public double getTotal() {
        return amount == null ? 0 : Double.parseDouble(amount);
    }

    /** The payment fields the server keeps with a bill: status, payment record, due date, paid date. */
    public String getPaymentType() {
        return status;
    }

    public String getPaymentAccount() {
        return payments;
    }

    public String getPaymentNote() {
        return dueDate;
    }

    /** The date of the last payment recorded, else the paid date. */
    public String getPaymentDate() {
        String date = null;
        try {
            date = payments == null ? null : new Payment(new JSONObject(payments)).getDate();
        } catch (JSONException e) {
            // no readable payment record: the paid date stands
        }
        return date != null ? date : paidDate;
    }

    /** "0" sale, "1" purchase, "2" estimate. */
    public String getType() {
        return type;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getMessage() {
        return message;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public boolean isOwned() {
        return owned;
    }

    public String getOtherPartyToken() {
        return otherPartyToken;
    }

    /** The first payer's name, as normalize() read it from the detail. */
    private String partyName;

    /** Reads the first payer's name from the detail ({"payerdetails":[{"name"}]}); null when it holds none. */
    public void normalize() {
        partyName = null;
        try {
            JSONObject payer = new JSONObject(detail != null ? detail : "{}").getJSONArray("payerdetails").getJSONObject(0);
            partyName = payer.isNull("name") ? null : payer.getString("name");
        } catch (JSONException e) {
            // no payer in the detail
        }
    }

    public String getPartyName() {
        return partyName;
    }

    /** The phone of the first payer in the detail ({"payerdetails":[{"phone"}]}); null when it holds none. */
    public String getSenderNumber() {
        try {
            JSONObject payer = new JSONObject(detail != null ? detail : "{}").getJSONArray("payerdetails").getJSONObject(0);
            return payer.isNull("phone") ? null : payer.getString("phone");
        } catch (JSONException e) {
            return null;
        }
    }

    /** The currency symbol the detail holds ("currency"), else the one given. */
    public String getCurrency(String currency) {
        try {
            JSONObject content = new JSONObject(detail != null ? detail : "{}");
            return content.isNull("currency") ? currency : content.getString("currency");
        } catch (JSONException e) {
            return currency;
        }
    }
}
