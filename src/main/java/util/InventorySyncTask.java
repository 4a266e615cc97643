package util;

import android.content.Context;
import android.os.AsyncTask;

import app.invoice.InventoryItem;
import app.remote.AddInventoryRequest;
import app.remote.InventoryDeleter;
import app.storage.InventoryStore;
import remote.InventoryFetcher;

/**
 * Brings the stock entries in step with the server: sends the new ones and the deletions, then
 * takes the server's entries (the stock store tells its listeners).
 */
public class InventorySyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;

    public InventorySyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InventoryStore stock = InventoryStore.getInstance(context);
        AddInventoryRequest adder = new AddInventoryRequest(context);
        for (InventoryItem item : stock.getItems(0)) {
            if (adder.addInventory(item)) {
                stock.updateSyncStatus(item.getToken(), 1);
            }
        }
        InventoryDeleter deleter = new InventoryDeleter(context);
        for (InventoryItem item : stock.getItems(2)) {
            if (item.getInventoryToken() != null && deleter.deleteInventory(item.getInventoryToken())) {
                stock.deleteItem(item.getInventoryToken());
            }
        }
        return new InventoryFetcher(context).fetchInventory();
    }
}
