package remote;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Brings the account's SMS purchases from the server into SmsPurchaseStore, then calls back (also
 * when the call failed: the kept purchases stand).
 */
public class HistorySyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onComplete();
    }

    private final Context context;
    private final Callback callback;

    public HistorySyncTask(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return new SmsSubscriptionFetcher(context).fetchSmsSubscription();
    }

    @Override
    protected void onPostExecute(Boolean fetched) {
        callback.onComplete();
    }
}
