/*
 * Tests counting the part lines of batch 1001. The two tabs list uncounted and counted parts,
 * typing a number narrows the uncounted list and Enter opens the count dialog, and saving moves
 * the line to the counted tab and marks it modified in the local database. The tests also cover
 * the dialog's quantity validation, recounting a part that is already counted, and camera scans,
 * including the permission request and scans on empty pages. openAllAtStatus prepares the bridge
 * rows and scan feeds a simulated capture result back, so the scan tests follow the path a real
 * scanner result takes.
 */
package com.android.audev.caritapp.partlines;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.audev.caritapp.ui.partlines.PartLineCountDialog;
import com.audev.carit_android_app.R;
import com.google.gson.JsonElement;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.database.BatchPartDao;
import app.session.AppSettings;

public class CountPartsJobTest extends PartLinesTestBase {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aCountedLineIsStoredAndMovesToTheCountedTab() throws Exception {
        open();
        TabLayout tabs = view(activity, R.id.inventory_batch_part_lines_tab_layout);
        assertEquals("Not counted", tabs.getTabAt(0).getText());
        assertEquals("Counted", tabs.getTabAt(1).getText());
        // Batch 1001 starts with five uncounted parts and one counted part, listed in this order.
        assertEquals(asList("06J115403", "1K0615301", "1K0698151", "1K0698451", "G052195M2"), shown(NOT_COUNTED));
        assertEquals(asList("5Q0129620"), shown(COUNTED));

        // "1K06984" narrows the uncounted list to the single row 1K0698451, so Enter opens the
        // count dialog with the full part number.
        PartLineCountDialog dialog = (PartLineCountDialog) enter("1K06984", 1);
        assertEquals(asList("1K0698451"), shown(NOT_COUNTED));
        assertEquals("1K0698451", text(dialog, R.id.popup_counted_quantity_edit_part_number));
        save(dialog, "3");

        assertEquals(asList("06J115403", "1K0615301", "1K0698151", "G052195M2"), shown(NOT_COUNTED));
        assertEquals(asList("1K0698451", "5Q0129620"), shown(COUNTED));
        BatchPartDao dao = new BatchPartDao(app);
        // The lookup uses count 1 of the part. Saving 3 stores 3.0, marks only this part row as
        // modified and raises the batch's EDIT_COUNTER to 1 after this one save.
        assertEquals(3.0, dao.getPartLine(dialog.getPartId(), 1).getCountedQuantity(), 0);
        assertTrue(dao.isPartCounted("1K0698451", 1));
        assertEquals(asList(dialog.getPartId()), dao.getModifiedPartRowIds());
        assertEquals(1, dao.getBatchAsJson().get("EDIT_COUNTER").getAsInt());
    }

    @Test
    public void theCountDialogRejectsEmptyNegativeAndUnreadableQuantitiesAndCancelStoresNothing() {
        open();
        ListView list = view(activity, NOT_COUNTED);
        // Clicking the first row opens the count dialog without typing anything.
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText quantity = dialog.findViewById(R.id.popup_counted_quantity_edit_quantity);
        View save = dialog.findViewById(R.id.popup_counted_quantity_button_save);
        // Save starts disabled with an empty quantity, and "0" enables it, so zero is a valid
        // count, while negative, non-numeric and empty input disable it.
        assertFalse(save.isEnabled());
        quantity.setText("0");
        assertTrue(save.isEnabled());
        for (String bad : new String[] {"-1", "x", ""}) {
            quantity.setText(bad);
            assertFalse(bad, save.isEnabled());
        }
        // Clicking the disabled save leaves the dialog open.
        quantity.setText("-1");
        save.performClick();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.popup_counted_quantity_button_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel stores nothing, and the uncounted list still has all five rows.
        assertEquals(emptyList(), new BatchPartDao(app).getModifiedPartRowIds());
        assertEquals(5, list.getCount());
    }

    @Test
    public void anAlreadyCountedNumberLeadsToTheCountedTabWhereItIsRecounted() throws Exception {
        open();
        // 5Q0129620 is already counted, so it leaves no uncounted row and Enter asks a question
        // instead of opening the count dialog. Answering yes switches the pager to the counted
        // page and moves the number into that page's field.
        AlertDialog question = (AlertDialog) enter("5Q0129620", 0);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((ViewPager) view(activity, R.id.container)).getCurrentItem());
        assertEquals("", text(activity, R.id.fragment_not_counted_edit_part_number));
        assertEquals("5Q0129620", text(activity, R.id.fragment_counted_edit_part_number));

        // The counted page filters on its own thread, so the test polls until the count dialog
        // appears, prefilled with the existing quantity 4.
        await(() -> ShadowDialog.getLatestDialog() instanceof PartLineCountDialog);
        PartLineCountDialog dialog = (PartLineCountDialog) ShadowDialog.getLatestDialog();
        assertEquals("4", text(dialog, R.id.popup_counted_quantity_edit_quantity));
        save(dialog, "6");

        BatchPartDao dao = new BatchPartDao(app);
        assertEquals(6.0, dao.getPartLine(dialog.getPartId(), 1).getCountedQuantity(), 0);
        assertEquals(asList(dialog.getPartId()), dao.getModifiedPartRowIds());
        // After the save, the counted field is cleared and the row shows the new quantity 6.
        assertEquals("", text(activity, R.id.fragment_counted_edit_part_number));
        ListView counted = view(activity, COUNTED);
        assertEquals("6", ((TextView) counted.getAdapter().getView(0, null, counted)
                .findViewById(R.id.text_part_line_quantity)).getText().toString());
    }

    @Test
    public void aCameraScanWithOneMatchOpensTheCountDialogOnceTheCameraIsAllowed() throws Exception {
        AppSettings.getInstance(app).setUseDeviceCameraAsScanner(true);
        open();
        view(activity, R.id.fragment_not_counted_part_lines_button_scan).performClick();
        // With the camera setting on, a scan first requests CAMERA. Granting it and returning the
        // result with the same request code makes the activity start CaptureActivity for a result.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.CAMERA), asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // The simulated capture returns SCAN_RESULT for a number with exactly one uncounted match,
        // so the count dialog opens and the number also lands in the search field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "06J115403"));
        await(() -> ShadowDialog.getLatestDialog() instanceof PartLineCountDialog);
        assertEquals("06J115403", text(ShadowDialog.getLatestDialog(), R.id.popup_counted_quantity_edit_part_number));
        assertEquals("06J115403", text(activity, R.id.fragment_not_counted_edit_part_number));
    }

    /** Every line of the batch at this status on the bridge, then the lines opened with the camera allowed. */
    private void openAllAtStatus(int status) {
        // The status is written to every detail row on the bridge before open, because open loads
        // the batch from the bridge.
        for (JsonElement line : bridge.rows("PartInventoryCountDetails")) {
            line.getAsJsonObject().addProperty("INL_INT_STATUS", status);
        }
        AppSettings.getInstance(app).setUseDeviceCameraAsScanner(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open();
    }

    /**
     * openAllAtStatus grants the permission beforehand, so the click goes straight to the capture
     * activity whose intent the result is delivered to.
     */
    private void scan(int button, String number) {
        view(activity, button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", number));
        idle();
    }

    @Test
    public void aScanOnAnEmptyNotCountedPageStillOffersTheCountedTab() {
        openAllAtStatus(1);
        scan(R.id.fragment_not_counted_part_lines_button_scan, "06J115403");

        // With the uncounted page empty, scanning a number shows the already-scanned message.
        assertEquals(activity.getString(R.string.dialog_msg_part_already_scanned), dialogMessage());
    }

    @Test
    public void aScanOnAnEmptyCountedPageOpensNoDialog() {
        openAllAtStatus(0);
        ((ViewPager) view(activity, R.id.container)).setCurrentItem(1);
        scan(R.id.fragment_counted_part_lines_button_scan, "06J115403");

        assertEquals("06J115403", text(activity, R.id.fragment_counted_edit_part_number));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
