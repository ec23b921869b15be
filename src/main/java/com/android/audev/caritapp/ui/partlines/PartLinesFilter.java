package com.android.audev.caritapp.ui.partlines;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Basic filter for filtering the list of items shown by a {@link PartLinesAdapter}.
 */
public class PartLinesFilter extends Filter {

    protected Context context;
    protected int partCount;
    protected PartLinesAdapter adapter;
    protected String sortColumn;
    /**
     * sortColumn, partCount and sortDescending are only stored here, for subclasses to use.
     */
    protected boolean sortDescending;

    /**
     * Instantiates a new part lines filter.
     *
     * @param context the context
     * @param partCount the part count whose lines are filtered
     * @param adapter   the adapter which uses this filter
     */
    public PartLinesFilter(Context context, int partCount, PartLinesAdapter adapter) {
        this.partCount = partCount;
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Sets the column the filtered items are sorted by.
     *
     * @param sortColumn the sort column
     */
    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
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
     * Sets whether the filtered items are sorted descending.
     *
     * @param sortDescending true for descending order
     */
    public void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }
}
