package remote;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Brings the account's SMS packs from the server into SmsPurchaseStore, from which the balance is
 * summed, then tells the listener (also when the call failed: the kept packs stand).
 */
public class SmsBalanceTask extends AsyncTask<Void, Void, Boolean> {

    public interface SmsBalanceListener {
        void onBalanceLoaded();
    }

    private final Context context;
    private final SmsBalanceListener listener;

    public SmsBalanceTask(Context context, SmsBalanceListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return new SmsSubscriptionFetcher(context).fetchSmsSubscription();
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        listener.onBalanceLoaded();
    }
}
