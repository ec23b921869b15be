/*
 * A STAND-IN for the device's camera scanner (the ZXing Barcode Scanner's CaptureActivity), not the
 * real scanner. The app starts it with startActivityForResult (action
 * "com.google.zxing.client.android.SCAN"); instead of a camera it shows a text field and a button.
 * The button or Enter returns RESULT_OK with the typed text as the "SCAN_RESULT" extra; back returns
 * RESULT_CANCELED, the default result of an activity.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

  private EditText codeEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    codeEdit = new EditText(this);
    codeEdit.setSingleLine(true);
    codeEdit.setHint("Code to scan");
    codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // A hardware Enter arrives as key events, the soft keyboard's Done as an editor action.
    codeEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
          returnScan();
          return true;
        }
        return false;
      }
    });
    codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        returnScan();
        return true;
      }
    });

    Button scanButton = new Button(this);
    scanButton.setText("Scan");
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        returnScan();
      }
    });

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(codeEdit);
    layout.addView(scanButton);
    setContentView(layout);
  }

  private void returnScan() {
    Intent result = new Intent("com.google.zxing.client.android.SCAN");
    result.putExtra("SCAN_RESULT", codeEdit.getText().toString());
    setResult(RESULT_OK, result);
    finish();
  }
}
