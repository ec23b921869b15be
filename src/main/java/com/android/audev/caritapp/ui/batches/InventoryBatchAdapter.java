/*
 * Shows one row per batch JSON object, with its number, creation date, status and count. A full
 * copy of the starting list is kept so that a Filter given through setBatchFilter can rebuild the
 * visible rows from it. getView reads the same list object that was handed to the ArrayAdapter
 * superclass, so the filter's clear and addAll calls show up directly in the rows.
 */
package com.android.audev.caritapp.ui.batches;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.audev.carit_android_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InventoryBatchAdapter extends ArrayAdapter<JsonObject> implements
		Filterable {

	private ArrayList<JsonObject> allBatches;
	private ArrayList<JsonObject> batches;
	private Context context;
	/**
	 * Stays null until setBatchFilter is called; getFilter returns it unchanged.
	 */
	protected Filter batchFilter;

	@SuppressWarnings("unchecked")
	public InventoryBatchAdapter(Context context, int itemResource, ArrayList<JsonObject> list) {
		super(context, itemResource, list);
		this.context = context;
		this.batches = list;
		// full copy for filtering, the adapter's own list is cleared by the filter
		this.allBatches = (ArrayList<JsonObject>) list.clone();
	}

	public ArrayList<JsonObject> getAllBatches() {
		return allBatches;
	}

	@Override
	public Filter getFilter() {
		return batchFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused. A missing field
		// leaves that TextView as the layout defines it and only logs.
		@SuppressWarnings("ConstantConditions")
		View rowView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.list_item_batches, parent, false);
		JsonObject batch = batches.get(position);
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date creDate;
		if(batch.has("INH_BATCHNR")) {
			((TextView) (rowView.findViewById(R.id.text_batchno))).setText(
					batch.get("INH_BATCHNR").getAsString());
		} else {
			Log.d(InventoryBatchAdapter.class.getName(), "Missing field: INH_BATCHNR");
		}

		if(batch.has("INH_CRE_DATE")) {
			try {
				// Input in the form date, "T", time has its T replaced by a space to fit
				// sourceFormat. A parse failure only logs and leaves the date cell unset.
				creDate = sourceFormat.parse(batch.get("INH_CRE_DATE").getAsString().replaceAll("T", " "));
				((TextView) (rowView.findViewById(R.id.text_batchdate)))
						.setText(displayFormat.format(creDate));
			} catch (ParseException e) {
				Log.d(InventoryBatchAdapter.class.getName(),  "Failed to convert the INH_CRE_DATE field");
			}
		} else {
			Log.d(InventoryBatchAdapter.class.getName(),  "Missing field: INH_CRE_DATE");
		}

		if(batch.has("STATUS_DESCR")) {
			((TextView) (rowView.findViewById(R.id.text_batchstatus)))
					.setText(batch.get("STATUS_DESCR").getAsString());
		} else {
			Log.d(InventoryBatchAdapter.class.getName(),  "Missing field: STATUS_DESCR");
		}

		if(batch.has("INH_NOF_COUNT")) {
			((TextView) (rowView.findViewById(R.id.text_batchcount)))
					.setText(batch.get("INH_NOF_COUNT").getAsString());
		} else {
			Log.d(InventoryBatchAdapter.class.getName(),  "Missing field: INH_NOF_COUNT");
		}


		//alternate the row colours
		if((position % 2) == 1) {
			rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.audev_colorBackgroundDimmed));
		}
		return rowView;
	}

	public void setBatchFilter(Filter batchFilter) {
		this.batchFilter = batchFilter;
	}
}
