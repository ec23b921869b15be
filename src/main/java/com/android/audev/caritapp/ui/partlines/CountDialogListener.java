package com.android.audev.caritapp.ui.partlines;

/**
 * When added as listener to a {@link PartLineCountDialog}, its function will be called by the
 * {@link PartLineCountDialog#notifyListeners()} function.
 *
 * @see PartLineCountDialog#notifyListeners()
 */
public interface CountDialogListener {

    /**
     * On part line count dialog dismissed. This function will be called when the part line count
     * dialog is dismissed.
     *
     * @param dialog the dialog
     */
    void onCountDialogDismissed(PartLineCountDialog dialog);

}
