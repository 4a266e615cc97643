/*
 * Shows orders in a RecyclerView, newest placed date first, and supports search along with add,
 * update and remove by token. Two collections are kept in step. allItems holds every known order.
 * The SortedList holds what is displayed and passes its insert, remove, move and change events on
 * to the adapter. Every mutator writes to both, and filter rebuilds only the SortedList from
 * allItems, so clearing a search brings back the orders it hid. Binding reads each order's fields
 * and looks up its bill number in BillDatabase; tapping a row opens a detail screen for the
 * order's token.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.OrderDetailActivity;

import app.invoice.Bill;
import app.invoice.Order;

import app.storage.BillDatabase;

import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
    /**
     * Displayed orders, kept sorted by the callback below; it also serves as the lock around the
     * batched rebuilds.
     */
    private final SortedList<Order> sortedList;
    /**
     * Shared formatter in the default locale; onCreateViewHolder sets it to two decimals, and the
     * multi-product branch of bindOrder lowers the minimum only for a moment.
     */
    private NumberFormat numberFormat;
    /**
     * Unfiltered master list in insertion order; filter always starts from here.
     */
    private ArrayList<Order> allItems;

    public OrderAdapter() {
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        allItems = new ArrayList<>();
        // Each SortedList change goes straight to the matching RecyclerView notification, so the
        // positions the list reports are adapter positions.
        sortedList = new SortedList<>(Order.class, new SortedList.Callback<Order>() {
            @Override
            public int compare(Order first, Order second) {
                return compareByDate(first, second);
            }

            @Override
            public void onInserted(int position, int count) {
                OrderAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                OrderAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public boolean areItemsTheSame(Order item1, Order item2) {
                return sameItem(item1, item2);
            }

            @Override
            public boolean areContentsTheSame(Order item1, Order item2) {
                return sameContent(item1, item2);
            }

            @Override
            public void onChanged(int position, int count) {
                OrderAdapter.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public void onMoved(int from, int to) {
                OrderAdapter.this.notifyItemMoved(from, to);
            }

            public boolean sameItem(Order item1, Order item2) {
                String token1 = item1.getToken();
                String token2 = item2.getToken();
                // Two orders are the same item only when the first has a token and both tokens are
                // equal; two null tokens never match.
                return token1 != null && token1.equals(token2);
            }

            public boolean sameContent(Order item1, Order item2) {
                // Content equality is the token alone, so two orders with the same token count as
                // unchanged.
                return item1.getToken().equals(item2.getToken());
            }

            public int compareByDate(Order item1, Order item2) {
                int result = 0;
                try {
                    long date1 = item1.getPlacedDate();
                    long date2 = item2.getPlacedDate();
                    // The arguments are reversed to sort in descending order: for placed dates 200
                    // and 100, the order placed at 200 comes first.
                    return Long.compare(date2, date1);
                } catch (IllegalArgumentException ex) {
                    // treated as equal
                }

                return result;
            }


        });
    }

    @NonNull
    @Override
    public OrderAdapter.OrderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_order, viewGroup, false);
        // Reapplied for each new holder, so amounts show exactly two decimals, e.g. 45 as 45.00.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        return new OrderViewHolder(view);
    }

    /**
     * The scan does not stop at a match, so with repeated tokens the last match is the one
     * removed; at most one entry leaves each collection.
     */
    public void remove(String billToken) {
        int realPosition = -1;
        for (int i = 0; i < (sortedList.size()); i++) {
            if (billToken.equals(sortedList.get(i).getToken())) {
                realPosition = i;
            }
        }
        if (realPosition >= 0)
            sortedList.removeItemAt(realPosition);
        // removeItemAt already reported the removal through the callback; this also rebinds every
        // remaining row.
        notifyDataSetChanged();

        // The same search runs on allItems so a later filter cannot bring the removed order back.
        realPosition = -1;
        for (int i = 0; i < allItems.size(); i++) {
            if (billToken.equals(allItems.get(i).getToken())) {
                realPosition = i;
            }
        }
        if (realPosition >= 0)
            allItems.remove(realPosition);
    }

    public void add(Order order) {
        // The SortedList places the order by date and it shows at once, even if the current filter
        // would exclude it; allItems just appends it.
        sortedList.add(order);
        notifyDataSetChanged();
        allItems.add(order);
    }

    public void update(Order order) {
        // SortedList.indexOf searches by placed date and then by token through the callback; a
        // miss (-1) means the order is added instead.
        int position = sortedList.indexOf(order);
        if (position < 0 || position >= sortedList.size()) {
            sortedList.add(order);
        } else {
            sortedList.updateItemAt(position, order);
            // Needed because updateItemAt raises no change event when the tokens match, since
            // content equality is the token.
            notifyDataSetChanged();
        }

        // indexOf relies on Order's own equality, which is by token.
        position = allItems.indexOf(order);
        if (position <0 || position >= allItems.size()) {
            allItems.add(order);
        } else {
            allItems.set(position, order);
        }
    }

    /**
     * Replaces both collections with the given orders, which also drops any active filter.
     */
    public void setItems(ArrayList<Order> list) {
        allItems.clear();
        allItems.addAll(list);
        synchronized (sortedList) {
            // Batching merges the clear and the addAll into combined notifications sent at
            // endBatchedUpdates; finally ends the batch even if addAll throws.
            sortedList.beginBatchedUpdates();
            try {
                sortedList.clear();
                sortedList.addAll(list);
            } finally {
                sortedList.endBatchedUpdates();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull OrderAdapter.OrderViewHolder orderViewHolder, int i) {
        bindOrder(orderViewHolder, i);
    }

    public void bindOrder(@NonNull OrderAdapter.OrderViewHolder viewHolder, final int position) {
        // A position beyond the displayed list leaves the holder with its previous content.
        if (position < sortedList.size()) {
            final Context context = viewHolder.itemView.getContext();
            Order order = sortedList.get(position);
            final String token = order.getToken();
            // The placed date is split into separate year, day and month texts, with US month
            // names such as Mar.
            Calendar calendar = AppUtils.toCalendar(order.getPlacedDate());
            String year = new SimpleDateFormat("yyyy", Locale.US).format(calendar.getTime());
            String day = new SimpleDateFormat("dd", Locale.US).format(calendar.getTime());
            String monthOfYear = new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime());
            String customer = order.getCustomerName();
            String seller = order.getSeller();
            String product = order.getProduct();
            double amount = order.getTotal();
            String status = order.getState();
            String description = order.getDescription();
            String note = order.getNote();
            String billToken = order.getBillToken();
            boolean multiple = order.isMultiple();

            viewHolder.yearText.setText(year);
            viewHolder.dayText.setText(day);
            viewHolder.monthText.setText(monthOfYear);
            viewHolder.buyerText.setText(context.getString(R.string.order_buyer_format, customer));
            viewHolder.sellerText.setText(seller);
            // An empty or null note hides the status message and clears its text, so a reused row
            // shows nothing stale.
            if (note != null && !note.isEmpty()) {
                viewHolder.statusMessageText.setText(note);
                viewHolder.statusMessageText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.statusMessageText.setText("");
                viewHolder.statusMessageText.setVisibility(View.GONE);
            }
            if (product != null && !product.isEmpty()) {
                viewHolder.productNameText.setText(product);
                viewHolder.productNameText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.productNameText.setVisibility(View.GONE);
            }
            // The bill number is read from the database on each bind when the order refers to a
            // bill; with no bill or no match, the bill line is blank.
            String billName = null;
            if (billToken != null) {
                BillDatabase db = BillDatabase.getInstance(context);
                Bill bill = db.getBill(billToken, false);
                if (bill != null) {
                    billName = bill.getBillNumber();
                }

            }
            if (billName != null) {
                viewHolder.billText.setText(context.getString(R.string.order_bill_format, billName));
            } else {
                viewHolder.billText.setText("");
            }
            // An order with several products shows its first product and a count of the rest in
            // place of an amount: a product count of 3 gives the first product, then "&", then "2
            // more" on separate lines.
            if (multiple) {
                double items = order.getProductCount();
                StringBuilder productText = new StringBuilder();
                productText.append(order.getFirstProduct());
                if (items > 1) {
                    // Dropping the minimum fraction digits lets a whole count print as 2 rather
                    // than 2.00; the minimum goes back to two before any amount is formatted.
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);
                    productText.append("\n").append("&\n").append(numberFormat.format(items - 1)).append(" more");
                    numberFormat.setMinimumFractionDigits(2);
                    numberFormat.setMinimumFractionDigits(2);
                }
                viewHolder.amountText.setText(productText.toString());
            } else {
                // A description that is null or the literal text "null" becomes an empty string in
                // the amount line.
                if (description != null && !description.equals("null")) {
                    viewHolder.amountText.setText(context.getString(R.string.order_amount_format, description, numberFormat.format(amount)));
                } else {
                    viewHolder.amountText.setText(context.getString(R.string.order_amount_format, "", numberFormat.format(amount)));
                }
            }

            // Only PREPARED gets a localized label; any other state shows as its raw text.
            if (status.equals("PREPARED")) {
                viewHolder.statusText.setText(context.getString(R.string.order_status_prepared));
            } else {
                viewHolder.statusText.setText(status);
            }

            // Status values other than these six clear the image.
            switch (status) {
                case "SHIPPED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_shipped));
                    break;
                case "DELIVERED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_delivered));
                    break;
                case "REJECTED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_rejected));
                    break;
                case "PREPARED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_prepared));
                    break;
                case "ACCEPTED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_accepted));
                    break;
                case "OPEN":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_open));
                    break;
                default:
                    viewHolder.statusImage.setImageDrawable(null);
                    break;
            }

            // Tapping the row opens OrderDetailActivity with the token under the "order_token"
            // extra.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("order_token", token);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Search is a case-insensitive substring match against state, seller, note, product and
     * customer name, and a null field counts as empty. An empty filter shows every order.
     */
    public void filter(String filterText) {
        List<Order> matchingResults = new ArrayList<>();
        if (!filterText.isEmpty()) {
            String constraint = filterText.toLowerCase();
            for (Order order : allItems) {
                String customerName = (order.getState() != null) ? order.getState().toLowerCase() : "";
                String sellerName = (order.getSeller() != null) ? order.getSeller().toLowerCase() : "";
                String status = (order.getNote() != null) ? order.getNote().toLowerCase() : "";
                String products = (order.getProduct() != null) ? order.getProduct().toLowerCase() : "";
                String notes = (order.getCustomerName() != null) ? order.getCustomerName().toLowerCase() : "";
                if (customerName.contains(constraint) || sellerName.contains(constraint) ||
                        status.contains(constraint) || products.contains(constraint) || notes.contains(constraint)) {
                    matchingResults.add(order);
                }
            }
        } else {
            matchingResults.addAll(allItems);
        }
        // The batched rebuild sends its notifications through the callback, so no extra
        // notifyDataSetChanged is needed here.
        synchronized (sortedList) {
            sortedList.beginBatchedUpdates();
            try {
                sortedList.clear();
                sortedList.addAll(matchingResults);
            } finally {
                sortedList.endBatchedUpdates();
            }

        }
    }

    /**
     * Holds each row's views, looked up once when the row is inflated, so binding does no lookups.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        final TextView yearText;
        final TextView dayText;
        final TextView monthText;
        final TextView buyerText;
        final TextView sellerText;
        final TextView statusMessageText;
        final TextView productNameText;
        final TextView amountText;
        final TextView statusText;
        final ImageView statusImage;
        final TextView billText;

        public OrderViewHolder(View view) {
            super(view);
            yearText = view.findViewById(R.id.order_year);
            dayText = view.findViewById(R.id.order_day);
            monthText = view.findViewById(R.id.order_mon);
            buyerText = view.findViewById(R.id.order_buyer);
            sellerText = view.findViewById(R.id.order_seller);
            statusMessageText = view.findViewById(R.id.order_status_msg);
            productNameText = view.findViewById(R.id.order_product_name);
            amountText = view.findViewById(R.id.order_amount);
            statusText = view.findViewById(R.id.order_status_text);
            statusImage = view.findViewById(R.id.order_status);
            billText = view.findViewById(R.id.order_bill_text);
        }
    }

}
