package invoice;

/**
 * One payment on a bill as the payment store keeps it: the bill's row id, when, how much, how
 * (method), its reference and receipt number, whether it was taken when the bill was made, and the
 * payment it returns (-1 for none).
 */
public class PaymentRecord {
    private final long billId;
    private final String date;
    private final double amount;
    private final String method;
    private final String reference;
    private final String receiptNo;
    private final int isGenerate;
    private final int returnId;

    public PaymentRecord(long billId, String date, double amount, String method, String reference, String receiptNo,
                         int isGenerate, int returnId) {
        this.billId = billId;
        this.date = date;
        this.amount = amount;
        this.method = method;
        this.reference = reference;
        this.receiptNo = receiptNo;
        this.isGenerate = isGenerate;
        this.returnId = returnId;
    }

    public long getBillId() {
        return billId;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public String getMethod() {
        return method;
    }

    public String getReference() {
        return reference;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public int getIsGenerate() {
        return isGenerate;
    }

    public int getReturnId() {
        return returnId;
    }
}
