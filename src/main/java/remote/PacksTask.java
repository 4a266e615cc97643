package remote;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import invoice.SmsPack;

/**
 * Brings the SMS packs on sale to the account (getsmspacks). The listener gets them, and whether
 * some of them are Play products whose store details are still to be asked for (packs sold outside
 * India); a failed call gives no packs.
 */
public class PacksTask extends AsyncTask<Void, Void, ArrayList> {

    public interface PacksListener {
        void onPacksLoaded(ArrayList packs, boolean newPacks);
    }

    private final Context context;
    private final PacksListener listener;
    private boolean newPacks;

    public PacksTask(Context context, PacksListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        ArrayList<SmsPack> packs = new ArrayList<>();
        JSONArray rows = ServerCall.post(context, "getsmspacks", new HashMap<>());
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || row.isNull("productid")) {
                continue;
            }
            JSONObject features = row.optJSONObject("features");
            SmsPack pack = new SmsPack(row.optString("productid"), CustomersFetcher.opt(row, "name"),
                    CustomersFetcher.opt(row, "description"), CustomersFetcher.opt(row, "price"),
                    CustomersFetcher.opt(row, "currency"), features != null ? features.toString() : null,
                    row.optDouble("discount", 0), row.optString("countrycode", ""));
            newPacks |= !"IN".equals(pack.getCountryCode());
            packs.add(pack);
        }
        return packs;
    }

    @Override
    protected void onPostExecute(ArrayList packs) {
        listener.onPacksLoaded(packs, newPacks);
    }
}
