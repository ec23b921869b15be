/*
 * Filters the not-counted part lines by part number prefix. performFiltering asks BatchPartDao for
 * the not-counted row ids of partCount that start with the constraint, sorted by the inherited
 * sortColumn and sortDescending, and returns them as the FilterResults values with their size as
 * the count.
 */
package com.android.audev.caritapp.ui.partlines.notcounted;

import android.content.Context;

import com.android.audev.caritapp.ui.partlines.PartLinesFilter;

import app.database.BatchPartDao;

import java.util.ArrayList;

public class NotCountedPartLinesFilter extends PartLinesFilter {

    public NotCountedPartLinesFilter(Context context, int partCount, NotCountedPartLinesAdapter adapter) {
        super(context, partCount, adapter);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        BatchPartDao dao = new BatchPartDao(context);
        final ArrayList<Integer> resultRowIds = dao.getNotCountedPartRowIdsWithPrefix(
                partCount,
                constraint.toString(),
                sortColumn,
                sortDescending);
        filterResults.count = resultRowIds.size();
        filterResults.values = resultRowIds;
        return filterResults;
    }
}
