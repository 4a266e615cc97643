package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Collections;

import app.invoice.ColumnItem;

/**
 * The columns of a bill template: a box turns a column on or off, a tap on its heading asks for a
 * new heading, and a long press drags it to another place (through SwipeReorderCallback).
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ColumnHolder>
        implements SwipeReorderCallback.SwipeActionListener {
    private final ArrayList<ColumnItem> items;
    private final ItemActionListener listener;

    public ItemAdapter(ArrayList<ColumnItem> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ColumnHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_column, parent, false);
        return new ColumnHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ColumnHolder holder, int position) {
        ColumnItem item = items.get(position);
        holder.nameText.setText(item.getDisplayName());
        // the listener is dropped while the box is set, so a rebind is not taken for a tap
        holder.enabledBox.setOnCheckedChangeListener(null);
        holder.enabledBox.setChecked(item.isEnabled());
        holder.enabledBox.setOnCheckedChangeListener((button, checked) -> {
            int at = holder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                listener.onItemToggled(checked, at);
            }
        });
        holder.nameText.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                listener.onItemRenameRequested(items.get(at).getDisplayName(), at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0) return;
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /** A drop numbers the columns again in their new places, starting from 1. */
    @Override
    public void onItemReleased(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(1f);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setOrder(i + 1);
        }
        listener.onItemsChanged();
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(0.6f);
    }

    static class ColumnHolder extends RecyclerView.ViewHolder {
        final CheckBox enabledBox;
        final TextView nameText;

        ColumnHolder(View view) {
            super(view);
            enabledBox = view.findViewById(R.id.column_enabled);
            nameText = view.findViewById(R.id.column_name);
        }
    }

    public interface ItemActionListener {
        void onItemToggled(boolean checked, int position);

        void onItemRenameRequested(String currentName, int position);

        void onItemsChanged();
    }
}
