package com.android.audev.caritapp.ui.partlines;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Basic filter for filtering the list of items shown by a {@link PartLinesAdapter}.
 */
public class PartLinesFilter extends Filter {

    protected Context context;
    protected int limit;
    protected PartLinesAdapter adapter;
    protected String query;
    /**
     * query, limit and pending are only stored here, for subclasses to use.
     */
    protected boolean pending;

    /**
     * Instantiates a new part lines filter.
     *
     * @param context the context
     * @param limit   the limit
     * @param adapter the adapter which uses this filter
     */
    public PartLinesFilter(Context context, int limit, PartLinesAdapter adapter) {
        this.limit = limit;
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Sets the query to search the items with.
     *
     * @param query the query
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        // Subclasses must override this and put an ArrayList<Integer> in results.values, the type
        // publishResults casts to.
        throw new AbstractMethodError();
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

        // Clear the items / results
        adapter.clear();

        // Get the new results
        ArrayList<Integer> resultItems = (ArrayList<Integer>) results.values;
        // The adapter is cleared first, so the list holds only the new results.
        adapter.addAll(resultItems);

        // Refresh the list
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the pending flag.
     *
     * @param pending the pending
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
