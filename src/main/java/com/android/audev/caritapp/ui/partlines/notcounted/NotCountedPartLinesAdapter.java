/*
 * Builds the rows of the not-counted part lines list. Each row id is loaded as a part through
 * BatchPartDao, and the row shows its number, description and location, with odd rows dimmed.
 * Unlike the counted rows, no quantity is shown. The ids, context, layout and partCount live in
 * the PartLinesAdapter superclass.
 */
package com.android.audev.caritapp.ui.partlines.notcounted;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import data.remote.client.Part;
import app.database.BatchPartDao;

import com.android.audev.caritapp.ui.partlines.PartLinesAdapter;
import com.audev.carit_android_app.R;

import java.util.ArrayList;

public class NotCountedPartLinesAdapter extends PartLinesAdapter {

    public NotCountedPartLinesAdapter(Context context, ArrayList<Integer> partLineRowIds, int partCount) {
        super(context, R.layout.fragment_not_counted_list_item_part_lines, partLineRowIds, partCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row; convertView is not reused.
        View view = inflater.inflate(layoutResource, parent, false);

        // Positions past the end of the id list return the blank row instead of throwing.
        if (items.size() <= position) return view;
        int partLineRowId = items.get(position);

        BatchPartDao partDao = new BatchPartDao(context);
        Part part = partDao.getPartLine(partLineRowId, partCount);

        TextView textView =
                (TextView) view.findViewById(R.id.text_part_line_part_number);
        textView.setText(part.getPartNumber());
        textView =
                (TextView) view.findViewById(R.id.text_part_line_description);
        textView.setText(part.getPartDescription());
        textView =
                (TextView) view.findViewById(R.id.text_part_line_location);
        textView.setText(part.getPartLocation());
        // Rows 1, 3, 5 and so on get the dimmed colour so the list alternates shades.
        if (position % 2 == 1) {
            view.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.audev_colorBackgroundDimmed));
        }
        return view;
    }
}
