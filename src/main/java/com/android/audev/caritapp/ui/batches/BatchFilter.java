/*
 * Narrows the batch list to entries whose INH_BATCHNR starts with the typed text. performFiltering
 * scans the adapter's full copy from getAllBatches, and publishResults swaps the adapter's visible
 * rows for the matches.
 */
package com.android.audev.caritapp.ui.batches;

import android.widget.Filter;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BatchFilter extends Filter {
	
	private final InventoryBatchAdapter adapter;

	public BatchFilter(InventoryBatchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence partialString) {
		FilterResults results = new FilterResults();
		ArrayList<JsonObject> partialResults = new ArrayList<JsonObject>();
		// Scans the full copy rather than the visible rows, so deleting characters widens the list
		// again. The match is case-sensitive, e.g. "12" keeps 1234 but drops 0123, and an empty
		// prefix keeps every batch that has INH_BATCHNR.
		for (JsonObject batch : adapter.getAllBatches()) {
			if (batch.has("INH_BATCHNR") && batch.get("INH_BATCHNR").getAsString()
					.startsWith(partialString.toString())) {
				partialResults.add(batch);
			}
		}
		results.count = partialResults.size();
		results.values = partialResults;
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence partialString, FilterResults results) {
		adapter.clear();
		adapter.addAll((ArrayList<JsonObject>) results.values);
		adapter.notifyDataSetChanged();
	}
}
