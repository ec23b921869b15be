package com.android.audev.caritapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class HideKeyboardUtils {
	/**
	 * Hides the soft keyboard for the given activity. The fallback below keeps this working even
	 * when no view has focus.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if(view == null) {
			view = new View(activity.getApplicationContext());
		}
		// A flags value of 0 means no extra hide conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
