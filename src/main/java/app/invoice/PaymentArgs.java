package app.invoice;

/**
 * What the payment dialog of a bill is told about the bill: its number, description, customer,
 * and the date its due date counts from.
 */
public class PaymentArgs {
    private final String billNumber;
    private final String description;
    private final CustomerInfo customer;
    private final String customerKey;

    public PaymentArgs(String billNumber, String description, CustomerInfo customer, String customerKey) {
        this.billNumber = billNumber;
        this.description = description;
        this.customer = customer;
        this.customerKey = customerKey;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getDescription() {
        return description;
    }

    public CustomerInfo getCustomer() {
        return customer;
    }

    /** The bill's date ("yyyy-MM-dd HH:mm:ss"), from which its due date counts. */
    public String getCustomerKey() {
        return customerKey;
    }
}
