package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.invoice.InventoryItem;
import app.util.AppUtils;

/**
 * The stock entries of a product (InventoryItem): date, note, quantity (below zero: went out) and
 * price. A tap hands the listener the entry's row id, its type and the generator id of what made
 * it (a bill's token for the entries a bill made, which have no type).
 */
public class StockEntriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Listener {
        void onEntrySelected(String token, String type, String reference);
    }

    private final ArrayList entries;
    private final Listener listener;
    private final NumberFormat format = NumberFormat.getInstance(Locale.US);

    public StockEntriesAdapter(ArrayList entries, Listener listener) {
        this.entries = entries;
        this.listener = listener;
        format.setMaximumFractionDigits(2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_stock_entry, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final InventoryItem entry = (InventoryItem) entries.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.stock_entry_date)).setText(
                AppUtils.formatDisplay(entry.getInventoryDate(), "dd MMM yyyy"));
        ((TextView) row.findViewById(R.id.stock_entry_description)).setText(entry.getDescription());
        ((TextView) row.findViewById(R.id.stock_entry_quantity)).setText(format.format(entry.getQuantity()));
        ((TextView) row.findViewById(R.id.stock_entry_price)).setText(entry.getPrice());
        row.setOnClickListener(v -> listener.onEntrySelected(entry.getId(), entry.getType(), entry.getGeneratorId()));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
