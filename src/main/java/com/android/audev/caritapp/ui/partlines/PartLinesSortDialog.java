/*
 * Shows a dialog without a title bar, holding two radio groups: one for the sort field (part
 * number, description or location) and one for ascending or descending order. On creation it
 * checks the buttons that match the stored AppSettings values. OK reads the groups back, writes
 * them with saveSort only when either differs from what is stored, then dismisses. Cancel or a
 * touch outside dismisses without saving.
 */
package com.android.audev.caritapp.ui.partlines;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import data.remote.client.SortOrder;
import data.remote.client.SortType;
import app.session.AppSettings;

import com.audev.carit_android_app.R;

/**
 * A dialog for sorting the items.
 */
public class PartLinesSortDialog extends Dialog {

    /**
     * Instantiates a new part lines sort dialog.
     *
     * @param context the context
     */
    public PartLinesSortDialog(Context context) {
        super(context);
    }

    /**
     * Save the sort preferences.
     */
    protected void saveSortPreferences() {
        // Get the chosen sort type
        RadioGroup sortTypeGroup = (RadioGroup) findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_type);
        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches neither branch
        // below, so the sort type falls back to part number.
        int selectedId = sortTypeGroup.getCheckedRadioButtonId();

        SortType sortType = SortType.SORT_TYPE_PART_NUMBER;
        if (selectedId == R.id.popup_part_lines_sort_dialog_rbtn_part_description) {
            sortType = SortType.SORT_TYPE_PART_DESCRIPTION;
        } else if (selectedId == R.id.popup_part_lines_sort_dialog_rbtn_part_location) {
            sortType = SortType.SORT_TYPE_PART_LOCATION;
        }

        // Get the chosen sort order
        RadioGroup sortOrderGroup = (RadioGroup) findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_order);
        // The order uses the same fallback: anything but the descending button, including no
        // selection, gives ascending.
        selectedId = sortOrderGroup.getCheckedRadioButtonId();

        SortOrder sortOrder = SortOrder.SORT_ORDER_ASCENDING;
        if (selectedId == R.id.popup_part_lines_sort_dialog_rbtn_descending) {
            sortOrder = SortOrder.SORT_ORDER_DESCENDING;
        }

        // Check if anything has changed. If not, abort
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // Settings are only written when the type or the order differs from the stored pair,
        // compared by enum name. For example, a stored part number/ascending pair and a choice of
        // location/ascending fails the first check and goes on to saveSort.
        if (sortType.name().equals(appSettings.getSortType().name())) {
            if (sortOrder.name().equals(appSettings.getSortOrder().name())) {
                return;
            }
        }


        // Save the chosen values
        appSettings.saveSort(sortType, sortOrder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setCanceledOnTouchOutside(true);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // setContentView follows requestWindowFeature because window features must be requested
        // before the content view is set; the reverse order throws.
        setContentView(R.layout.popup_part_lines_sort_dialog);

        // Load the values that are currently saved
        AppSettings appSettings = AppSettings.getInstance(getContext());
        SortType sortType = appSettings.getSortType();

        // This reverses the mapping in saveSortPreferences. Part number is the default, so a
        // stored type other than description or location preselects the part number button.
        int selectedId = R.id.popup_part_lines_sort_dialog_rbtn_part_number;
        if (sortType.name().equals(SortType.SORT_TYPE_PART_DESCRIPTION.name())) {
            selectedId = R.id.popup_part_lines_sort_dialog_rbtn_part_description;
        } else if (sortType.name().equals(SortType.SORT_TYPE_PART_LOCATION.name())) {
            selectedId = R.id.popup_part_lines_sort_dialog_rbtn_part_location;
        }

        // Set the checked button for the sort type
        RadioGroup sortTypeGroup = (RadioGroup) findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_type);
        sortTypeGroup.check(selectedId);

        SortOrder sortOrder = appSettings.getSortOrder();
        // Ascending is preselected unless the stored order is descending.
        selectedId = R.id.popup_part_lines_sort_dialog_rbtn_ascending;
        if (sortOrder.name().equals(SortOrder.SORT_ORDER_DESCENDING.name())) {
            selectedId = R.id.popup_part_lines_sort_dialog_rbtn_descending;
        }

        // Set the checked button for the sort order
        RadioGroup sortOrderGroup = (RadioGroup) findViewById(R.id.popup_part_lines_sort_dialog_radio_group_sort_order);
        sortOrderGroup.check(selectedId);

        Button btnOk = (Button) findViewById(R.id.popup_part_lines_sort_dialog_button_ok);
        // OK saves before dismissing, so the settings are already written when the dialog closes.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the sort preferences
                saveSortPreferences();

                // Dismiss this "popup"
                dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.popup_part_lines_sort_dialog_button_cancel);
        // Cancel only dismisses, leaving the stored sort unchanged whatever buttons were toggled.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss this "popup"
                dismiss();
            }
        });

    }
}
