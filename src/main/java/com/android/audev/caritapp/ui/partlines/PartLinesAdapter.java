package com.android.audev.caritapp.ui.partlines;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * The adapter for the list of part lines. This is a basic and general list. The functionality is
 * added while extending this class.
 *
 * @see ArrayAdapter
 */
public class PartLinesAdapter extends ArrayAdapter<Integer> implements Filterable {

    /**
     * The filter for searching the list
     */
    protected Filter filter;

    protected Context context;
    protected int layoutResource;
    /**
     * The same list reference given to the constructor and passed to super.
     */
    protected ArrayList<Integer> items;
    /**
     * partCount is only stored here, for subclasses to use.
     */
    protected int partCount;

    /**
     * Instantiates a new part lines adapter.
     *
     * @param context   the context
     * @param resource  the resource
     * @param partLines the part lines to display in the list
     * @param partCount the part count whose quantities are shown
     */
    public PartLinesAdapter(Context context, int resource, ArrayList<Integer> partLines, int partCount) {
        super(context, resource, partLines);

        this.context = context;
        layoutResource = resource;
        items = partLines;
        this.partCount = partCount;
    }

    /**
     * Sets the filter.
     * @param filter the filter
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public Filter getFilter() {
        // Returns null until setFilter is called.
        return filter;
    }
}
