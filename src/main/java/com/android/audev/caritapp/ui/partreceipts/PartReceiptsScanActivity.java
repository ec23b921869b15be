/*
 * Records part receipt quantities for one warehouse and make. A part number is scanned by camera
 * or typed, then looked up; the user may choose among several matches; the part is checked for a
 * soft lock, shown, and a quantity is saved for it. Results pass through onScanned, onPartsLoaded,
 * lockPart and showPart, which together set currentPart. saveQuantity proceeds only when there is
 * a currentPart and the save button accepts the quantity. The save task reports back through
 * onScanSucceeded or onScanFailed. A miss, an empty choice or a successful save clears currentPart
 * and returns focus to the part number field.
 */
package com.android.audev.caritapp.ui.partreceipts;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.audev.caritapp.ui.HideKeyboardUtils;
import app.session.AppSettings;
import app.inventory.task.RetrieveBcValuesTask;
import app.inventory.task.ScanReceiptsTask;
import app.inventory.task.callback.BcValuesCallback;
import app.inventory.task.callback.ScanReceiptsCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.audev.carit_android_app.R;
import com.google.zxing.client.android.CaptureActivity;

public class PartReceiptsScanActivity
        extends AppCompatActivity
        implements ScanReceiptsCallback {

  private ProgressDialog savingDialog;
  private ProgressDialog loadingDialog;

  private String makeCarItMake;
  private String makePrefix;
  private String warehouseId;

  /**
   * Meta from the first row of the latest lookup. At save time it is attached to any part that has
   * no meta of its own.
   */
  private JsonObject partMeta;
  /**
   * The part being counted. While it is null, saveQuantity does nothing.
   */
  private JsonObject currentPart;

  /**
   * Enter toggles for the two fields. The key listener is called for both the press and the
   * release, so flipping the flag makes the action run once per keystroke, on the second event.
   */
  private boolean partNrEntered = false;
  private boolean quantityEntered;

  /**
   * Reapplies the stored locale to the base context. It runs on resume, on back and on return from
   * the scanner.
   */
  private void refreshSession() {
    AppSettings settings = AppSettings.getInstance(this);
    settings.setLocale(settings.getLocale(), getBaseContext());
  }

  @Override
  public void onScanFailed() {
    // The part and the typed quantity are kept, so the user can try the save again.
    savingDialog.dismiss();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.quantity_save_failure);
    builder.setMessage(R.string.an_error_occurred_while_saving_the_quantity);
    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // dismiss the dialog
      }
    });

    builder.show();
  }

  @Override
  public void onScanSucceeded() {
    savingDialog.dismiss();
    EditText partNrEdit = (EditText) findViewById(R.id.content_part_receipts_edit_part_nr);
    partNrEdit.setText("");

    ConstraintLayout scanlayout = (ConstraintLayout) findViewById(R.id.content_part_receipts_scan_include);
    scanlayout.setVisibility(View.INVISIBLE);

    EditText quantityEdit = (EditText) findViewById(R.id.content_part_receipts_edit_quantity);
    quantityEdit.setText("");

    // Clearing the fields and then resetInput leaves an empty details block with focus moved to
    // the part number field.
    resetInput();

    Toast.makeText(this, R.string.quantity_saved, Toast.LENGTH_SHORT).show();
    currentPart = null;

    partNrEdit.requestFocus();
  }

  /**
   * Passing an empty object blanks every detail field, because showPart uses "" for missing keys,
   * and hides the details block.
   */
  protected void resetInput() {
    showPart(new JsonObject(), false);
  }

  protected void saveQuantity() {

    if (currentPart == null) {
      return;
    }

    EditText quantityEdit = (EditText) findViewById(R.id.content_part_receipts_edit_quantity);

    // Enter in the quantity field also arrives here, so the save button's validation applies.
    if (quantityEdit.getText().toString().isEmpty()
        || !findViewById(R.id.content_part_receipts_button_save_quantity).isEnabled()) {
      return;
    }

    // The save button is enabled only for text that parses to a number of zero or more, so "2.5"
    // gives 2.5 here.
    double quantity = Double.valueOf(quantityEdit.getText().toString());

    HideKeyboardUtils.hideKeyboard(this);

    // Parts without their own meta receive the lookup's meta, which onPartsLoaded takes from the
    // first row.
    if (!currentPart.has("meta")) {
      currentPart.add("meta", this.partMeta);
    }

    ScanReceiptsTask task = new ScanReceiptsTask(this, currentPart, quantity);
    task.addListener(this);
    task.execute();

    // The dialog is created after execute, and the task callbacks dismiss it.
    savingDialog = new ProgressDialog(this);
    savingDialog.setMessage(getString(R.string.saving_quantity));
    savingDialog.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    refreshSession();
    // Request code 0 is the scanner started in launchScannerApp, which returns the decoded text in
    // SCAN_RESULT. A cancelled scan does nothing.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        String contents = intent.getStringExtra("SCAN_RESULT");
        onScanned(contents);
      }
    }
  }

  @Override
  public void onBackPressed() {
    refreshSession();
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_part_receipts_scan);

    warehouseId = getIntent().getStringExtra("warehouseID");
    makeCarItMake = getIntent().getStringExtra("makeCarITMake");
    makePrefix = getIntent().getStringExtra("makePrefix");

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.part_receipts_toolbar_title);
    setSupportActionBar(toolbar);

    final Button scanButton = (Button) findViewById(R.id.content_part_receipts_button_scan);

    AppSettings settings = AppSettings.getInstance(this);
    // Without the camera option the scan button is hidden, and part numbers come only from the
    // text field.
    if (settings.isUseDeviceCameraAsScanner()) {
      scanButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startScan();
        }
      });
    } else {
      scanButton.setVisibility(View.INVISIBLE);
    }

    final EditText partNrEdit = (EditText) findViewById(R.id.content_part_receipts_edit_part_nr);
    partNrEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          // Empty text is ignored without flipping the flag, which keeps the press and release
          // events paired.
          if (!partNrEdit.getText().toString().isEmpty()) {
            if (partNrEntered) {
              onScanned(partNrEdit.getText().toString());
            }
            partNrEntered = !partNrEntered;
          }
        }
        // Returning false lets the field handle the key as it normally would.
        return false;
      }
    });

    final EditText quantityEdit = (EditText) findViewById(R.id.content_part_receipts_edit_quantity);
    quantityEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

          // saveQuantity checks for a part and a valid quantity itself, so Enter with nothing to
          // save has no effect.
          if (quantityEntered) {
            saveQuantity();
          }
          quantityEntered = !quantityEntered;

        }
        return false;
      }
    });

    final Button saveButton = (Button) findViewById(R.id.content_part_receipts_button_save_quantity);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveQuantity();
      }
    });

    quantityEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {

        // For example, "", "abc" and "-1" disable saving, while "0" and "3.5" enable it.
        String str = quantityEdit.getText().toString();
        if (str.isEmpty()) {
          saveButton.setEnabled(false);
          return;
        }

        double quantity;
        try {
          quantity = Double.valueOf(str);
        } catch (NumberFormatException e) {
          saveButton.setEnabled(false);
          return;
        }

        if (quantity < 0) {
          saveButton.setEnabled(false);
          return;
        }

        saveButton.setEnabled(true);

      }
    });

    // Saving starts disabled because no text change has run yet.
    saveButton.setEnabled(false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request code 1 matches startScan.
    if (requestCode == 1) {
      // An empty results array is treated as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchScannerApp();
      } else {
        Toast.makeText(this, R.string.scan_error_camera_access_requires_camera_permission, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected void onResume() {
    refreshSession();
    super.onResume();
  }

  protected void startScan() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    } else {
      launchScannerApp();
    }
  }

  protected void launchScannerApp() {
    Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
    intent.setAction("com.google.zxing.client.android.SCAN");
    // Asks the scanner not to keep the scanned codes.
    intent.putExtra("SAVE_HISTORY", false);
    startActivityForResult(intent, 0);
  }

  protected void showInUseDialog(JsonObject lock) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.the_scanned_item_is_currently_in_use);
    // The lock holder's FULL_NAME is appended to the message.
    builder.setMessage(getString(R.string.the_scanned_item_is_currently_in_use_by) + lock.get("FULL_NAME").getAsString() + ".");
    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // dismiss the dialog
      }
    });

    builder.show();
  }

  protected void onScanned(final String contents) {
    // The loading dialog stays open until onPartsLoaded dismisses it.
    loadingDialog = new ProgressDialog(this);
    loadingDialog.setMessage(getString(R.string.loading_part_information));
    loadingDialog.show();

    String partNr = contents;
    String invoiceNr = "";

    // For make "FOR" the scanned code may hold the part number and, as third field,
    // the invoice number, separated by ',' or ';'
    if (makeCarItMake.equals("FOR")) {
      // A comma wins over a semicolon when both are present. For example, "123,X,INV9" gives part
      // "123" and invoice "INV9", while "123;X" gives part "123" and no invoice.
      String delimiter = "";
      if (partNr.contains(",")) {
        delimiter = ",";
      } else if (partNr.contains(";")) {
        delimiter = ";";
      }

      if (!delimiter.isEmpty()) {
        String[] parts = partNr.split(delimiter);
        partNr = parts[0];
        invoiceNr = parts.length > 2 ? parts[2] : "";
      }
    }

    RetrieveBcValuesTask task = new RetrieveBcValuesTask(this, "ScanningReceipts");
    task.setParameter("WHS_ID", warehouseId);
    task.setParameter("MAKE_CARIT_MAKE", makeCarItMake);
    // The make prefix goes in front of the part number, so prefix "AB" and scan "123" query
    // "AB123".
    task.setParameter("PARTNR", makePrefix + partNr);
    if (!invoiceNr.isEmpty()) {
      task.setParameter("PRIH_INV_NR", invoiceNr);
    }
    task.setCallback(new BcValuesCallback() {
      @Override
      public void onResponse(String response) {
        // The raw scanned text is passed along for the not-found message.
        onPartsLoaded(response, contents);
      }
    });
    task.execute();
  }

  protected void onPartsLoaded(String response, String contents) {

    loadingDialog.dismiss();
    loadingDialog.cancel();
    // A lookup that failed ("") finds no part.
    JsonArray parts = response.isEmpty() ? new JsonArray() : new JsonParser().parse(response).getAsJsonArray();
    TextView detailsEmptyInput = (TextView) findViewById(R.id.content_part_receipts_scan_edit_empty_details);

    // No match clears the details and shows the empty-details hint, and drops currentPart so a
    // save can't reach the part shown before.
    if (parts.size() == 0) {
      currentPart = null;
      resetInput();
      detailsEmptyInput.setVisibility(View.VISIBLE);
      Toast.makeText(this, getString(R.string.no_part_found_for_string) + contents, Toast.LENGTH_SHORT).show();
    } else {
      detailsEmptyInput.setVisibility(View.INVISIBLE);
      // Meta is always taken from the first row, even when the user picks a different row.
      this.partMeta = parts.get(0).getAsJsonObject().get("meta").getAsJsonObject();
      // Several matches open a picker. An empty pick clears the screen the same way a miss does.
      if (parts.size() > 1) {
        PartSelectionDialog dialog = new PartSelectionDialog(this, parts);
        dialog.setPartSelectionListener(new PartSelectionListener() {
          @Override
          public void onSelected(JsonObject part) {
            if (part == null) {
              currentPart = null;
              resetInput();
            } else {
              lockPart(part);
            }
          }
        });
        dialog.show();
      } else {
        lockPart(parts.get(0).getAsJsonObject());
      }
    }
  }

  /**
   * Looks up soft locks for the part's key in the PARECBATCHORDL table. A lock only shows a notice
   * with the holder's name; the part is still shown and can be saved.
   */
  protected void lockPart(final JsonObject part) {
    RetrieveBcValuesTask lockTask = new RetrieveBcValuesTask(this, "SoftLocks");
    lockTask.setParameter("TABLE", "PARECBATCHORDL");
    lockTask.setParameter("INTERNAL_ID", ScanReceiptsTask.buildPartKey(part));
    lockTask.setCallback(new BcValuesCallback() {
      @Override
      public void onResponse(String lockResponse) {
        // A lock lookup that failed ("") finds no lock.
        JsonArray locks = lockResponse.isEmpty() ? new JsonArray() : new JsonParser().parse(lockResponse).getAsJsonArray();

        if (locks.size() > 0) {
          showInUseDialog(locks.get(0).getAsJsonObject());
        }

        currentPart = part;
        showPart(part, true);
      }
    });
    lockTask.execute();
  }

  /**
   * Fills the detail fields, using "" for each missing key. When a part is shown, focus moves to
   * the quantity field; when the screen is cleared, focus moves to the part number field.
   */
  protected void showPart(JsonObject part, Boolean showPart) {

    TextView partNrView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_nr_value);
    TextView partDescriptionView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_description);
    TextView partBatchView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_batch_number);
    TextView partInvoiceView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_invoice_number);
    TextView partOrderView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_order_number);
    TextView partCountedQuantityView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_counted_quantity);
    TextView partExternalReferenceNumberView = (TextView) findViewById(R.id.content_part_receipts_text_scanned_part_external_reference_number);

    ConstraintLayout scanLayout = (ConstraintLayout) findViewById(R.id.content_part_receipts_scan_include);

    if (showPart) {
      scanLayout.setVisibility(View.VISIBLE);
    } else {
      scanLayout.setVisibility(View.INVISIBLE);
    }

    partNrView.setText(part.has("PARTNR") ? part.get("PARTNR").getAsString() : "");
    partDescriptionView.setText(part.has("PROL_PA_DESCR") ? part.get("PROL_PA_DESCR").getAsString() : "");
    partBatchView.setText(part.has("PR_BATCHNR") ? part.get("PR_BATCHNR").getAsString() : "");
    partInvoiceView.setText(part.has("PRIH_INV_NR") ? part.get("PRIH_INV_NR").getAsString() : "");
    partOrderView.setText(part.has("REH_ORD_NR") ? part.get("REH_ORD_NR").getAsString() : "");
    partCountedQuantityView.setText(part.has("PROL_SCANNED_QTY") ? part.get("PROL_SCANNED_QTY").getAsString() : "");
    partExternalReferenceNumberView.setText(part.has("PR_EXT_REF") ? part.get("PR_EXT_REF").getAsString() : "");

    if (showPart) {
      EditText quantityEdit = ((EditText) findViewById(R.id.content_part_receipts_edit_quantity));
      quantityEdit.requestFocus();
    } else {
      EditText partNrEdit = (EditText) findViewById(R.id.content_part_receipts_edit_part_nr);
      partNrEdit.requestFocus();
    }
  }
}
