package com.android.audev.caritapp.ui.partlines;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.database.BatchPartDao;

import com.audev.carit_android_app.R;

import java.util.ArrayList;

/**
 * A dialog for counting the part quantities.
 *
 * @see com.android.audev.caritapp.ui.partlines.CountDialogListener
 * @see DialogInterface.OnDismissListener
 * @see DialogInterface.OnCancelListener
 */
public class PartLineCountDialog extends Dialog {

    // Lists the boolean values to give indication to which state this dialog is in
    private boolean saved = false;  // Indicates whether the user pressed save
    private boolean cancelled = false;  // Indicates whether the user pressed cancel or outside the dialog

    private int partId;  // The part id
    private double countedQuantity;  // The counted quantity
    /**
     * Filled through addListener, which skips duplicates; null entries are skipped when notifying.
     */
    private ArrayList<CountDialogListener> listeners;  // The listeners which will be notified as soon as the dialog is dismissed

    /**
     * Instantiates a new part line count dialog.
     *
     * @param context         the context
     * @param partId          the part id
     * @param countedQuantity the counted quantity
     */
    public PartLineCountDialog(Context context, int partId, double countedQuantity) {
        super(context);

        this.partId = partId;
        this.countedQuantity = countedQuantity;

        listeners = new ArrayList<>();
    }

    /**
     * Read the quantity that is currently in the part line count edit text.
     *
     * @return the quantity, or -1 if it could not be parsed
     * @see #isQuantityValid()
     * @see #setSaveEnabled(boolean)
     */
    protected double readQuantity() {
        EditText quantityEdit = (EditText) findViewById(R.id.popup_counted_quantity_edit_quantity);
        String value = quantityEdit.getText().toString();
        // -1 marks text that does not parse, such as an empty field; isQuantityValid rejects it
        // like any negative value.
        double result = -1.0;

        try {
            // Double.valueOf ignores leading and trailing whitespace, so " 4 " reads as 4.0.
            result = Double.valueOf(value);
        } catch (NumberFormatException ignored) {}

        return result;
    }

    /**
     * Gets the part id.
     *
     * @return the part id
     */
    public int getPartId() {
        return partId;
    }

    /**
     * Gets the counted quantity.
     *
     * @return the counted quantity
     */
    public double getCountedQuantity() {
        return countedQuantity;
    }

    /**
     * Quantity is valid.
     * @see #readQuantity()
     * @see #setSaveEnabled(boolean)
     * @return the boolean value of whether the quantity is counted. If found quantity is below
     * zero, false will be returned
     *
     */
    protected boolean isQuantityValid() {
        double countValue = readQuantity();
        // Zero is valid; only negative values, including the -1 parse failure, are rejected.
        return !(countValue < 0.0);
    }

    /**
     * Notify listeners.
     */
    public void notifyListeners() {
        for (CountDialogListener listener : listeners) {
            if (listener == null) continue;

            listener.onCountDialogDismissed(this);
        }
    }

    /**
     * Update quantity.
     *
     * @see #readQuantity()
     */
    protected void updateQuantity() {
        // Invalid text leaves the previous countedQuantity in place.
        if (!isQuantityValid()) return;

        countedQuantity = readQuantity();
    }

    @Override
    public void onBackPressed() {
        // Mark the dialog as cancelled before closing it
        cancelled = true;
        // Setting the flag first means listeners already see isCancelled() true when the close
        // notifies them.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add a manual listener to bind the cancelled and other functions
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Save, cancel, back and touch outside all end in a dismiss, so listeners are
                // notified once per close and use isSaved() and isCancelled() to tell them apart.
                notifyListeners();
            }
        });

        // Add manual cancel on touch outside and a cancel listener for checking if cancelled was checked
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel() runs this before dismissing, so the flag is set before listeners are
                // notified.
                cancelled = true;
            }
        });
        // Touching outside cancels instead of saving.
        super.setCanceledOnTouchOutside(true);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must follow requestWindowFeature; window features cannot be requested once content is
        // set.
        setContentView(R.layout.popup_part_line_count);

        // Set the part number
        BatchPartDao batchPartDao = new BatchPartDao(getContext());
        String partNumber = batchPartDao.getPartLine(partId, 0).getPartNumber();
        TextView partNumberEdit = (TextView) findViewById(R.id.popup_counted_quantity_edit_part_number);
        partNumberEdit.setText(partNumber);

        // Set the part quantity
        final EditText quantityEdit = (EditText) findViewById(R.id.popup_counted_quantity_edit_quantity);
        try {
            // A quantity of -1 or less means nothing has been counted yet, so the field is left
            // empty.
            if (countedQuantity > -1.0) {
                String value;
                // Whole values drop the decimal part: 3.0 shows as "3", while 2.5 stays "2.5".
                if ((countedQuantity % 1) == 0) {
                    // Remove the decimal part for whole numbers
                    value = String.valueOf((int) countedQuantity);
                }else{
                    value = String.valueOf(countedQuantity);
                }

                quantityEdit.setText(value);
                // Puts the cursor after the text so typing continues from the end.
                quantityEdit.setSelection(value.length());
            }
        } catch (Exception ignored) {}

        // Set value watcher for validation
        TextWatcher valueWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String value = s.toString();

                // Runs on every edit: empty or unparsable text, or a negative number, disables
                // save.
                if (isValidQuantity(value)) {
                    // Enable the save button for saving the valid part quantity
                    setSaveEnabled(true);
                } else {
                    // Disable the save button for saving the invalid part quantity
                    setSaveEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        };
        // Added after the prefilled text is set, so the prefill alone never enables save.
        quantityEdit.addTextChangedListener(valueWatcher);

        // Set the save button
        final Button saveButton = (Button) findViewById(R.id.popup_counted_quantity_button_save);
        // Together with the watcher order, a prefilled quantity still needs an edit before it can
        // be saved.
        saveButton.setEnabled(false);  // Force the save button to be disabled on start
        final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only moves focus to the enabled save button; it does not save.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && saveButton.isEnabled()) {
                    saveButton.requestFocus();
                }

                // Returning false leaves the key event to the edit text's normal handling.
                return false;
            }
        };
        quantityEdit.setOnKeyListener(onKeyListener);
        final Button cancelButton = (Button) findViewById(R.id.popup_counted_quantity_button_cancel);

        // Add save button listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isQuantityValid()) return;

                // Store the entered quantity
                updateQuantity();

                // Set before dismiss() so listeners notified on dismiss see isSaved() true.
                saved = true;

                // Dismiss the dialog
                dismiss();
            }
        });

        // Add cancel listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel the action made
                cancelled = true;

                // cancelled is set first for the same reason; this path goes through dismiss(),
                // not the cancel listener.
                dismiss();
            }
        });

        // Shows the soft keyboard as soon as the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Adds the listener to the dialog.
     * This will be added to the {@link PartLineCountDialog#notifyListeners()} function.
     *
     * @param listener the listener
     * @see PartLineCountDialog#notifyListeners()
     */
    public void addListener(CountDialogListener listener) {
        // Ignore if the listener already has been added
        if (listeners.contains(listener)) return;

        // Duplicates are found through contains, so by equals.
        listeners.add(listener);
    }

    /**
     * Checks if the dialog saved.
     *
     * @return true, if the dialog saved
     */
    public boolean isSaved() {
        return saved;
    }

    /**
     * Enable / disable the save button.
     *
     * @param enabled the enabled
     */
    protected void setSaveEnabled(boolean enabled) {
        Button saveButton = (Button) findViewById(R.id.popup_counted_quantity_button_save);
        saveButton.setEnabled(enabled);
    }

    /**
     * Checks if is valid quantity.
     *
     * @param value the checked value
     * @return true, if is valid quantity
     */
    protected boolean isValidQuantity(String value) {
        value.replaceAll("\\s", "");

        double result = -1.0;
        try {
            result =  Double.valueOf(value);
        } catch (NumberFormatException ignored) {}

        // Same rule as isQuantityValid, applied to the text being edited instead of the field.
        return !(result < 0.0);
    }

    /**
     * Checks if is cancelled.
     *
     * @return true, if is cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
