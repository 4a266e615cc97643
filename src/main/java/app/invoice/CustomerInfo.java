package app.invoice;

import java.io.Serializable;

/**
 * A customer: token, phone, name, e-mail and sync status (0 to add on the server, 1 synced, 2 to
 * delete there).
 */
public class CustomerInfo implements Serializable {
    private final String customerToken;
    private final String phone;
    private final String name;
    private final String email;
    private final int syncStatus;

    public CustomerInfo(String customerToken, String phone, String name, String email, int syncStatus) {
        this.customerToken = customerToken;
        this.phone = phone;
        this.name = name;
        this.email = email;
        this.syncStatus = syncStatus;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
