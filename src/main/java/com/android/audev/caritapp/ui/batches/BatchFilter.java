package com.android.audev.caritapp.ui.batches;

import android.widget.Filter;

import b.b.a.l;

import java.util.ArrayList;

/**
 * Prefix filter on INH_BATCHNR, always run over the unfiltered list, so shortening the text brings
 * rows back.
 */
public class BatchFilter extends Filter {
	
	private final InventoryBatchAdapter adapter;

	public BatchFilter(InventoryBatchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence partialString) {
		FilterResults results = new FilterResults();
		ArrayList<l> partialResults = new ArrayList<l>();
		for (l batch : adapter.getAllBatches()) {
			if (batch.b("INH_BATCHNR") && batch.a("INH_BATCHNR").f()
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
		// Replaces the shown list in place. allBatches is a separate copy and stays unchanged.
		adapter.clear();
		adapter.addAll((ArrayList<l>) results.values);
		adapter.notifyDataSetChanged();
	}
}
