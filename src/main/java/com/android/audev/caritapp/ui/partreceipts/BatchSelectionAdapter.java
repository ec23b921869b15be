/*
 * Renders one row per batch for a selection list. Each call inflates a new row and fills it with
 * the batch number, order number, invoice number and external reference from the JSON batch at the
 * same index. Odd rows get a light grey background so the list is striped. The string list given
 * to the parent sets the row count, while the JSON array supplies the text shown.
 */
package com.android.audev.caritapp.ui.partreceipts;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.audev.carit_android_app.R;

import java.util.ArrayList;

public class BatchSelectionAdapter extends ArrayAdapter<String> {
  private Context context;
  /**
   * Batch rows, read by the same position as the adapter's strings.
   */
  private JsonArray batches;

  public BatchSelectionAdapter(Context context, int resource, ArrayList<String> strings, JsonArray batches) {
    super(context, resource, strings);
    this.context = context;
    this.batches = batches;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // A new view is inflated on every call; convertView is not reused.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.popup_part_receipts_batch_selection_list_item, parent, false);

    // A position past the end of the JSON array returns the blank inflated row instead of failing
    // on get.
    if (this.batches.size() <= position) {
      return view;
    }

    JsonObject batch = this.batches.get(position).getAsJsonObject();

    TextView textBatchNumber = (TextView) view.findViewById(R.id.popup_part_receipts_batch_selection_text_batch_number);
    textBatchNumber.setText(batch.get("PR_BATCHNR").getAsString());

    TextView textOrderNumber = (TextView) view.findViewById(R.id.popup_part_receipts_batch_selection_text_order_number);
    textOrderNumber.setText(batch.get("REH_ORD_NR").getAsString());

    TextView textInvoiceNumber = (TextView) view.findViewById(R.id.popup_part_receipts_batch_selection_text_invoice_number);
    textInvoiceNumber.setText(batch.get("PRIH_INV_NR").getAsString());

    TextView textExternalRefNo = (TextView) view.findViewById(R.id.popup_part_receipts_batch_selection_text_external_reference_number);
    textExternalRefNo.setText(batch.get("PR_EXT_REF").getAsString());

    // Positions 1, 3, 5 and so on are shaded, so rows alternate plain and grey.
    if (position % 2 == 1) {
      view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
    }

    return view;
  }
}
