/*
 * Lets the user pick a count iteration from 1 to 3 for the current batch and opens the part lines
 * screen with that number. It then finishes itself so the user does not come back to it.
 * BatchPartDao supplies the batch's number of counts and highest part status, and these decide
 * whether the choice is skipped and which buttons are offered or disabled.
 */
package com.android.audev.caritapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import app.database.BatchPartDao;

import com.android.audev.caritapp.ui.partlines.InventoryBatchPartLines;
import com.audev.carit_android_app.R;

public class CountActivity extends AppCompatActivity {
  private TextView circuitOneButton, circuitTwoButton, circuitThreeButton;

  /**
   * The chosen iteration travels as the "NumberOfCount" extra.
   */
  protected void openPartLines(int numberOfCount) {
    Context context = getApplicationContext();
    Intent intent = new Intent(context, InventoryBatchPartLines.class);
    intent.putExtra("NumberOfCount", numberOfCount);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();

  }

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_count);

    int numberOfCount;
    BatchPartDao batch = new BatchPartDao(getApplicationContext());
    // A batch with a single count skips the selection. The return avoids setting up views for an
    // activity that is already finishing.
    numberOfCount = batch.getBatchNumberOfCounts();

    if (numberOfCount == 1) {
      openPartLines(numberOfCount);
      return;
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.iteration);
    setSupportActionBar(toolbar);


    circuitOneButton = (TextView) findViewById(R.id.bCircutOne);
    circuitTwoButton = (TextView) findViewById(R.id.bCircutTwo);
    circuitThreeButton = (TextView) findViewById(R.id.bCircutThree);


    circuitOneButton.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                            openPartLines(1);
                                          }
                                        }
    );

    circuitTwoButton.setOnClickListener(new View.OnClickListener() {
                                          public void onClick(View v) {
                                            openPartLines(2);
                                          }
                                        }
    );

    circuitThreeButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                              openPartLines(3);
                                            }
                                          }
    );
    int partStatus;
    partStatus = batch.getMaxPartStatus();
    // Status 0 opens iteration 1 at once. Status 1 keeps iterations one and two available but
    // greys out and disables the third.
    if (partStatus == 0)
      openPartLines(1);
    else if (partStatus == 1) {
      circuitThreeButton.setTextColor(getResources().getColor(R.color.grey));
      circuitThreeButton.setBackground(getResources().getDrawable(R.drawable.bg_dark_grey));
      circuitThreeButton.setClickable(false);
    }


    // Two or fewer counts hide the third button while keeping its space. For example, 3 counts
    // with status 1 show three buttons with the third greyed, while 2 counts show only two
    // buttons.
    if (batch.getBatchNumberOfCounts() <= 2)
      circuitThreeButton.setVisibility(View.INVISIBLE);


  }


}
