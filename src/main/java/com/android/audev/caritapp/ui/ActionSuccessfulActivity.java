/*
 * Shows a confirmation screen whose status text depends on the integer "origin" extra of the
 * launching intent. The OK button and the close image both just finish the activity, so the user
 * returns to the screen beneath it.
 */
package com.android.audev.caritapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.audev.caritapp.ui.batches.InventoryBatches;
import com.audev.carit_android_app.R;

public class ActionSuccessfulActivity extends AppCompatActivity {

  private ImageView closeImage;
  private TextView statusText;
  private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_successful);
        int origin;
        Intent intent = getIntent();
        // A missing extra yields 0, which matches neither check below, so the text from the layout
        // stays in place.
        origin = intent.getIntExtra("origin", 0);

        Toolbar tbHead = (Toolbar) findViewById(R.id.toolbar);
        tbHead.setTitle(R.string.title_action_successful);
        setSupportActionBar(tbHead);

        statusText = (TextView) findViewById(R.id.tvAction);
        okButton = (Button) findViewById(R.id.bOK);
        closeImage = (ImageView) findViewById(R.id.imageView);

        // An origin equal to the batch list's request code shows the batch loading text, and the
        // value 1002 below shows the sending text.
        if (origin == InventoryBatches.ACTIVITY_REQUEST_CODE)
            statusText.setText(R.string.loading_batch);

        if (origin == 1002)
            statusText.setText(R.string.sending_batch);

        okButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            finish();
          }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
