/*
 * Posts every stored customer to addcustomers in batches of 32, marking each batch as synced as
 * soon as the server accepts it. If a batch fails, the method stops and returns false. Earlier
 * batches stay marked, and the done flag is written only after the last batch. With 70 customers
 * the batches cover 0-31, 32-63 and 64-69.
 */
package remote;

import android.content.Context;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import app.storage.SettingsStore;
import invoice.CustomerPayloadBuilder;

/**
 * Once per account: hands the server every customer kept on the device (addcustomers), so it knows
 * each customer's token, and records that this was done.
 */
public class CustomerTokensSync {
    private final Context context;

    public CustomerTokensSync(Context context) {
        this.context = context;
    }

    public boolean sync() {
        CustomerRepository repository = CustomerRepository.getInstance(context);
        ArrayList<CustomerInfo> customers = repository.getAll();
        for (int start = 0; start < customers.size(); start += 32) {
            // A copy of the subList view, so each batch is a list of its own, apart from the full
            // list.
            ArrayList<CustomerInfo> batch = new ArrayList<>(customers.subList(start, Math.min(start + 32, customers.size())));
            HashMap<String, String> fields = new HashMap<>();
            fields.put("customerdetails", new CustomerPayloadBuilder(batch).buildAddPayload().toString());
            if (ServerCall.post(context, "addcustomers", fields) == null) {
                return false;
            }
            for (CustomerInfo customer : batch) {
                repository.updateSyncStatus(customer.getCustomerToken(), 1);
            }
        }
        SettingsStore.getInstance(context).putBoolean(context.getString(R.string.pref_customer_tokens_synced), true);
        return true;
    }
}
