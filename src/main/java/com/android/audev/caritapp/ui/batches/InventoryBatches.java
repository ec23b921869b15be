/*
 * Lets the user pick a warehouse, lists that warehouse's inventory count batches and reserves one
 * for loading. Control runs as a chain of asynchronous task callbacks. onCreate starts
 * loadWarehouses, and onWarehousesLoaded fills the spinner, whose selection calls
 * loadBatchesForWarehouse. onBatchesLoaded then builds the list adapter and its filter. A
 * confirmed row click runs reserveBatch and then finalizeBatch, ending in openSuccessScreen or
 * showBatchLoadFailure. The spinner index is shared through selectedPosition and AppSettings, so a
 * remembered warehouse can be preselected on the next load.
 */
package com.android.audev.caritapp.ui.batches;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.session.AppSettings;
import app.session.LoginPrefs;
import app.inventory.task.PartLineLoadTask;
import app.inventory.task.RetrieveBcValuesTask;
import app.inventory.task.WriteTask;
import app.inventory.task.callback.BcValuesCallback;
import app.inventory.task.callback.PartLineListener;
import app.inventory.task.callback.WriteCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.android.audev.caritapp.ui.ActionSuccessfulActivity;
import com.audev.carit_android_app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryBatches extends AppCompatActivity {
    private static final String TAG = "InventoryBatches";
	/**
	 * Sent as the "origin" extra to the success screen.
	 */
	public static final int ACTIVITY_REQUEST_CODE = 1001;
	private InventoryBatchAdapter batchAdapter;
	private ArrayAdapter<String> warehouseAdapter;
	/**
	 * Keyed by WHS_NAME. The spinner shows these keys, and a chosen name is mapped back to its
	 * full warehouse record here.
	 */
	private HashMap<String, JsonObject> warehousesByName;
	private AppSettings preferences;
	private ProgressBar progressBar;
	/**
	 * Spinner index of the warehouse whose batches were last requested. It is written to
	 * AppSettings when remembering is on.
	 */
	private int selectedPosition;
	private ArrayList<JsonObject> batches;
	private Menu optionsMenu;

	private void openSuccessScreen() {
		Intent intent = new Intent(this, ActionSuccessfulActivity.class);
		intent.putExtra("origin", ACTIVITY_REQUEST_CODE);
		this.startActivity(intent);
		// Finishing removes this screen from the back stack, so leaving the success screen does
		// not return to the batch list.
		finish();
	}

	/**
	 * Requests the batches of the warehouse at this spinner index. The list and the empty view
	 * stay hidden until onBatchesLoaded decides which of them to show.
	 */
	protected void loadBatchesForWarehouse(int position) {
		progressBar.setVisibility(View.VISIBLE);
		selectedPosition = position;
		// What is remembered is the spinner index, not the warehouse name or ID.
		if (preferences.isRememberWarehouse()) {
			preferences.setRememberedWarehouse(selectedPosition);
		}
		findViewById(R.id.empty_view_inventory_batches).setVisibility(View.INVISIBLE);
		((ListView) findViewById(R.id.list_batches)).setVisibility(View.INVISIBLE);
		String warehouseName = warehouseAdapter.getItem(position);
		// The spinner item is a WHS_NAME, so the record is looked up by name. Its COMP_ID and
		// WHS_ID become the query parameters.
		JsonObject selectedWarehouse = warehousesByName.get(warehouseName); 
		RetrieveBcValuesTask retrieveBcValues = new RetrieveBcValuesTask(getApplicationContext(), "PartInventoryCountBatches");
		retrieveBcValues.setParameter("COMP_ID", selectedWarehouse.get("COMP_ID").getAsString());
		retrieveBcValues.setParameter("WHS_ID", selectedWarehouse.get("WHS_ID").getAsString());
		// Sent as a fixed "0" next to the warehouse keys. reserveBatch later writes 1 into the
		// same field of the chosen batch.
		retrieveBcValues.setParameter("INH_IN_USE_YN", "0");
		retrieveBcValues.setCallback( new BcValuesCallback(){
			@Override
			public void onResponse(String bcValuesJson) {
				onBatchesLoaded(bcValuesJson);
			}
			});
		retrieveBcValues.execute((Void)null);
	}
	
	public void loadWarehouses() {
		RetrieveBcValuesTask retrieveBcValuesTask = new RetrieveBcValuesTask(getApplicationContext(), "Warehouses");
		retrieveBcValuesTask.setCallback(new BcValuesCallback() {
			@Override
			public void onResponse(String bcValuesJson) {
				onWarehousesLoaded(bcValuesJson);
			}
		});
		// Limits the warehouse query to the two key fields that loadBatchesForWarehouse needs and
		// the name that the spinner shows.
		ArrayList<String> fieldList = new ArrayList<String>();
		fieldList.add("COMP_ID");
		fieldList.add("WHS_ID");
		fieldList.add("WHS_NAME");
		retrieveBcValuesTask.setFieldNames(fieldList);
		progressBar.setVisibility(View.VISIBLE);
		retrieveBcValuesTask.execute((Void)null);
	}
	
	protected void clearBatchNumber() {
		EditText batchNumKeyboard = (EditText) findViewById(R.id.content_inventory_batches_edit_batch_number);
		// Acts only while filtering is enabled. Setting empty text fires the watcher, and an empty
		// prefix matches every batch, so the full list comes back.
		if (batchNumKeyboard.isEnabled()) {
			batchNumKeyboard.setText("");
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory_batches);
		preferences = AppSettings.getInstance(this);
		// Must be looked up before loadWarehouses, which shows the progress bar straight away.
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		loadWarehouses();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_inventory_batches);
		setSupportActionBar(toolbar);
		ListView batchListView = (ListView) findViewById(R.id.list_batches);
		View emptyView = findViewById(R.id.empty_view_inventory_batches);
		batchListView.setEmptyView(emptyView);
		// Kept hidden until a batch load decides whether the list is empty.
		emptyView.setVisibility(View.GONE);
		batchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View row,
					int position, long arg3) {
				// The position refers to the adapter's current rows, which may be filtered.
				confirmBatchLoad(position);
			}
		});
		emptyView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearBatchNumber();
				// Returning true consumes the touch.
				return true;
			}
		});
		TextView batchNumKeyboard = (TextView) findViewById(R.id.content_inventory_batches_edit_batch_number);
		// Stays disabled until onBatchesLoaded finds more than one batch. The watcher below calls
		// batchAdapter.getFilter(), and a filter is only set in the non-empty branch of that
		// method.
		batchNumKeyboard.setEnabled(false);
		TextWatcher keyboardTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence partialString, int start, int before, int count)
			{
				// Every keystroke filters again from the full copy, not from the previous result.
				batchAdapter.getFilter().filter(partialString);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};
		batchNumKeyboard.addTextChangedListener(keyboardTextWatcher);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_inventory_batches, menu);
		optionsMenu = menu;
		if (preferences.isRememberWarehouse()) {
			// Relies on the remember-warehouse item being the first entry in
			// menu_inventory_batches.
			menu.getItem(0).setChecked(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles remembering. Unchecking stores -1 as the remembered index. Checking stores the
		// current selectedPosition, e.g. 2 when the third warehouse is selected.
		if (item.getItemId() == R.id.action_remember_warehouse) {
			if (item.isChecked()) {
				item.setChecked(false);
				preferences.setRememberWarehouse(false);
				preferences.setRememberedWarehouse(-1);
			} else {
				item.setChecked(true);
				preferences.setRememberWarehouse(true);
				preferences.setRememberedWarehouse(selectedPosition);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showBatchLoadFailure(JsonObject failedBatchData) {
		// Hides the progress bar started by the confirmation dialog and shows a toast. The list
		// stays in place, so another batch can be tried.
		progressBar.setVisibility(View.INVISIBLE);
		Toast.makeText(this, R.string.failed_to_load_batch, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs after the in-use write succeeded. The success screen opens only when the part lines
	 * were loaded.
	 */
	public void finalizeBatch(final JsonObject batch) {
		// Receives the data returned by the write callback, which is not necessarily the object
		// held in the list.
		PartLineLoadTask partLineLoadTask = new PartLineLoadTask(
				getApplicationContext(), batch);
		partLineLoadTask.setListener(new PartLineListener() {
			@Override
			public void onPartLinesLoaded(Boolean success) {
				if (success) {
					openSuccessScreen();
				} else {
					showBatchLoadFailure(batch);
				}
			}
		});
		partLineLoadTask.execute((Void) null);
	}

	protected void confirmBatchLoad(int position) {
		// Negative positions are ignored.
		if(position < 0) {
			return;
		}
		final JsonObject selectedBatchData = batchAdapter.getItem(position);
		// The meta object comes from the first unfiltered batch, which onBatchesLoaded fills from
		// the first raw result when it has none. This changes the batch object held by the adapter
		// itself.
		selectedBatchData.add("meta", batchAdapter.getAllBatches().get(0).get("meta").getAsJsonObject());
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage(R.string.do_u_want_to_load_batch)
			.setTitle(R.string.dialog_title_batch_load_confirmation);
		alertDialogBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressBar.setVisibility(View.VISIBLE);
						// The progress bar stays visible through the write and the part-line load
						// until the result arrives.
						reserveBatch(selectedBatchData);
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Choosing no only closes the dialog.
		alertDialogBuilder.create().show();
	}

	public void onBatchesLoaded(String bcValuesJson) {
		// A null or empty reply installs an empty adapter that has no filter. The batch number
		// field is disabled so the text watcher cannot reach that null filter.
		if(bcValuesJson == null || bcValuesJson.isEmpty()) {
			Toast.makeText(findViewById(R.id.activity_inventory_batches).getContext(), R.string.no_batches_found, Toast.LENGTH_SHORT).show();
			batchAdapter = new InventoryBatchAdapter(getApplicationContext(), R.layout.list_item_batches , new ArrayList<JsonObject>());
			ListView batchListView = (ListView) findViewById(R.id.list_batches);
			((TextView) findViewById(R.id.content_inventory_batches_edit_batch_number)).setEnabled(false);
			findViewById(R.id.empty_view_inventory_batches).setVisibility(View.VISIBLE);
			batchListView.setAdapter(batchAdapter);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			JsonParser jParser = new JsonParser();
			JsonArray batchArr = jParser.parse(bcValuesJson)
					.getAsJsonArray();
			batches = new ArrayList<JsonObject>();
			// Keeps only entries passing element.isJsonObject() whose INH_STATUS is present and not 0.
			for (JsonElement element : batchArr) {
				if (element.isJsonObject()) {
					JsonObject elementInner = element.getAsJsonObject();
					if (elementInner.has("INH_STATUS") &&
							elementInner.get("INH_STATUS").getAsInt() != 0 ) {
						batches.add(elementInner);
					}
				}

			}
			View batchListEmpty = findViewById(R.id.empty_view_inventory_batches);
			// The list can be empty here even when the reply was not, e.g. when every entry has
			// INH_STATUS 0.
			if(batches.size()==0) {
				batchListEmpty.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.content_inventory_batches_edit_batch_number)).setEnabled(false);
				Toast.makeText(findViewById(R.id.activity_inventory_batches).getContext(), "No Batches found", Toast.LENGTH_SHORT).show();
			} else {
				// Filtering by batch number is only enabled when there are at least two batches.
				if(batches.size()>1) {
					((TextView) findViewById(R.id.content_inventory_batches_edit_batch_number)).setEnabled(true);
				}
				// Copies meta from the first raw element when the first kept batch lacks it, e.g.
				// when that raw element was dropped for status 0. confirmBatchLoad reads meta from
				// this first batch.
				if(!batches.get(0).has("meta")) {
					JsonObject meta = batchArr.get(0).getAsJsonObject().get("meta").getAsJsonObject();
					batches.get(0).add("meta", meta);
				}
			}
			batchListEmpty.setVisibility(View.INVISIBLE);
			// The adapter's full copy is taken from this list, so it holds exactly the batches
			// that passed the status check, with meta already attached.
			batchAdapter = new InventoryBatchAdapter(getApplicationContext(), R.layout.list_item_batches, batches);
			// The filter is attached after construction because it needs the adapter.
			BatchFilter batchFilter = new BatchFilter(batchAdapter);
			batchAdapter.setBatchFilter(batchFilter);
			ListView batchListView = (ListView) findViewById(R.id.list_batches);
			batchListView.setAdapter(batchAdapter);
			batchListView.setVisibility(View.VISIBLE);
			batchListView.setHeaderDividersEnabled(true);
			batchListView.setFooterDividersEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void onWarehousesLoaded(String bcValuesJson) {
		if(bcValuesJson == null || bcValuesJson.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.failed_to_load_warehouse_names, Toast.LENGTH_SHORT).show();
			if (optionsMenu != null) {
				MenuItem rememberItem = optionsMenu.findItem(R.id.action_remember_warehouse);
				if (rememberItem != null) {
					rememberItem.setEnabled(false);
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
			return;
		}
		JsonParser jParser = new JsonParser();
		JsonArray warehousesArr = jParser
				.parse(bcValuesJson)
				.getAsJsonArray();
		// Rebuilt on each load. When two records share a WHS_NAME, the later one wins, and records
		// without WHS_NAME are not offered.
		warehousesByName = new HashMap<String, JsonObject>();
		for (JsonElement element : warehousesArr) {
			JsonObject elementObj = element.getAsJsonObject();
			if (elementObj.has("WHS_NAME")) {
				warehousesByName.put(elementObj.get("WHS_NAME").getAsString(), elementObj);
			}
		}
		// Spinner positions follow the map's key iteration order. The preselection below rebuilds
		// that same order from the same map.
		warehouseAdapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.spinner_item, new ArrayList<String>(
						warehousesByName.keySet()));
		warehouseAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		Spinner selWarehouse = (Spinner) findViewById(R.id.spinner_warehouse);
		selWarehouse.setAdapter(warehouseAdapter);
		if (preferences.isRememberWarehouse()) {
			// Restores the stored spinner index directly.
			selWarehouse.setSelection(preferences.getRememberedWarehouse());
		} else {
			LoginPrefs loginState = LoginPrefs.getInstance(getApplicationContext());
			if(loginState.hasUserId()) {
				// preselect the warehouse of the logged in user
				String whsId = loginState.getWarehouseId();
				// Finds the record with the user's WHS_ID, then selects its name's index in a list
				// built from the same key set as the adapter, so the two indices line up.
				for(Map.Entry<String, JsonObject> e : warehousesByName.entrySet()) {
					JsonObject warehouse = e.getValue();
					if(warehouse.has("WHS_ID") && warehouse.get("WHS_ID").getAsString().equals(whsId)) {
						String whsName = warehouse.get("WHS_NAME").getAsString();
						List<String> whsNames = Arrays.asList(warehousesByName.keySet().toArray(new String[0]));
						selWarehouse.setSelection(whsNames.indexOf(whsName));
						break;
					}
				}
			} else {
				Log.d(TAG, "Missing User Data!!");
			}
		}
		// Registered after the preselection. Spinner reports its initial selection to this
		// listener once laid out, which starts the first batch load.
		selWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				loadBatchesForWarehouse(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Writes the chosen batch back with INH_IN_USE_YN set to 1. Success continues in finalizeBatch
	 * with the returned data, and failure ends in showBatchLoadFailure.
	 */
	public void reserveBatch(JsonObject batch) {
		// mark the batch as in use before loading it
		batch.addProperty("INH_IN_USE_YN", 1);
		WriteTask writeTask = new WriteTask(getApplicationContext(), "PartInventoryCountBatches");
		writeTask.setRecordData(batch);
		// These three fields identify the record that the write updates.
		ArrayList<String> keyList = new ArrayList<String>();
		keyList.add("COMP_ID");
		keyList.add("WHS_ID");
		keyList.add("INH_BATCHNR");
		writeTask.setKeyNames(keyList);
		writeTask.setCallback(new WriteCallback() {
			@Override
			public void onWriteSucceeded(JsonObject data) {
				finalizeBatch(data);
			}
			
			@Override
			public void onWriteFailed(JsonObject failedBatchData) {
				showBatchLoadFailure(failedBatchData);
			}
		});
		writeTask.execute((Void) null);
	}
}
