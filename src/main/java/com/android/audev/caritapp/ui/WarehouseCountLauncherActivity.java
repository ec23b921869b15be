/*
 * The launcher screen for a warehouse count, with buttons to load a batch, count it and send it;
 * each button is styled by whether a batch is loaded locally and by the Wi-Fi state. Sending is a
 * chain of steps. A bridge lookup first checks whether the batch was reset, then the user confirms
 * and may choose to zero uncounted parts. Three UpdateBatchTask runs follow (part lines, batch,
 * release), and each starts from the previous run's success callback while all three share one
 * progress dialog. Button states are refreshed on resume, on connectivity broadcasts and after the
 * reset dialog closes.
 */
package com.android.audev.caritapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.database.BatchPartDao;
import app.inventory.task.RetrieveBcValuesTask;
import app.inventory.task.UpdateBatchTask;
import app.inventory.task.callback.BatchUpdateCallback;
import app.inventory.task.callback.BcValuesCallback;
import app.session.AppSettings;
import app.session.LoginPrefs;
import com.google.gson.JsonParser;

import com.android.audev.caritapp.ui.batches.InventoryBatches;
import com.audev.carit_android_app.R;

/**
 * The update tasks report each stage back through the BatchUpdateCallback methods, and the reset
 * dialog reports through ResetSettingsListener.
 */
public class WarehouseCountLauncherActivity extends AppCompatActivity implements
		BatchUpdateCallback, ResetSettingsListener {

	private Button loadButton;
	private Button countButton;
	private Button sendButton;

	/**
	 * Used here only at logout, to clear the remember-warehouse flag.
	 */
	private AppSettings settings;

	/**
	 * True when the bridge lists the loaded batch with the in-use flag at 0, so it was reset there.
	 * Only showSendDialog reads it, and only right after checkBatchReset has refreshed it.
	 */
	private boolean batchReset = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Created in uploadPartLines and shared by all three stage callbacks. Success changes its
	 * message, the final success dismisses it, and each failure dialog dismisses it on OK.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = AppSettings.getInstance(this);
		super.setContentView(R.layout.activity_warehouse_count_launcher);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_inventory_app);
		setSupportActionBar(toolbar);

		registerConnectivityReceiver();

		this.loadButton = (Button) findViewById(R.id.bLoad);
		this.countButton = (Button) findViewById(R.id.bCount);
		this.sendButton = (Button) findViewById(R.id.bSend);
		updateButtonStates();
		this.loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				Intent intent = new Intent(context, InventoryBatches.class);
				startActivity(intent);
			}
		});
		this.countButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				Intent intent = new Intent(context, CountActivity.class);
				startActivity(intent);
			}
		});
		this.sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent directly; the send dialog appears only after the reset lookup
				// has answered.
				checkBatchReset();
			}
		});
	}

	private void checkBatchReset() {
		// look up the loaded batch with the in-use flag set to 0; if it is listed, the batch may not be sent
		BatchPartDao dao = new BatchPartDao(this);
		int loadedBatchNumber = dao.getLoadedBatchNumber();

		RetrieveBcValuesTask task = new RetrieveBcValuesTask(
				this.getApplicationContext(), "PartInventoryCountBatches");
		task.setParameter("INH_BATCHNR", Integer.toString(loadedBatchNumber));
		task.setParameter("INH_IN_USE_YN", "0");
		task.setCallback(new BcValuesCallback() {
			@Override
			public void onResponse(String table) {
				JsonParser p = new JsonParser();
				// This is cleared before every check so that an earlier result cannot carry over.
				// For example, "[]" gives size 0 and leaves it false, while a one-element array
				// sets it true.
				batchReset = false;
				// A lookup that failed ("") finds no reset; the send then reports its own failure.
				if (!table.isEmpty() && p.parse(table).getAsJsonArray().size() > 0) {
					batchReset = true;
				}
				showSendDialog();
			}
		});
		task.execute((Void) null);
	}

	/**
	 * Styling works in two passes: the first follows whether a batch is loaded, and then a missing
	 * Wi-Fi connection overrides load and send to grey. For example, with a batch loaded and no
	 * Wi-Fi, count stays active while load and send are greyed.
	 */
	private void updateButtonStates() {
		int grey = this.getResources().getColor(R.color.grey);
		int darkGrey = this.getResources().getColor(R.color.dark_grey);
		int colorPrimary = this.getResources().getColor(
				R.color.audev_colorPrimary);
		int white = this.getResources().getColor(R.color.white);

		boolean batchLoaded = new BatchPartDao(this).isBatchLoaded();
		if (!batchLoaded) {
			setButtonStyle(this.countButton, darkGrey, grey, false);
			setButtonStyle(this.sendButton, darkGrey, grey, false);
			setButtonStyle(this.loadButton, colorPrimary, white, true);
		} else {
			setButtonStyle(this.loadButton, darkGrey, grey, false);
			setButtonStyle(this.countButton, colorPrimary, white, true);
			setButtonStyle(this.sendButton, colorPrimary, white, true);
		}

		// check wifi connection
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A Wi-Fi connection that is still connecting counts as usable here.
		if (!networkInfo.isConnectedOrConnecting()) {
			setButtonStyle(this.loadButton, darkGrey, grey, false);
			setButtonStyle(this.sendButton, darkGrey, grey, false);
		}
	}

	/**
	 * Only the colours and clickability change; the button's enabled state is left as it is.
	 */
	private void setButtonStyle(Button button, int colorBg, int colorFg, Boolean enabled) {
		button.setBackgroundColor(colorBg);
		button.setTextColor(colorFg);
		button.setClickable(enabled);
	}

	private void showSendDialog() {
		Resources res = this.getApplicationContext().getResources();
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// While the batch is reset on the bridge, sending is not offered. OK clears the local tables
		// and then refreshes the buttons from the cleared state.
		if (this.batchReset) {
			builder.setTitle(res.getString(R.string.send_batch));
			builder.setMessage(R.string.cant_send_batch_reset);
			builder.setNeutralButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					new BatchPartDao(getApplicationContext()).clearTables();
					updateButtonStates();
				}
			});
		} else {
			builder.setTitle(res.getString(R.string.send_batch));
			builder.setMessage(res.getString(R.string.want_to_send));
			builder.setPositiveButton(res.getString(R.string.send), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					sendBatch();
				}
			});
			builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
		builder.show();
	}

	private void sendBatch() {
		BatchPartDao dao = new BatchPartDao(this);
		// The batch's last count is the one checked for uncounted parts.
		int numberOfCounts = dao.getBatchNumberOfCounts();
		// If the last count has any uncounted rows, the user is asked whether to zero them; either
		// answer then goes on to upload.
		if (!dao.getNotCountedPartRowIds(numberOfCounts).isEmpty()) {
			showUncountedPartsDialog(dao.getNotCountedPartRowIds(numberOfCounts).size(), numberOfCounts);
		} else {
			uploadPartLines();
		}
	}

	/**
	 * notCountedParts is only shown in the message; numberOfCounts selects which count gets
	 * zeroed.
	 */
	private void showUncountedPartsDialog(int notCountedParts, final int numberOfCounts) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.set_zero));
		builder.setMessage(this.getString(R.string.in_this_list) + " " + notCountedParts
				+ " " + this.getString(R.string.there_are_parts_not_counted));
		builder.setPositiveButton(this.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Zeroing runs before the upload so the zeroed counts are included in it,
						// while "No" uploads the rows as they are.
						zeroPartCounts(numberOfCounts);
						dialog.cancel();
						uploadPartLines();
					}
				});
		builder.setNegativeButton(this.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						uploadPartLines();
					}
				});
		builder.show();
	}

	private void zeroPartCounts(int countNumber) {
		BatchPartDao dao = new BatchPartDao(this);
		dao.resetPartCount(countNumber);
	}

	/**
	 * This is stage one of three, uploading the part lines, and its result arrives in
	 * onDetailsUpdated. The progress dialog set here is reused by the later stages.
	 */
	private void uploadPartLines() {
		UpdateBatchTask task = new UpdateBatchTask(this.getApplicationContext(),
				this);
		task.setUpdateDetails(true);
		task.execute();
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(this.getString(R.string.uploading_part_lines));
		this.progressDialog.show();
	}

	@Override
	public void onDetailsUpdated(Boolean isSuccessful) {
		// On success, stage two uploads the batch itself and reports to onBatchUpdated.
		if (isSuccessful) {
			UpdateBatchTask task = new UpdateBatchTask(
					this.getApplicationContext(), this);
			task.setUpdateBatches(true);
			task.execute();
			this.progressDialog.setMessage(this.getString(R.string.uploading_batch));
		} else {
			// On failure the chain stops here and the local data stays, so the send can be tried
			// again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_msg_failed_to_save_part_lines)
					.setTitle(R.string.dialog_title_failed_to_save_part_lines);
			builder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							progressDialog.dismiss();
						}
					});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onBatchUpdated(Boolean isSuccessful) {
		// On success, stage three releases the batch and reports to onBatchReleased.
		if (isSuccessful) {
			UpdateBatchTask task = new UpdateBatchTask(
					this.getApplicationContext(), this);
			task.setReleaseFlag(true);
			task.execute();
			this.progressDialog.setMessage(this.getString(R.string.unlocking_batch));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_msg_failed_to_save_the_batch)
					.setTitle(R.string.dialog_title_failed_to_save_the_batch);
			builder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							progressDialog.dismiss();
						}
					});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onBatchReleased(Boolean isSuccessful) {
		if (isSuccessful) {
			// Local tables are cleared only after all three stages have succeeded.
			new BatchPartDao(getApplicationContext()).clearTables();
			this.progressDialog.dismiss();
			Intent intent = new Intent(getApplicationContext(),
					ActionSuccessfulActivity.class);
			intent.putExtra("origin", 1002);
			startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_msg_failed_to_unlock_the_batch)
					.setTitle(R.string.dialog_title_failed_to_unlock_the_batch);
			builder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							progressDialog.dismiss();
						}
					});
			// Create the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_warehouse_count_launcher, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterConnectivityReceiver();
		} catch (Exception e) {
			// just do nothing, it's okay
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The activity registers as listener so the button states refresh after the dialog closes,
		// for example once the batch tables have been cleared.
		if (id == R.id.action_reset_settings) {
			ResetSettingsDialog dialog = new ResetSettingsDialog(this);
			dialog.addListener(this);
			dialog.show();
		} else if (id == R.id.action_logout) {
			// Logout clears the remember-warehouse flag and the login session, then opens the
			// login screen.
			settings.setRememberWarehouse(false);
			LoginPrefs.getInstance(this).logout();

			Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);
			// CLEAR_TASK together with NEW_TASK removes this activity's task, so back cannot
			// return here after logout.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume picks up batches that were loaded or cleared on other screens.
		updateButtonStates();
	}

	@Override
	public void onResetDialogDismissed(ResetSettingsDialog dialog) {
		// Reset may have cleared batch tables or settings, so the buttons are restyled from the
		// current state.
		this.updateButtonStates();
	}

	private void registerConnectivityReceiver() {
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateButtonStates();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	private void unregisterConnectivityReceiver() {
		// This throws if the receiver is not registered; onDestroy catches that.
		unregisterReceiver(connectivityReceiver);
	}

}
