package remote;

import android.content.Context;

import app.invoice.Bill;
import app.invoice.FailureRecord;
import app.storage.BillDatabase;
import app.storage.SyncErrorStore;

/**
 * Bills the server refused to create are not sent again while their refusal is kept (SyncErrorStore,
 * "generatebill6"). A bill changed since its refusal has its refusal dropped here, so the next
 * upload sends it again.
 */
public class PendingInvoicesSync {
    /** Hears how many refused bills go back to the upload. */
    public interface Listener {
        void onPendingInvoices(int count);
    }

    private final Context context;
    private final Listener listener;

    public PendingInvoicesSync(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public int sync() {
        SyncErrorStore errors = SyncErrorStore.getInstance(context);
        int count = 0;
        for (Bill bill : BillDatabase.getInstance(context).getUnpublishedBills(false)) {
            FailureRecord refusal = errors.find("generatebill6", bill.getToken());
            if (refusal != null && refusal.getDate() != null && bill.getUpdateDate() != null
                    && bill.getUpdateDate().compareTo(refusal.getDate()) > 0) {
                errors.delete2("generatebill6", bill.getToken());
                count++;
            }
        }
        if (listener != null) {
            listener.onPendingInvoices(count);
        }
        return count;
    }
}
