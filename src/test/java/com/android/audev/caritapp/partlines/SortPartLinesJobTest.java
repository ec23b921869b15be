/*
 * Robolectric tests of the part-lines screen's sort dialog and its keyboard menu toggle. Both are
 * driven through the toolbar menu. Each result is checked in AppSettings and in the order of the
 * entries that shown(...) reports for the counted and not-counted lists. Each test opens the
 * screen with the base class's helpers and lets queued work run before reading anything.
 */
package com.android.audev.caritapp.partlines;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.session.AppSettings;
import data.remote.client.SortOrder;
import data.remote.client.SortType;

public class SortPartLinesJobTest extends PartLinesTestBase {

    /**
     * Fires the toolbar item with that id, lets the queued work run, then returns the newest
     * dialog Robolectric has seen. For an item that opens no dialog, the result is whatever dialog
     * came last, so callers that only toggle ignore it.
     */
    private Dialog menu(int id) {
        ((Toolbar) view(activity, R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private boolean keyboardItemChecked() {
        return ((Toolbar) view(activity, R.id.toolbar)).getMenu().findItem(R.id.disable_softkeyboard).isChecked();
    }

    @Test
    public void theChosenSortIsSavedAndAppliedToBothTabsAtOnce() throws Exception {
        open();
        // Counting one more line first puts two entries on the counted tab, so a change of order
        // there can be seen.
        save(enter("G05", 1), "1.5");
        assertEquals(asList("5Q0129620", "G052195M2"), shown(COUNTED));

        Dialog dialog = menu(R.id.menu_inventory_batch_part_lines_menu_item_sort);
        dialog.findViewById(R.id.popup_part_lines_sort_dialog_rbtn_part_location).performClick();
        dialog.findViewById(R.id.popup_part_lines_sort_dialog_rbtn_descending).performClick();
        // The choice only takes effect on OK, after both radio buttons have been clicked.
        dialog.findViewById(R.id.popup_part_lines_sort_dialog_button_ok).performClick();
        idle();

        assertEquals(SortType.SORT_TYPE_PART_LOCATION, AppSettings.getInstance(app).getSortType());
        assertEquals(SortOrder.SORT_ORDER_DESCENDING, AppSettings.getInstance(app).getSortOrder());
        // Both tabs are re-sorted by the same saved choice without reopening the screen; the
        // counted pair now comes back in the reverse of its earlier order.
        assertEquals(asList("06J115403", "1K0615301", "1K0698451", "1K0698151"), shown(NOT_COUNTED));
        assertEquals(asList("G052195M2", "5Q0129620"), shown(COUNTED));
    }

    @Test
    public void theSavedSortHoldsWhileFilteringCancelKeepsItAndTheKeyboardToggleIsStored() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // The sort and the keyboard flag are stored before the screen opens, so the screen must
        // start from the saved values.
        settings.saveSort(SortType.SORT_TYPE_PART_DESCRIPTION, SortOrder.SORT_ORDER_DESCENDING);
        settings.setDisableSoftKeyboard(true);
        open();
        assertEquals(asList("06J115403", "G052195M2", "1K0698451", "1K0698151", "1K0615301"), shown(NOT_COUNTED));
        ((EditText) view(activity, R.id.fragment_not_counted_edit_part_number)).setText("1K");
        // Waits until the filtered list has narrowed to three entries before reading it.
        await(() -> ((ListView) view(activity, NOT_COUNTED)).getCount() == 3);
        // The filter keeps the saved description-descending order.
        assertEquals(asList("1K0698451", "1K0698151", "1K0615301"), shown(NOT_COUNTED));

        Dialog dialog = menu(R.id.menu_inventory_batch_part_lines_menu_item_sort);
        RadioGroup type = dialog.findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_type);
        RadioGroup order = dialog.findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_order);
        // The dialog opens with the saved choice preselected in both groups.
        assertEquals(R.id.popup_part_lines_sort_dialog_rbtn_part_description, type.getCheckedRadioButtonId());
        assertEquals(R.id.popup_part_lines_sort_dialog_rbtn_descending, order.getCheckedRadioButtonId());
        dialog.findViewById(R.id.popup_part_lines_sort_dialog_rbtn_part_number).performClick();
        // Cancel after picking part number must leave the stored sort as it was.
        dialog.findViewById(R.id.popup_part_lines_sort_dialog_button_cancel).performClick();
        assertEquals(SortType.SORT_TYPE_PART_DESCRIPTION, settings.getSortType());

        // The menu item's check mark mirrors the stored flag, and each toggle flips both of them.
        assertTrue(keyboardItemChecked());
        menu(R.id.disable_softkeyboard);
        assertFalse(settings.isSoftKeyboardDisabled());
        assertFalse(keyboardItemChecked());
        menu(R.id.disable_softkeyboard);
        assertTrue(settings.isSoftKeyboardDisabled());
        assertTrue(keyboardItemChecked());
    }
}
