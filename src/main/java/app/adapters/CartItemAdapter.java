/*
 * Binds a mutable list of bill line items to list-view rows and lets the user remove a row or tap
 * it. getView inflates or reuses a row, formats the item's numbers to two decimals, and sets two
 * click handlers that close over the row position. A remove click deletes the item from the
 * constructor's list itself, refreshes the rows, then calls onCartChanged. A plain row tap only
 * reports its position through onItemClicked.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;

import app.invoice.BillLineItem;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CartItemAdapter extends BaseAdapter {

    /**
     * Stored by reference, not copied, so remove clicks shrink the caller's own list, and the
     * caller's edits show here after notifyDataSetChanged.
     */
    private ArrayList<BillLineItem> items;
    private Context context;
    private CartItemListener listener;

    public CartItemAdapter(@NonNull Context context, @NonNull ArrayList<BillLineItem> items, @Nullable CartItemListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so every id after a removed row shifts down by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.cart_item_row, parent, false);
        } else {
            view = convertView;
        }
        // A position past the end leaves the reused or new view unbound and returns it as is.
        if (position < items.size()) {
            // A new formatter for each bind: US grouping, always exactly two decimals, half-up, so
            // 1234.5 shows as 1,234.50 and 0.125 as 0.13.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
            TextView itemName = view.findViewById(R.id.cart_item_name);
            TextView itemCostText = view.findViewById(R.id.cart_item_cost);
            TextView itemPriceText = view.findViewById(R.id.cart_item_price);
            TextView itemQuantityText = view.findViewById(R.id.cart_item_quantity);
            TextView itemTotalText = view.findViewById(R.id.cart_item_total_price);
            ImageButton removeButton = view.findViewById(R.id.cart_item_remove);
            final BillLineItem billLineItem = items.get(position);
            if (billLineItem != null) {
                String item = billLineItem.getName();
                double price = billLineItem.getCost();
                double cost = billLineItem.getPrice();
                double quantity = billLineItem.getQuantity();
                itemName.setText(item);
                // The cost view gets getCost() and the price view gets getPrice(), and the total
                // below is built from getPrice().
                itemCostText.setText(numberFormat.format(price));
                itemPriceText.setText(numberFormat.format(cost));
                itemQuantityText.setText(numberFormat.format(quantity));
                // The total is price times quantity, formatted the same way: a price of 12.5 and a
                // quantity of 3 give 37.50.
                itemTotalText.setText(numberFormat.format(cost * quantity));

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The captured position is checked against the current size, so a tap
                        // after the list shrank cannot index past its end.
                        if (position < items.size()) {
                            items.remove(position);
                            // This rebinds every row, which gives each row's handlers their new
                            // positions after the shift.
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onCartChanged();
                            }
                        }
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClicked(position);
                        }
                    }
                });
            }
            // Colors follow the index, so row 0 uses cart_row_even, and rows below a removed item
            // swap colors.
            if (position %2 != 0) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.cart_row_odd));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.cart_row_even));
            }
        }
        return view;
    }

    /**
     * Both methods are called from click handlers, so they run on the UI thread.
     */
    public interface CartItemListener {
        void onCartChanged();
        void onItemClicked(int position);
    }
}
