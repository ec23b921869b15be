package com.android.audev.caritapp.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.audev.caritapp.ui.batches.InventoryBatches;
import com.audev.carit_android_app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.BatchPartDao;

public class LoadBatchJobTest extends BatchTestBase {

    /**
     * Reads the label of the spinner's current warehouse, which is what the screen filters by.
     */
    private static String warehouse(InventoryBatches activity) {
        return ((Spinner) view(activity, R.id.spinner_warehouse)).getSelectedItem().toString();
    }

    private static List<Integer> listed(InventoryBatches activity) {
        // The list filter publishes its results through loopers, so every live looper is drained
        // first; skipping this would read the list before the filter applied.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle(); // the filter's own thread, then the main looper
            }
        }
        idle();
        ListView list = view(activity, R.id.list_batches);
        // Collects each row's batch number in display order, so assertions also check ordering.
        List<Integer> batchNrs = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            batchNrs.add(((JsonObject) list.getItemAtPosition(i)).get("INH_BATCHNR").getAsInt());
        }
        return batchNrs;
    }

    @Test
    public void confirmingABatchOfTheUsersWarehouseReservesAndStoresIt() {
        loggedInAs("PIET", "piet123");

        InventoryBatches activity = openBatches();
        assertEquals("Ford warehouse", warehouse(activity));
        // Only one free batch belongs to this user's warehouse.
        assertEquals(Arrays.asList(2001), listed(activity));
        View list = view(activity, R.id.list_batches);
        // Number, date and status label each must appear as the exact text of a visible view in
        // the list.
        assertTrue(shows(list, "2001") && shows(list, "01-03-2019") && shows(list, "Open"));
        Intent started = load(2001);

        // Loading writes the reservation back: the bridge's header row for 2001 now has
        // INH_IN_USE_YN set to 1.
        assertEquals(1, row("PartInventoryCountBatches", 2001, 0).get("INH_IN_USE_YN").getAsInt());
        BatchPartDao dao = new BatchPartDao(app);
        assertEquals(2001, dao.getLoadedBatchNumber());
        // All three lines of 2001 are stored locally as not yet counted for count 1.
        assertEquals(3, dao.getNotCountedPartRowIds(1).size());
        assertEquals("Wiper blade, front", dao.getPartLine(dao.getNotCountedPartRowIds(1).get(0), 1).getPartDescription());
        // A load reaches the success screen with origin 1001.
        assertSuccessScreen(started, 1001, R.string.loading_batch);
    }

    @Test
    public void listKeepsFreeBatchesNotAtStatusZeroAndFiltersByNumberPrefix() {
        loggedInAs("ANNA", "anna123");
        InventoryBatches activity = openBatches();
        assertEquals("Central warehouse", warehouse(activity));
        // 1005 is at status 0, 1006 is in use
        assertEquals(Arrays.asList(1001, 1002, 1003, 1004, 1101), listed(activity));

        EditText number = view(activity, R.id.content_inventory_batches_edit_batch_number);
        assertTrue(number.isEnabled());
        // The filter is a prefix match: "10" keeps 1001 to 1004 but drops 1101, and "9" matches no
        // batch.
        number.setText("10");
        assertEquals(Arrays.asList(1001, 1002, 1003, 1004), listed(activity));
        number.setText("9");
        assertEquals(Arrays.asList(), listed(activity));
        // touching the empty list clears the filter
        view(activity, R.id.empty_view_inventory_batches).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // After the touch the field is empty and all five batches return.
        assertEquals("", number.getText().toString());
        assertEquals(5, listed(activity).size());
    }

    @Test
    public void rememberedWarehouseIsPreselectedOverTheUsersUntilSwitchedOff() {
        loggedInAs("ANNA", "anna123");
        InventoryBatches activity = openBatches();
        Toolbar toolbar = view(activity, R.id.toolbar);
        // Switching remember on and choosing the second warehouse stores that choice.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_remember_warehouse));
        ((Spinner) view(activity, R.id.spinner_warehouse)).setSelection(1);
        idle();
        assertEquals(Arrays.asList(2001), listed(activity));

        // On reopening, the remembered warehouse wins over the user's own, and the menu item shows
        // checked; toggling it off again brings back the user's warehouse on the next open.
        activity = openBatches();
        assertEquals("Ford warehouse", warehouse(activity));
        toolbar = view(activity, R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_remember_warehouse).isChecked());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_remember_warehouse));

        assertEquals("Central warehouse", warehouse(openBatches()));
    }

    @Test
    public void aBatchWithoutPartLinesIsStillLoaded() {
        loggedInAs("ANNA", "anna123");
        JsonArray lines = bridge.rows("PartInventoryCountDetails");
        // Removal walks backwards so each removal does not shift the indices still to be visited.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).getAsJsonObject().get("INH_BATCHNR").getAsInt() == 1004) {
                lines.remove(i);
            }
        }

        // A batch with zero lines still loads and is recorded as the loaded batch.
        assertSuccessScreen(load(1004), 1001, R.string.loading_batch);
        assertEquals(1004, new BatchPartDao(app).getLoadedBatchNumber());
    }

    @Test
    public void aFailedPartLineReadShowsTheFailureInsteadOfTheSuccessScreen() {
        loggedInAs("ANNA", "anna123");
        bridge.rows("PartInventoryCountDetails").add("unreadable"); // the bridge answers the line read with 400

        // load returns null because no screen was started; a toast reports the failure instead.
        assertNull(load(1001));
        assertEquals(app.getString(R.string.failed_to_load_batch), ShadowToast.getTextOfLatestToast());
    }
}
