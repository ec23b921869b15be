/*
 * A callback that runs each time a ResetSettingsDialog is dismissed.
 */
package com.android.audev.caritapp.ui;

public interface ResetSettingsListener {

	public void onResetDialogDismissed(ResetSettingsDialog dialog);
	
}
