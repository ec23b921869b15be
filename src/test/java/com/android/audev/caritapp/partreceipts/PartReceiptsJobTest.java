/*
 * Robolectric tests of the PartReceipts start screen. After a login its two spinners hold the
 * warehouses and makes, and Continue passes the chosen ids on to PartReceiptsScanActivity. The
 * toolbar's remember items make a later start preselect the same choices.
 */
package com.android.audev.caritapp.partreceipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.partreceipts.PartReceipts;
import com.android.audev.caritapp.ui.partreceipts.PartReceiptsScanActivity;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;


public class PartReceiptsJobTest extends JobTestBase {

    /** PIET (warehouse 02) logged in with his Users row saved, as the launcher does; PartReceipts started as the launcher starts it. */
    private PartReceipts start() {
        loggedInAs("PIET", "piet123");
        return open();
    }

    private PartReceipts open() {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // queued on the way.
        PartReceipts activity = Robolectric.buildActivity(PartReceipts.class, new Intent(app, PartReceipts.class)).setup().get();
        idle();
        return activity;
    }

    private static Object selected(PartReceipts activity, int spinner) {
        return ((Spinner) view(activity, spinner)).getSelectedItem();
    }

    /**
     * Selects every position whose item equals the text, so the last equal item wins; a text that
     * is not present leaves the selection as it was. Idling afterwards lets the selection
     * listeners run.
     */
    private static void select(PartReceipts activity, int spinner, String item) {
        Spinner view = view(activity, spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (item.equals(view.getItemAtPosition(i))) {
                view.setSelection(i);
            }
        }
        idle();
    }

    @Test
    public void userWarehouseAndItsMakeAreSelectedAndContinueOpensTheScanScreen() {
        PartReceipts activity = start();

        assertEquals(2, ((Spinner) view(activity, R.id.content_part_receipts_spinner_warehouses)).getCount());
        assertEquals(2, ((Spinner) view(activity, R.id.content_part_receipts_spinner_makes)).getCount());
        // The logged-in user's warehouse 02 is preselected by its display name, and its make along
        // with it.
        assertEquals("Ford warehouse", selected(activity, R.id.content_part_receipts_spinner_warehouses));
        assertEquals("Ford", selected(activity, R.id.content_part_receipts_spinner_makes));

        view(activity, R.id.content_part_receipts_bContinue).performClick();
        Intent scan = nextStarted(activity);
        assertEquals(PartReceiptsScanActivity.class.getName(), scan.getComponent().getClassName());
        // The intent carries the codes, not the display names shown in the spinners.
        assertEquals("02", scan.getStringExtra("warehouseID"));
        assertEquals("FOR", scan.getStringExtra("makeCarITMake"));
        assertEquals("F", scan.getStringExtra("makePrefix"));
    }

    @Test
    public void rememberedWarehouseAndMakeArePreselectedOnTheNextStart() {
        PartReceipts activity = start();
        select(activity, R.id.content_part_receipts_spinner_warehouses, "Central warehouse");
        select(activity, R.id.content_part_receipts_spinner_makes, "Ford");
        // Both remember items are ticked after the choices, so the stored values are the ones just
        // selected.
        shadowOf(activity).clickMenuItem(R.id.action_remember_warehouse);
        shadowOf(activity).clickMenuItem(R.id.action_remember_make);

        // A second instance opens without logging in again and must restore both choices and both
        // check marks.
        PartReceipts next = open();
        assertEquals("Central warehouse", selected(next, R.id.content_part_receipts_spinner_warehouses));
        assertEquals("Ford", selected(next, R.id.content_part_receipts_spinner_makes));
        Menu menu = ((Toolbar) view(next, R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_remember_warehouse).isChecked() && menu.findItem(R.id.action_remember_make).isChecked());
    }
}
