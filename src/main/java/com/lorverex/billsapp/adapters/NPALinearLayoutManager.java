package com.lorverex.billsapp.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager without predictive item animations, for lists whose adapter is
 * replaced or refilled while RecyclerView may still be laying out the old rows.
 */
public class NPALinearLayoutManager extends LinearLayoutManager {

    public NPALinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    /** Whether the list holds rows past the last one fully shown (all rows count before the first layout). */
    public boolean isScrollable() {
        return findLastCompletelyVisibleItemPosition() < getItemCount() - 1;
    }
}
