package com.android.audev.caritapp.ui.partreceipts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.audev.carit_android_app.R;

import java.util.ArrayList;

/**
 * A dialog listing the receipt rows found for one part number, so one of them can be picked.
 *
 * @see PartSelectionListener
 */
public class PartSelectionDialog extends Dialog {

  private JsonArray rows;
  private JsonObject selectedRow;  // Stays null when the dialog is closed without a pick
  private PartSelectionListener listener;

  public PartSelectionDialog(Context context, JsonArray rows) {
    super(context);
    this.rows = rows;
  }

  public void setPartSelectionListener(PartSelectionListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A pick, back and a touch outside all end in a dismiss, so the listener is told once per close
    super.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        listener.onSelected(selectedRow);
      }
    });
    super.setCanceledOnTouchOutside(true);

    // Remove title bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.dialog_part_selection);

    // The adapter takes its row count from the strings and its texts from the rows
    ArrayList<String> strings = new ArrayList<>();
    for (JsonElement row : rows) {
      strings.add(row.toString());
    }
    ListView listView = (ListView) findViewById(R.id.dialog_part_selection_list_parts);
    listView.setAdapter(new BatchSelectionAdapter(getContext(), R.layout.popup_part_receipts_batch_selection_list_item, strings, rows));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedRow = rows.get(position).getAsJsonObject();
        dismiss();
      }
    });
  }
}
