package com.android.audev.caritapp.partreceipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.partreceipts.PartReceiptsScanActivity;
import com.android.audev.caritapp.ui.partreceipts.PartSelectionDialog;
import com.audev.carit_android_app.R;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.session.AppSettings;

public class ReceivePartsJobTest extends JobTestBase {

    /** The scan screen as PartReceipts opens it for ANNA (warehouse 01, make VW) or PIET (02, FOR). */
    private PartReceiptsScanActivity scanScreen(boolean ford) {
        // Opens the scan screen directly with the extras PartReceipts would pass, skipping that
        // screen.
        loggedIn(ford ? "PIET" : "ANNA", ford ? "piet123" : "anna123");
        Intent intent = new Intent(app, PartReceiptsScanActivity.class).putExtra("warehouseID", ford ? "02" : "01")
                .putExtra("makeCarITMake", ford ? "FOR" : "VW").putExtra("makePrefix", ford ? "F" : "V");
        return Robolectric.buildActivity(PartReceiptsScanActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, String partNr) {
        EditText edit = view(activity, R.id.content_part_receipts_edit_part_nr);
        edit.setText(partNr);
        // The lookup runs on Enter, not on the text change.
        pressEnter(edit);
    }

    private static void pressEnter(EditText edit) {
        // Sends a whole key press, down then up, and idles so the lookup's result is on screen
        // before the caller reads it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static void save(Activity activity, String quantity) {
        ((EditText) view(activity, R.id.content_part_receipts_edit_quantity)).setText(quantity);
        view(activity, R.id.content_part_receipts_button_save_quantity).performClick();
        idle();
    }

    private static boolean dialogShows(String text) {
        // Looks for the text anywhere in the newest dialog's view tree.
        return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void severalMatchesArePickedInTheDialogAndTheQuantityIsSavedOnTheBridge() {
        PartReceiptsScanActivity activity = scanScreen(false);
        type(activity, "1K0698151");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PartSelectionDialog);
        ListView list = dialog.findViewById(R.id.dialog_part_selection_list_parts);
        // The part has three receipt rows in warehouse 01, so the choice goes to the dialog.
        assertEquals(3, list.getCount());
        // The third row's view is built from the adapter so its texts can be read: its batch, its
        // order number and two further values of that row.
        View third = list.getAdapter().getView(2, null, list);
        assertTrue(shows(third, "5002") && shows(third, "70012") && shows(third, "900102") && shows(third, "DLV-8820"));
        // Picking position 2 loads that row into the screen.
        list.performItemClick(third, 2, 2);
        idle();

        // The displayed number carries the make prefix V in front of the typed one.
        assertEquals("V1K0698151", text(activity, R.id.content_part_receipts_text_scanned_part_nr_value));
        assertEquals("5002", text(activity, R.id.content_part_receipts_text_scanned_part_batch_number));
        assertEquals("2", text(activity, R.id.content_part_receipts_text_scanned_part_counted_quantity));
        assertEquals(View.VISIBLE, view(activity, R.id.content_part_receipts_scan_include).getVisibility());

        save(activity, "3");
        // The picked row is the third ScanningReceipts row on the bridge, and its scanned quantity
        // is now 3.
        assertEquals(3.0, bridge.rows("ScanningReceipts").get(2).getAsJsonObject().get("PROL_SCANNED_QTY").getAsDouble(), 0);
        assertEquals(activity.getString(R.string.quantity_saved), ShadowToast.getTextOfLatestToast());
        // After a save the form is cleared and the detail block hidden, ready for the next scan.
        assertEquals("", text(activity, R.id.content_part_receipts_edit_part_nr));
        assertEquals("", text(activity, R.id.content_part_receipts_text_scanned_part_nr_value));
        assertEquals(View.INVISIBLE, view(activity, R.id.content_part_receipts_scan_include).getVisibility());
    }

    @Test
    public void fordInvoiceFieldNarrowsToOneRow() {
        PartReceiptsScanActivity activity = scanScreen(true);
        // For the Ford make the text is split at commas. A third field, the invoice, picks a
        // single row, so no dialog opens and batch 6002 is shown at once.
        type(activity, "1234567,X,710002");

        assertFalse(ShadowDialog.getLatestDialog() instanceof PartSelectionDialog);
        assertEquals("6002", text(activity, R.id.content_part_receipts_text_scanned_part_batch_number));

        type(activity, "1234567,X"); // no invoice field: both rows of the part
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_part_selection_list_parts)).getCount());
    }

    @Test
    public void noMatchGivesAToast() {
        PartReceiptsScanActivity activity = scanScreen(false);
        type(activity, "NOPE");

        // The toast appends the typed text to the message.
        assertEquals(activity.getString(R.string.no_part_found_for_string) + "NOPE", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(activity, R.id.content_part_receipts_scan_edit_empty_details).getVisibility());

        type(activity, "06J115403");
        type(activity, "NOPE"); // the part found before is no longer the one a save reaches
        save(activity, "1");
        // The fourth row is the 06J115403 line, so its quantity staying 0 shows that the save
        // after a failed lookup wrote nothing.
        assertEquals(0, bridge.rows("ScanningReceipts").get(3).getAsJsonObject().get("PROL_SCANNED_QTY").getAsInt());
    }

    @Test
    public void aLookupWithoutConnectionFindsNoPart() throws Exception {
        PartReceiptsScanActivity activity = scanScreen(false);
        // With the bridge URL pointing nowhere, the failed request is reported like a part that
        // does not exist.
        selectBridge(unreachableUrl());
        type(activity, "06J115403");

        assertEquals(activity.getString(R.string.no_part_found_for_string) + "06J115403", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoftLockWarnsButThePartIsStillShown() {
        PartReceiptsScanActivity activity = scanScreen(false);
        type(activity, "5Q0129620");

        // The warning names the other user, and the part is loaded anyway, as its batch shows.
        assertTrue(dialogShows(activity.getString(R.string.the_scanned_item_is_currently_in_use_by) + "Piet Jansen."));
        assertEquals("5003", text(activity, R.id.content_part_receipts_text_scanned_part_batch_number));
    }

    @Test
    public void saveIsEnabledOnlyForANumberNotBelowZero() {
        PartReceiptsScanActivity activity = scanScreen(false);
        EditText quantity = view(activity, R.id.content_part_receipts_edit_quantity);
        View saveButton = view(activity, R.id.content_part_receipts_button_save_quantity);

        // An empty field, a lone minus and a negative number all keep Save disabled; 0 is the
        // lowest value that enables it.
        assertFalse(saveButton.isEnabled());
        quantity.setText("-");
        assertFalse(saveButton.isEnabled());
        quantity.setText("-1");
        assertFalse(saveButton.isEnabled());
        quantity.setText("0");
        assertTrue(saveButton.isEnabled());

        type(activity, "06J115403");
        for (String bad : new String[] {"-1", "x"}) {
            quantity.setText(bad);
            pressEnter(quantity); // Enter saves only what the button would
        }
        // Neither -1 nor x reached the bridge: the 06J115403 row still holds 0.
        assertEquals(0, bridge.rows("ScanningReceipts").get(3).getAsJsonObject().get("PROL_SCANNED_QTY").getAsInt());
    }

    @Test
    public void aFailingSaveShowsTheFailureDialog() {
        PartReceiptsScanActivity activity = scanScreen(false);
        type(activity, "06J115403");
        bridge.rows("ScanningReceipts").remove(3); // gone on the bridge meanwhile: the PUT answers 404

        save(activity, "1");
        // The 404 from the PUT surfaces as the error dialog.
        assertTrue(dialogShows(activity.getString(R.string.an_error_occurred_while_saving_the_quantity)));
    }

    @Test
    public void aResultOfTheCameraScannerIsLookedUpLikeTypedText() {
        // The camera setting and the granted permission together make the scan button start the
        // zxing capture screen.
        AppSettings.getInstance(app).setUseDeviceCameraAsScanner(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PartReceiptsScanActivity activity = scanScreen(false);
        view(activity, R.id.content_part_receipts_button_scan).performClick();

        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The capture screen's result is delivered through the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "06J115403"));
        idle();
        // The prefixed number shows that the scanned result was looked up like typed text.
        assertEquals("V06J115403", text(activity, R.id.content_part_receipts_text_scanned_part_nr_value));
    }
}
