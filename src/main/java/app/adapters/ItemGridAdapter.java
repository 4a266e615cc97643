/*
 * Feeds a grid view from a list the caller owns, where every element is cast to GridMenuItem. A
 * cell is inflated only when the grid offers no recycled one, and then gets its entry's icon and
 * title. Each item id is the entry's own id, so ids follow the entries and not their positions.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.ArrayList;

import app.invoice.GridMenuItem;

/**
 * Shows the entries of a home-screen grid (GridMenuItem), each as its icon over its title. The list is
 * the caller's: it refills it and calls notifyDataSetChanged.
 */
public class ItemGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList items;

    public ItemGridAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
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
        return ((GridMenuItem) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view already holds the cell layout, so only a fresh cell is inflated; the
        // icon and title are set on both kinds.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_home_grid, parent, false);
        }
        GridMenuItem item = (GridMenuItem) items.get(position);
        ((ImageView) view.findViewById(R.id.grid_item_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.grid_item_title)).setText(item.getTitle());
        return view;
    }
}
