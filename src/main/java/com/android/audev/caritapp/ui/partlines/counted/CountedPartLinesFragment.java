package com.android.audev.caritapp.ui.partlines.counted;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.database.BatchDatabaseHelper;
import app.database.BatchPartDao;
import app.session.AppSettings;
import app.session.SortListener;
import data.remote.client.Part;
import data.remote.client.SortOrder;
import data.remote.client.SortType;

import com.android.audev.caritapp.ui.HideKeyboardUtils;
import com.android.audev.caritapp.ui.partlines.CountDialogListener;
import com.android.audev.caritapp.ui.partlines.PartLineCountDialog;
import com.android.audev.caritapp.ui.partlines.PartLinesAdapter;
import com.android.audev.caritapp.ui.partlines.PartLinesFilter;
import com.android.audev.caritapp.ui.partlines.PartLinesPagerAdapter;
import com.android.audev.caritapp.ui.partlines.PartLinesScanFragment;
import com.audev.carit_android_app.R;

import java.util.ArrayList;

/**
 * One pager page listing the part lines for partCount that already have a counted quantity; typing
 * or scanning a number narrows the list, and a single match opens the count dialog.
 */
public class CountedPartLinesFragment
        extends PartLinesScanFragment
        implements CountDialogListener, SortListener {

    private EditText partNumberEdit;
    protected int partCount;
    /**
     * Counts Enter key events on the part number field; reset to 0 after every second one.
     */
    private int keyPressCount;

    /**
     * Scans or Enter presses still waiting for an asynchronous filter pass before deciding whether
     * to open the dialog.
     */
    private int pendingCount;
    private CountedPartLinesAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;

    /**
     * Setting the text to empty fires the TextWatcher, which refilters to the full list.
     */
    private void clearPartNumber() {
        TextView partNumberEdit
                = (TextView) getActivity().findViewById(R.id.fragment_counted_edit_part_number);
        partNumberEdit.setText("");
        partNumberEdit.requestFocus();
    }

    /**
     * Unregisters the sort listener added in onCreateView so settings changes stop rebuilding this
     * list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppSettings.getInstance(getContext()).removeSortListener(this);
    }

    /**
     * With 0 or 1 rows the decision is made now; with more, the list may still shrink once the
     * running filter finishes, so the check waits for flushPendingCounts.
     */
    protected void addPopupRequest() {
        ListView partLinesListView
                = (ListView) getActivity().findViewById(R.id.fragment_counted_list_part_lines);
        Log.d("AddPopupRequest()", "Parts count: " + partLinesListView.getCount());
        if (partLinesListView.getCount() == 0 || partLinesListView.getCount() == 1) {
            showPopupIfSingle();
        } else {
            ++pendingCount;
        }
    }

    /**
     * Runs when a filter pass completes; the count is zeroed so a later pass does not replay old
     * requests.
     */
    protected void flushPendingCounts() {
        for (int i = 0; i < pendingCount; i++) {
            showPopupIfSingle();
        }
        pendingCount = 0;
    }

    public EditText getPartNumberEdit() {
        return partNumberEdit;
    }

    /**
     * Rebuilds the list, adapter and filter from the database using the current prefix and sort
     * settings; called when the view is created and when the sort changes.
     */
    public void refreshPartLines() {
        AppSettings settings = AppSettings.getInstance(getContext());

        EditText edit = (EditText)
                getActivity().findViewById(R.id.fragment_counted_edit_part_number);
        String filterPrefix = edit.getText().toString();

        BatchPartDao partDao = new BatchPartDao(getContext());
        ArrayList<Integer> partLineRowIds = partDao.getCountedPartRowIdsWithPrefix(
                partCount,
                filterPrefix,
                getSortColumnTitle(settings),
                isSortDescending(settings));
        ListView partsListView
                = (ListView) getActivity().findViewById(R.id.fragment_counted_list_part_lines);
        // When nothing matches, a plain adapter with no filter or click handlers is installed and
        // the adapter field keeps its previous value, which is null until lines were listed.
        if (partLineRowIds.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    R.string.failed_to_retrieve_part_lines,
                    Toast.LENGTH_SHORT);
            PartLinesAdapter emptyListAdapter = new PartLinesAdapter(
                    getContext(),
                    R.layout.list_item_part_lines,
                    partLineRowIds,
                    2);
            partsListView.setAdapter(emptyListAdapter);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // The empty view appears once a later filter pass leaves no rows; tapping it clears
            // the prefix.
            partsListView.setEmptyView(emptyView);
            adapter = new CountedPartLinesAdapter(getContext(), partLineRowIds, partCount);
            PartLinesFilter filter = new CountedPartLinesFilter(getContext(), partCount, adapter);
            // The filter must use the same sort column and direction as the query above, or
            // filtered results would come back in a different order.
            filter.setSortColumn(getSortColumnTitle(settings));
            filter.setSortDescending(isSortDescending(settings));
            adapter.setFilter(filter);
            partsListView.setAdapter(adapter);
            partsListView.setHeaderDividersEnabled(true);
            partsListView.setFooterDividersEnabled(true);
            partsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's current, possibly filtered, items.
                    openPartLineDialog(position);
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change starts a new filter pass; its completion resolves any
                    // pending scan or Enter requests.
                    filterPartLines(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            edit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Act on every second Enter key event
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // A key listener receives both the down and the up event of a press, so
                        // the counter reaches 2 once per press.
                        keyPressCount++;
                        if (keyPressCount == 2) {
                            addPopupRequest();
                            keyPressCount = 0;
                        }
                    }
                    // Returning false lets the field still handle the key itself.
                    return false;
                }
            });
            partsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    onPartLineLongPress(position);
                    // Returning true consumes the long press so the row is not also treated as a
                    // tap.
                    return true;
                }
            });
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called when a part line was long pressed (held down)
     *
     * @param position The position of the part line in the list of counted part lines
     */
    protected void onPartLineLongPress(int position) {

    }

    /**
     * Reads the row count from the list view, which reflects the last published filter results;
     * the dialog opens only for exactly one match.
     */
    protected void showPopupIfSingle() {
        ListView partLinesListView
                = (ListView) getActivity().findViewById(R.id.fragment_counted_list_part_lines);
        Log.d("showPopupIfApplicable()", "Parts count: " + partLinesListView.getCount());
        if (partLinesListView.getCount() == 1) {
            openPartLineDialog(0);
        }
    }

    /**
     * Compares by enum name, so any order whose name matches the descending constant counts as
     * descending.
     */
    public boolean isSortDescending(AppSettings settings) {
        return settings.getSortOrder().name().equals(SortOrder.SORT_ORDER_DESCENDING.name());
    }

    /**
     * The listener runs on the UI thread after the new results are published, so the row count it
     * sees is the filtered one.
     */
    protected void filterPartLines(String filterPrefix) {
        // Until the page has listed lines there is no adapter and no filter pass to wait for.
        if (adapter == null) {
            flushPendingCounts();
            return;
        }
        Filter filter = adapter.getFilter();
        if (filter != null) {
            Filter.FilterListener listener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    flushPendingCounts();
                }
            };
            filter.filter(filterPrefix, listener);
        }
    }

    /**
     * Cursor goes to the end of the inserted text.
     */
    public void selectPartNumber(String s) {
        getPartNumberEdit().setText(s);
        getPartNumberEdit().setSelection(s.length());

        // setText above already started a filter pass through the TextWatcher; this call replaces
        // that queued request, so only this listener decides whether to open the dialog. Without
        // listed lines there is nothing to filter.
        Filter filter = adapter == null ? null : adapter.getFilter();
        if (filter != null) {
            Filter.FilterListener listener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    showPopupIfSingle();
                }
            };
            filter.filter(s, listener);
        }
    }

    /**
     * partCount travels in the arguments under "COUNT" so it is still there when the fragment is
     * recreated; setHost keeps nothing in this class.
     */
    public static Fragment newInstance(int partCount, PartLinesPagerAdapter host) {
        CountedPartLinesFragment f = new CountedPartLinesFragment();
        f.setHost(host);

        Bundle bundle = new Bundle();
        bundle.putInt("COUNT", partCount);
        f.setArguments(bundle);

        return f;
    }

    public void setHost(PartLinesPagerAdapter host) {

    }

    /**
     * setText fires the TextWatcher's filter pass; the explicit pass below replaces it, and
     * pendingCount is raised first so its completion opens the dialog when one line matches.
     */
    @Override
    public void onScanResult(String s) {
        EditText editText = (EditText) getActivity().findViewById(R.id.fragment_counted_edit_part_number);
        editText.setText(s);
        ++pendingCount;
        filterPartLines(s);
    }

    protected void openPartLineDialog(int position) {
        int partLineRowId = adapter.getItem(position);
        BatchPartDao partDao = new BatchPartDao(getContext());
        // The part is loaded only to hand its counted quantity to the dialog.
        Part part = partDao.getPartLine(partLineRowId, partCount);

        PartLineCountDialog partLineCountDialog = new PartLineCountDialog(
                getContext(),
                partLineRowId,
                part.getCountedQuantity());
        partLineCountDialog.addListener(this);
        partLineCountDialog.show();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation). This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     *                 any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     *                  UI should be attached to.  The fragment should not add the view itself,
     *                  but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before anything else, since the list query and adapters all depend on it.
        partCount = getArguments().getInt("COUNT");
        setHasOptionsMenu(true);
        AppSettings settings = AppSettings.getInstance(getContext());

        View rootView = inflater.inflate(R.layout.fragment_counted_part_lines, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Stays visible until refreshPartLines finishes in onViewCreated.
        progressBar.setVisibility(View.VISIBLE);
        partNumberEdit =
                (EditText) rootView.findViewById(R.id.fragment_counted_edit_part_number);
        emptyView = rootView.findViewById(R.id.empty_view_batch_part_lines_not_counted);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPartNumber();
            }
        });
        AppSettings.getInstance(getContext()).addSortListener(this);
        // Always consumes the touch: with the soft keyboard disabled the field never receives it
        // and the keyboard is hidden, otherwise the event is passed to the field's own handling.
        partNumberEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (AppSettings.getInstance(v.getContext()).isSoftKeyboardDisabled()) {
                    HideKeyboardUtils.hideKeyboard(getActivity());
                } else {
                    v.onTouchEvent(event);
                }
                return true;
            }
        });

        Button scanButton
                = (Button) rootView.findViewById(R.id.fragment_counted_part_lines_button_scan);
        if (!settings.isUseDeviceCameraAsScanner()) {
            // INVISIBLE keeps the button's space in the layout.
            scanButton.setVisibility(View.INVISIBLE);
        } else {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
        }

        return rootView;
    }

    /**
     * Loads the list once the views built in onCreateView exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshPartLines();
    }

    /**
     * Maps the sort setting to a column; any type other than description or location falls back to
     * the part number column.
     */
    public String getSortColumnTitle(AppSettings settings) {
        SortType sortType = settings.getSortType();
        String query = BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX;
        if (sortType.name().equals(SortType.SORT_TYPE_PART_DESCRIPTION.name())) {
            query = BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DESC;
        } else if (sortType.name().equals(SortType.SORT_TYPE_PART_LOCATION.name())) {
            query = BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_LOCATION;
        }
        return query;
    }

    @Override
    public void onCountDialogDismissed(PartLineCountDialog dialog) {
        // A cancelled or unsaved dialog only clears the prefix, which refilters to the full list.
        if (dialog.isCancelled() || !dialog.isSaved()) {
            clearPartNumber();
            return;
        }

        double result = dialog.getCountedQuantity();
        // -1 means no quantity to store; the prefix is left as typed.
        if (result == -1) {
            return;
        }
        BatchPartDao partDao = new BatchPartDao(getContext());
        partDao.updatePartCountedQuantity(dialog.getPartId(), result, partCount);
        // Clearing the prefix refilters, so the list reloads with the stored quantity.
        getPartNumberEdit().setText("");
    }

    @Override
    public void onSortChanged(SortType type, SortOrder order) {
        refreshPartLines();
    }
}
