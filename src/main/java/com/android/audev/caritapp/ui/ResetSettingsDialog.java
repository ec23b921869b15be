/*
 * A dialog for clearing saved data, where each checkbox picks one part to clear: login state with
 * app settings, the bridge list, and local batch data. Delete clears the checked parts in that
 * order. Batch data is cleared through an UpdateBatchTask, and the local tables are emptied only
 * when that task succeeds. Every dismissal notifies the registered listeners. While the dialog is
 * showing, a connectivity receiver enables the batch checkbox only when Wi-Fi is connected.
 */
package com.android.audev.caritapp.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import app.database.BatchPartDao;
import app.inventory.task.UpdateBatchTask;
import app.inventory.task.callback.DoneCallback;
import app.session.AppSettings;
import app.session.BridgeSettings;
import app.session.LoginPrefs;

import com.audev.carit_android_app.R;

import java.util.ArrayList;

public class ResetSettingsDialog extends Dialog {

	private Button deleteButton;
	private Button cancelButton;

	private CheckBox loginCheckBox;
	private CheckBox bridgesCheckBox;
	private CheckBox batchesCheckBox;

	private ProgressBar progressBar;

	/**
	 * Listeners are told when the dialog is dismissed, and null entries are skipped.
	 */
	private ArrayList<ResetSettingsListener> listeners = new ArrayList<ResetSettingsListener>();

	/**
	 * Created and registered in onCreate, and unregistered in onStop.
	 */
	private BroadcastReceiver connectivityReceiver;

	public ResetSettingsDialog(Context context) {
		super(context);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog.cancel() also dismisses the dialog, so every way of closing it ends in
		// notifyListeners: the cancel button, a touch outside, back, or the delete steps.
		super.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				notifyListeners();
			}

		});

		super.setCanceledOnTouchOutside(true);

		// Android requires window features to be requested before content is set, so this call
		// must stay above setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.popup_reset_settings);

		this.loginCheckBox = (CheckBox) findViewById(R.id.cbLogin);
		this.bridgesCheckBox = (CheckBox) findViewById(R.id.cbBridges);
		this.batchesCheckBox = (CheckBox) findViewById(R.id.cbBatches);
		this.deleteButton = (Button) findViewById(R.id.popup_reset_settings_button_delete);
		this.cancelButton = (Button) findViewById(R.id.popup_reset_settings_button_cancel);

		// This runs after the checkboxes are looked up, because the receiver writes to
		// batchesCheckBox; that checkbox's enabled state changes only through this receiver.
		registerConnectivityReceiver();

		this.loginCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		this.bridgesCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		this.batchesCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The steps run in the order login, bridges, batches, and each closes the dialog
				// only if no later step is checked. For example, with login and batches checked,
				// login is cleared without closing, and the dialog closes when the batch task
				// calls onDone.
				if (loginCheckBox.isChecked()) {
					LoginPrefs loginPrefs = LoginPrefs.getInstance(getContext());
					loginPrefs.setLoggedIn(false);
					loginPrefs.setRememberPassword(false);
					AppSettings.getInstance(getContext()).resetDefaults();
					if (!batchesCheckBox.isChecked() && !bridgesCheckBox.isChecked()) {
						cancel();
					}
				}
				if (bridgesCheckBox.isChecked()) {
					BridgeSettings.getInstance(getContext()).clearBridgeList();
					if (!batchesCheckBox.isChecked()) {
						cancel();
					}
				}
				if (batchesCheckBox.isChecked()) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar);
					UpdateBatchTask task = new UpdateBatchTask(getContext(), new DoneCallback() {
						@Override
						public void onDone(Boolean isSuccessful) {
							// On failure the local batch tables are kept, but the progress bar is
							// still hidden and the dialog still closes.
							if (isSuccessful) {
								new BatchPartDao(getContext()).clearTables();
							}
							progressBar.setVisibility(ProgressBar.INVISIBLE);
							cancel();
						}
					});
					task.setReleaseSingle(true);
					progressBar.setVisibility(ProgressBar.VISIBLE);
					task.execute();
				}
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// unregisterReceiver throws if the receiver is not registered, and that exception is
		// swallowed so stopping continues.
		try {
			unregisterConnectivityReceiver();
		} catch (Exception e) {
			// just do nothing, it's okay
		}
	}

	private void registerConnectivityReceiver() {
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBatchesCheckBox();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(connectivityReceiver, filter);
	}

	/**
	 * Only the Wi-Fi network is checked, so a mobile data connection still leaves the batch option
	 * disabled.
	 */
	private void updateBatchesCheckBox() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getContext()
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		batchesCheckBox.setEnabled(networkInfo.isConnected());
	}

	private void unregisterConnectivityReceiver() {
		getContext().unregisterReceiver(connectivityReceiver);
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addListener(ResetSettingsListener listener) {
		listeners.add(listener);
	}

	public void notifyListeners() {
		for (ResetSettingsListener listener : listeners) {
			if (listener != null) {
				listener.onResetDialogDismissed(this);
			}
		}
	}
}
