/*
 * Backs an autocomplete list of products. getFilter returns a Filter whose performFiltering looks
 * for the lowered text in each product's name, code or barcode, and whose publishResults swaps in
 * the matches and remembers the text. refresh runs that filter again with the remembered text, so
 * the suggestions follow later changes to the products. A picked suggestion fills the field with
 * the product's item code, not its name.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Locale;

import app.invoice.ItemRecord;

/**
 * Suggests products whose name, code or barcode holds the typed text (any case), from the list of
 * products the caller keeps filling.
 */
public class ProductSuggestionAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final int layoutRes;
    private final ArrayList<ItemRecord> products;
    /**
     * Starts empty, so getCount is 0 before the first filter run; each publish replaces the list
     * whole instead of editing it.
     */
    private ArrayList<ItemRecord> shown = new ArrayList<>();
    /**
     * Null until the first publish; a refresh with null yields no matches.
     */
    private CharSequence lastQuery;

    public ProductSuggestionAdapter(Context context, int layoutRes, ArrayList products) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.products = products;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public ItemRecord getItem(int position) {
        // Past the end of the shown list this returns null instead of throwing.
        return position < shown.size() ? shown.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable from one filter run to the next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        ItemRecord item = shown.get(position);
        ((TextView) view.findViewById(R.id.suggestion_code)).setText(item.getItemCode());
        ((TextView) view.findViewById(R.id.suggestion_name)).setText(item.getName());
        return view;
    }

    /** Matches the last typed text again, e.g. after the products changed. */
    public void refresh() {
        getFilter().filter(lastQuery);
    }

    private static boolean holds(String field, String query) {
        // Field and query are both lowered with the default locale, so matching ignores case: a
        // name "AbC" matches a typed "bc". A null field never matches.
        return field != null && field.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<ItemRecord> matches = new ArrayList<>();
                // Null or empty text gives no suggestions rather than the whole product list.
                if (constraint != null && constraint.length() > 0) {
                    String query = constraint.toString().toLowerCase(Locale.getDefault());
                    // The filter's matching runs off the UI thread, so it walks a copy of the
                    // products and not the list the caller keeps filling.
                    for (ItemRecord item : new ArrayList<>(products)) {
                        if (holds(item.getName(), query) || holds(item.getItemCode(), query)
                                || holds(item.getBarcode(), query)) {
                            matches.add(item);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                lastQuery = constraint;
                // The shown list is replaced in one assignment on the UI thread, so getView never
                // reads a half-built list.
                shown = (ArrayList<ItemRecord>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A picked suggestion puts the item code, not the name, into the text field.
                return ((ItemRecord) resultValue).getItemCode();
            }
        };
    }
}
