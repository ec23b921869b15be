/*
 * Lets the user pick a warehouse and a make, then starts the scan screen with the warehouse ID,
 * the make and the make prefix. Loading is chained: onCreate fetches warehouses, a warehouse
 * selection fetches makes while makeMap is still null, and Continue is enabled only when the makes
 * arrive, so openScanner finds both adapters set. Each list is a map from display name to its JSON
 * row, and spinner positions index that map's key order. The options menu checkboxes store the
 * current position in AppSettings so it is preselected next time. Otherwise the login warehouse
 * and that warehouse's make code pick the defaults.
 */
package com.android.audev.caritapp.ui.partreceipts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import app.session.AppSettings;
import app.session.LoginPrefs;
import app.inventory.task.RetrieveBcValuesTask;
import app.inventory.task.callback.BcValuesCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.audev.carit_android_app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that coordinates the user selection for part receipts. Warehouse and make are required
 * in order to find the correct part during the continuation of the process.
 */

public class PartReceipts extends AppCompatActivity {
  private Spinner warehouseSpinner;
  private Spinner makeSpinner;

  /**
   * Last positions reported by the spinner listeners; both start at 0. openScanner and the
   * remember options read them.
   */
  private int warehousePosition;
  private int makePosition;

  private ArrayAdapter<String> warehouseAdapter;
  private ArrayAdapter<String> makeAdapter;

  /**
   * Display name to full JSON row. A repeated name keeps only the last row with it, and the
   * spinners list names in this map's key order.
   */
  private HashMap<String, JsonObject> warehouseMap;
  private HashMap<String, JsonObject> makeMap;

  private AppSettings preferences;

  private Button continueButton;
  private ProgressBar progressBar;

  /**
   * Turns the selected positions back into names and then into rows to read the IDs. The prefix is
   * trimmed because the scan screen puts it directly in front of each part number.
   */
  protected void openScanner() {
    String warehouseName = warehouseAdapter.getItem(warehousePosition);
    JsonObject warehouse = warehouseMap.get(warehouseName);

    String makeName = makeAdapter.getItem(makePosition);
    JsonObject make = makeMap.get(makeName);

    Intent i = new Intent(this, PartReceiptsScanActivity.class);

    i.putExtra("warehouseID", warehouse.get("WHS_ID").getAsString());
    i.putExtra("makeCarITMake", make.get("MAKE_CARIT_MAKE").getAsString());
    i.putExtra("makePrefix", make.get("MAKE_PREFIX").getAsString().trim());

    startActivity(i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_part_receipts);

    this.warehouseSpinner = (Spinner) findViewById(R.id.content_part_receipts_spinner_warehouses);
    this.makeSpinner = (Spinner) findViewById(R.id.content_part_receipts_spinner_makes);
    this.continueButton = (Button) findViewById(R.id.content_part_receipts_bContinue);
    this.progressBar = (ProgressBar) findViewById(R.id.content_part_receipts_progressBar);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.title_part_receipts);
    setSupportActionBar(toolbar);
    preferences = AppSettings.getInstance(this);

    this.loadWarehouses();
    // Continue stays off until onMakesLoaded completes, because openScanner reads the make adapter
    // and map.
    this.continueButton.setEnabled(false);
    this.continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openScanner();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_part_receipts, menu);
    if (preferences.isRememberWarehouseForPartsReceipt()) {
      menu.getItem(0).setChecked(true);
    }
    if (preferences.isRememberMakeForPartsReceipt()) {
      menu.getItem(1).setChecked(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    // Checking the item stores the position selected at that moment; later spinner changes do not
    // update it until the item is checked again. Unchecking clears the flag and stores -1.
    if (id == R.id.action_remember_warehouse) {
      if (item.isChecked()) {
        // user has unchecked the item
        item.setChecked(false);
        preferences.setRememberWarehouseForPartsReceipt(false);
        preferences.setRememberedWarehouseForPartsReceipt(-1);
      } else {
        // user has checked the item
        item.setChecked(true);
        preferences.setRememberWarehouseForPartsReceipt(true);
        preferences.setRememberedWarehouseForPartsReceipt(warehousePosition);
      }
      return true;
    }
    if (id == R.id.action_remember_make) {
      if (item.isChecked()) {
        // user has unchecked the item
        item.setChecked(false);
        preferences.setRememberMakeForPartsReceipt(false);
        preferences.setRememberedMakeForPartsReceipt(-1);
      } else {
        // user has checked the item
        item.setChecked(true);
        preferences.setRememberMakeForPartsReceipt(true);
        preferences.setRememberedMakeForPartsReceipt(makePosition);
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Requests four warehouse columns, and onWarehousesLoaded receives the response. MAKE_CODE is
   * included so a warehouse row can later serve as the source of the default make.
   */
  public void loadWarehouses() {
    RetrieveBcValuesTask task = new RetrieveBcValuesTask(this.getApplicationContext(), "Warehouses");
    task.setCallback(new BcValuesCallback() {
      @Override
      public void onResponse(String response) {
        onWarehousesLoaded(response);
      }
    });

    ArrayList<String> fields = new ArrayList<String>();
    fields.add("COMP_ID");
    fields.add("WHS_ID");
    fields.add("WHS_NAME");
    fields.add("MAKE_CODE");
    task.setFieldNames(fields);
    this.progressBar.setVisibility(View.VISIBLE);
    //noinspection unchecked
    task.execute((Void) null);
  }

  public void onWarehousesLoaded(String response) {
    // A null or empty response counts as a failure. The spinner gets no adapter and no listener,
    // so makes are never requested from this load.
    if (response == null || response.isEmpty()) {
      Toast.makeText(getApplicationContext(), R.string.failed_to_load_warehouse_names, Toast.LENGTH_SHORT).show();
      this.progressBar.setVisibility(View.INVISIBLE);
      return;
    }

    JsonArray list = new JsonParser().parse(response).getAsJsonArray();
    this.warehouseMap = new HashMap<String, JsonObject>();
    for (JsonElement i : list) {
      JsonObject row = i.getAsJsonObject();

      // Rows without a name are skipped, since the name is the map key.
      if (row.has("WHS_NAME")) {
        this.warehouseMap.put(row.get("WHS_NAME").getAsString(), row);
      }
    }
    ArrayList<String> keys = new ArrayList<String>(this.warehouseMap.keySet());

    this.warehouseAdapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.spinner_item, keys);
    this.warehouseAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    this.warehouseSpinner.setAdapter(warehouseAdapter);
    // A remembered position takes precedence over the login warehouse.
    if (preferences.isRememberWarehouseForPartsReceipt()) {
      this.warehouseSpinner.setSelection(preferences.getRememberedWarehouseForPartsReceipt());
    } else {
      LoginPrefs loginPrefs = LoginPrefs.getInstance(this.getApplicationContext());

      // The warehouse whose WHS_ID equals the logged-in user's warehouse is preselected. The key
      // set is listed again in the same order as the adapter's keys, so indexOf gives its spinner
      // position.
      if (loginPrefs.hasUserId()) {
        String warehouseId = loginPrefs.getWarehouseId();
        for (Map.Entry<String, JsonObject> entry : this.warehouseMap.entrySet()) {

          JsonObject warehouseRow = entry.getValue();

          if (warehouseRow.has("WHS_ID") && warehouseRow.get("WHS_ID").getAsString().equals(warehouseId)) {
            String warehouseName = warehouseRow.get("WHS_NAME").getAsString();
            List<String> warehouseNames = Arrays.asList(this.warehouseMap.keySet().toArray(new String[0]));
            this.warehouseSpinner.setSelection(warehouseNames.indexOf(warehouseName));
            break;
          }

        }
      } else {
        Log.d("PartReceipts", "Missing User Data!!");
      }
    }

    progressBar.setVisibility(View.INVISIBLE);

    this.warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first selection event loads makes. Later events only move the make spinner to the
        // newly chosen warehouse's make.
        warehousePosition = position;
        String warehouseName = warehouseAdapter.getItem(position);
        final JsonObject warehouse = warehouseMap.get(warehouseName);
        // If the make load failed, makeMap stays null, and choosing a warehouse again retries the
        // load.
        if (makeMap == null) {
          loadMakes(warehouse);
        } else {
          selectDefaultMake(warehouse);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Receives a warehouse row and uses its MAKE_CODE. It finds the first make row with the same
   * code and selects that row's description by its index in the make key order. For example, a
   * warehouse code "X" matching a make described "Desc" selects the index of "Desc". If no make
   * matches, the current selection stays.
   */
  protected void selectDefaultMake(JsonObject defaultMake) {

    if (defaultMake != null && defaultMake.has("MAKE_CODE")) {

      String makeCode = defaultMake.get("MAKE_CODE").getAsString();

      for (Map.Entry<String, JsonObject> entry : this.makeMap.entrySet()) {

        JsonObject makeRow = entry.getValue();

        if (makeRow.has("MAKE_CODE") && makeRow.get("MAKE_CODE").getAsString().equals(makeCode)) {
          String makeDescr = makeRow.get("MAKE_DESCR").getAsString();
          List<String> makeDescriptions = Arrays.asList(this.makeMap.keySet().toArray(new String[0]));
          this.makeSpinner.setSelection(makeDescriptions.indexOf(makeDescr));
          return;
        }

      }
    } else {
      Log.d("PartReceipts", "Default Make not found");
    }

  }

  /**
   * Fetches the make columns. The warehouse row is carried into the callback so onMakesLoaded can
   * select that warehouse's make.
   */
  protected void loadMakes(final JsonObject defaultMake) {
    RetrieveBcValuesTask task = new RetrieveBcValuesTask(this.getApplicationContext(), "Makes");
    task.setCallback(new BcValuesCallback() {
      @Override
      public void onResponse(String response) {
        onMakesLoaded(response, defaultMake);
      }
    });

    ArrayList<String> fields = new ArrayList<String>();
    fields.add("MAKE_CODE");
    fields.add("MAKE_DESCR");
    fields.add("MAKE_CARIT_MAKE");
    fields.add("MAKE_PREFIX");
    task.setFieldNames(fields);
    this.progressBar.setVisibility(View.VISIBLE);
    //noinspection unchecked
    task.execute((Void) null);
  }

  public void onMakesLoaded(String response, JsonObject defaultMake) {
    // On failure makeMap stays null and Continue stays disabled.
    if (response == null || response.isEmpty()) {
      Toast.makeText(getApplicationContext(), R.string.failed_to_load_makes, Toast.LENGTH_SHORT).show();
      this.progressBar.setVisibility(View.INVISIBLE);
      return;
    }

    JsonArray list = new JsonParser().parse(response).getAsJsonArray();
    this.makeMap = new HashMap<String, JsonObject>();
    for (JsonElement i : list) {
      JsonObject row = i.getAsJsonObject();

      // Makes are keyed by description, so a repeated description keeps the last row.
      if (row.has("MAKE_DESCR")) {
        this.makeMap.put(row.get("MAKE_DESCR").getAsString(), row);
      }
    }

    ArrayList<String> keys = new ArrayList<String>(this.makeMap.keySet());
    this.makeAdapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.spinner_item, keys);
    this.makeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    this.makeSpinner.setAdapter(makeAdapter);
    // A remembered make position takes precedence over the warehouse's make code.
    if (preferences.isRememberMakeForPartsReceipt()) {
      this.makeSpinner.setSelection(preferences.getRememberedMakeForPartsReceipt());
    } else {
      selectDefaultMake(defaultMake);
    }

    this.makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // makePosition changes only through this listener. Until it fires, openScanner uses
        // position 0.
        makePosition = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    this.continueButton.setEnabled(true);
    progressBar.setVisibility(View.INVISIBLE);
  }
}
