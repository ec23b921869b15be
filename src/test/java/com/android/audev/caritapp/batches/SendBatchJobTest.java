package com.android.audev.caritapp.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import com.android.audev.caritapp.ui.WarehouseCountLauncherActivity;
import com.audev.carit_android_app.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.database.BatchPartDao;

public class SendBatchJobTest extends BatchTestBase {

    private BatchPartDao dao;

    /** Batch 2001 (three lines, one count) loaded, its first line counted as 5 as the count dialog saves it. */
    @Before
    public void loadAndCountALine() {
        loggedInAs("PIET", "piet123");
        load(2001);
        dao = new BatchPartDao(app);
        // One of three lines gets count 5 for count 1, leaving two lines uncounted.
        dao.updatePartCountedQuantity(dao.getNotCountedPartRowIds(1).get(0), 5, 1);
    }

    /**
     * Idling after the click lets the send checks finish, so the first dialog is showing when send
     * returns.
     */
    private WarehouseCountLauncherActivity send() {
        WarehouseCountLauncherActivity launcher = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);
        view(launcher, R.id.bSend).performClick();
        idle();
        return launcher;
    }

    /**
     * row() with seqNr 0 skips the sequence check, which is how batch() gets the header row of
     * 2001.
     */
    private JsonObject line(int seqNr) {
        return row("PartInventoryCountDetails", 2001, seqNr);
    }

    private JsonObject batch() {
        return row("PartInventoryCountBatches", 2001, 0);
    }

    @Test
    public void sendingWritesTheCountedLinesTheHeaderAndTheRelease() {
        WarehouseCountLauncherActivity launcher = send();
        assertEquals(launcher.getString(R.string.want_to_send), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // The second question names the uncounted lines: 3 lines minus 1 counted gives 2.
        assertTrue(dialogMessage().contains(" 2 "));
        // two parts not counted: keep them as they are
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(5, line(1).get("INL_COUNT_QTY").getAsDouble(), 0);
        assertEquals(1, line(1).get("INL_INT_STATUS").getAsInt());
        assertEquals(0, line(2).get("INL_INT_STATUS").getAsInt());
        // The header is released, its edit counter is 1 and its status 2, and the local batch is
        // cleared.
        assertEquals(0, batch().get("INH_IN_USE_YN").getAsInt());
        assertEquals(1, batch().get("EDIT_COUNTER").getAsInt());
        assertEquals(2, batch().get("INH_STATUS").getAsInt());
        assertFalse(dao.isBatchLoaded());
        // A send reaches the success screen with origin 1002.
        assertSuccessScreen(nextStarted(launcher), 1002, R.string.sending_batch);
    }

    @Test
    public void uncountedPartsCanBeSentAsCountedZero() {
        send();
        click(DialogInterface.BUTTON_POSITIVE);
        // The second positive answer sends the two uncounted lines as well.
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(5, line(1).get("INL_COUNT_QTY").getAsDouble(), 0);
        for (int seqNr = 2; seqNr <= 3; seqNr++) {
            assertEquals(1, line(seqNr).get("INL_INT_STATUS").getAsInt());
            assertEquals(0, line(seqNr).get("INL_COUNT_QTY").getAsDouble(), 0);
        }
        assertEquals(2, batch().get("EDIT_COUNTER").getAsInt());
    }

    @Test
    public void batchResetOnTheBridgeIsNotSentButCleared() {
        // The header row is edited in place on the bridge, as if the batch had been reset there.
        batch().addProperty("INH_IN_USE_YN", 0);
        WarehouseCountLauncherActivity launcher = send();
        assertEquals(launcher.getString(R.string.cant_send_batch_reset), dialogMessage());
        // The neutral button clears the local batch without writing: the load button works again
        // and the bridge rows stay untouched.
        click(DialogInterface.BUTTON_NEUTRAL);

        assertFalse(dao.isBatchLoaded());
        assertTrue(view(launcher, R.id.bLoad).isClickable());
        assertEquals(0, line(1).get("INL_INT_STATUS").getAsInt());
        assertEquals(0, batch().get("EDIT_COUNTER").getAsInt());
    }

    @Test
    public void anUnreachableBridgeStillLeadsToTheSendQuestion() throws Exception {
        // The send question still appears when nothing listens at the selected bridge address.
        selectBridge(unreachableUrl());
        WarehouseCountLauncherActivity launcher = send();

        assertEquals(launcher.getString(R.string.want_to_send), dialogMessage());
    }

    @Test
    public void failingLineWriteShowsTheFailureAndKeepsTheBatch() {
        bridge.rows("PartInventoryCountDetails").remove(line(1));
        WarehouseCountLauncherActivity launcher = send();
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(launcher.getString(R.string.dialog_msg_failed_to_save_part_lines), dialogMessage());
        // its OK button shows, and closes it with the progress dialog
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), launcher.getString(R.string.ok)));
        // Its neutral button must close both the error and the progress dialog, so no shown dialog
        // may still be showing.
        click(DialogInterface.BUTTON_NEUTRAL);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        // neither the header nor the release was written
        assertEquals(1, batch().get("INH_IN_USE_YN").getAsInt());
        // The edit counter stays 0, the batch stays loaded locally, and no screen is started.
        assertEquals(0, batch().get("EDIT_COUNTER").getAsInt());
        assertTrue(dao.isBatchLoaded());
        assertEquals(null, nextStarted(launcher));
    }
}
