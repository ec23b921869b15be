/*
 * Shared setup and helpers for the part-lines tests. open logs in, loads batch 1001 and builds the
 * part-lines activity from the intent CountActivity starts, so the tests run on the same intent
 * the app would pass. shown reads the part numbers by asking the adapter for each row's view
 * rather than reading laid-out children, so rows off screen are included. await and enter deal
 * with the list filters, which publish from their own thread and so are not finished when the text
 * changes.
 */
package com.android.audev.caritapp.partlines;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.CountActivity;
import com.android.audev.caritapp.ui.partlines.InventoryBatchPartLines;
import com.audev.carit_android_app.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/** Batch 1001 of warehouse 01 loaded as InventoryBatches loads it, its lines opened as CountActivity opens them (count 1). */
public abstract class PartLinesTestBase extends JobTestBase {

    /**
     * NOT_COUNTED and COUNTED are list view ids, passed to view and shown to choose a tab's list.
     */
    protected static final int NOT_COUNTED = R.id.fragment_not_counted_list_part_lines;
    protected static final int COUNTED = R.id.fragment_counted_list_part_lines;
    /**
     * Set by open; subclasses use it only after calling open.
     */
    protected InventoryBatchPartLines activity;

    protected void open() {
        loggedIn("ANNA", "anna123");
        loadBatch("1001");
        activity = Robolectric.buildActivity(InventoryBatchPartLines.class,
                nextStarted(Robolectric.setupActivity(CountActivity.class))).setup().get();
        idle();
    }

    /** Part numbers of the rows the list shows, in order. */
    protected List<String> shown(int listId) {
        ListView list = view(activity, listId);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so it works
            // for every row, including those not on screen.
            TextView number = list.getAdapter().getView(i, null, list).findViewById(R.id.text_part_line_part_number);
            numbers.add(number.getText().toString());
        }
        return numbers;
    }

    /** Waits for the filters, which publish from their own thread. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // The helper polls up to 500 times with 10 ms sleeps, which is roughly five seconds, and
        // idles between sleeps so results posted back to the main thread are delivered. If the
        // condition is still false, the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Types into the "not counted" field, waits for the list to narrow to that many rows, presses Enter. */
    protected Dialog enter(String text, int rows) throws InterruptedException {
        EditText edit = view(activity, R.id.fragment_not_counted_edit_part_number);
        edit.setText(text);
        await(() -> ((ListView) view(activity, NOT_COUNTED)).getCount() == rows);
        // Both key down and key up are sent, so the field sees a complete Enter press.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    protected static void save(Dialog dialog, String quantity) {
        ((EditText) dialog.findViewById(R.id.popup_counted_quantity_edit_quantity)).setText(quantity);
        // Save is pressed after the quantity is set, and idle follows so the stored count and the
        // lists update before the caller asserts.
        dialog.findViewById(R.id.popup_counted_quantity_button_save).performClick();
        idle();
    }
}
