/*
 * An ArrayAdapter of strings that keeps the full list apart from a visible list and narrows the
 * visible one with a case-insensitive substring search. The Filter from getFilter computes matches
 * off the UI thread from the full list. publishResults then rewrites the visible list and
 * notifies. getItem and getCount read only the visible list, so the rows always reflect the last
 * published result. Dollar signs are stripped from the query, so a query typed with a currency
 * sign still matches plain text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppUtils;

import java.util.ArrayList;

public class FilterableStringAdapter extends ArrayAdapter<String> {

    private int layoutResId;
    /**
     * The same list object given to the superclass; the filter only reads it.
     */
    private ArrayList<String> allItems;
    private ArrayList<String> matchedItems;
    private ArrayList<String> visibleItems;

    public FilterableStringAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        matchedItems = new ArrayList<>();
        // Starts as a copy, so clearing it during publishing never empties allItems.
        visibleItems = new ArrayList<>(objects);
        allItems = objects;
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result;
                if (constraint != null) {
                    matchedItems = new ArrayList<>();
                    // Removes every dollar sign, so "$12" searches for "12" and matches "Item
                    // 12.50".
                    constraint = constraint.toString().replaceAll("\\$", "");
                    for (String item : allItems) {
                        // Both sides are lowercased with the default locale; a query that is empty
                        // after stripping matches every item.
                        if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            matchedItems.add(item);
                        }
                    }
                    result = new FilterResults();
                    result.values = matchedItems;
                    result.count = matchedItems.size();
                } else {
                    // A null query returns a result with count 0, which publishResults treats as
                    // "show everything".
                    result = new FilterResults();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleItems.clear();
                // A non-null query with no matches leaves the visible list empty; only a null
                // query restores all items.
                if (results != null && results.count > 0) {
                    // The results are copied as plain objects and type-checked, so only String
                    // entries reach the visible list.
                    ArrayList<Object> list = new ArrayList<>();
                    list.addAll((ArrayList<?>)results.values);
                    for (Object o: list) {
                        if (o instanceof String) {
                            visibleItems.add((String)o);
                        }
                    }
                } else if (constraint == null) {
                    visibleItems.addAll(allItems);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            }
            TextView nameText = convertView.findViewById(android.R.id.text1);
            String item = getItem(position);
            if (item != null) {
                nameText.setText(item);
            }
        } catch (Exception ex) {
            if (AppUtils.DEBUG) {
                ex.printStackTrace();
            }
        }
        return convertView;
    }
}
