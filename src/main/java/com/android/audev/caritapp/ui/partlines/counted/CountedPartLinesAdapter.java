/*
 * Builds one row of the counted part lines list for each part line row id. It loads the part
 * through BatchPartDao and shows its number, description, location and counted quantity. The row
 * ids, context, layout and partCount are held by the PartLinesAdapter superclass.
 */
package com.android.audev.caritapp.ui.partlines.counted;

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

public class CountedPartLinesAdapter extends PartLinesAdapter {


    public CountedPartLinesAdapter(Context context, ArrayList<Integer> partLineRowIds, int partCount) {
        super(context, R.layout.list_item_part_lines, partLineRowIds, partCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so each row also
        // costs one database read below.
        View view = inflater.inflate(layoutResource, parent, false);
        // A position past the end of the id list gets the empty inflated row instead of throwing
        // IndexOutOfBoundsException.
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
        textView =
                (TextView) view.findViewById(R.id.text_part_line_quantity);
        double countedQty = part.getCountedQuantity();
        // Whole quantities drop the decimal part: 3.0 has equal ceiling and floor and shows as
        // "3", while 2.5 shows as "2.5".
        if (Math.ceil(countedQty) == Math.floor(countedQty)) {
            textView.setText("" + (int) countedQty);
        } else {
            textView.setText("" + countedQty);
        }

        // Positions 1, 3, 5 and so on get the dimmed background, so rows alternate in shade; even
        // rows keep the layout's own background.
        if (position % 2 == 1) {
            view.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.audev_colorBackgroundDimmed));
        }
        return view;
    }
}
