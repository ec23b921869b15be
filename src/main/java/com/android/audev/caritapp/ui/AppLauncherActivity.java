/*
 * Presents a launcher whose cards start the warehouse count and part receipt screens, and shows
 * the version read from an asset properties file. When no user id is stored yet, onCreate fetches
 * the user's details from the server, and processResponse hands the raw reply to LoginPrefs. The
 * camera-as-scanner toggle spans three callbacks: a selection without permission asks for it,
 * onRequestPermissionsResult stores the setting and invalidates the menu, and onCreateOptionsMenu
 * re-checks the item from the stored setting.
 */
package com.android.audev.caritapp.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.session.AppSettings;
import app.session.LoginPrefs;
import app.inventory.task.RetrieveBcValuesTask;
import app.inventory.task.callback.BcValuesCallback;

import com.android.audev.caritapp.ui.partreceipts.PartReceipts;
import com.audev.carit_android_app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * Shows the app list to the user. Handles user logout.
 * </p>
 */
public class AppLauncherActivity extends AppCompatActivity {

  private AppSettings userSettings;
  private LoginPrefs loginPrefs;
  /**
   * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so the
   * first press never exits.
   */
  private long lastBackPressTime;

  private void loadUserInfo(LoginPrefs prefs) {
    //Queries the server for the user's info
    RetrieveBcValuesTask task = new RetrieveBcValuesTask(getApplicationContext(), "Users");
    task.setCallback(new BcValuesCallback() {
      @Override
      public void onResponse(String result) {
        processResponse(result);
      }
    });

    // The stored user name is upper-cased and sent as the USERNAME parameter of the "Users" query.
    // The reply arrives later through the callback.
    task.setParameter("USERNAME", prefs.getUser().toUpperCase());
    task.execute((Void) null);
  }

  @Override
  public void onBackPressed() {
    // Exiting needs two presses within 2000 ms. A press at 10000 ms stores that time, and a second
    // press at 11500 ms passes because 12000 > 11500. A second press at 12500 ms only shows the
    // toast again and restarts the window.
    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
      super.onBackPressed();
    } else {
      Toast.makeText(getBaseContext(), R.string.tab_back_again_to_exit_app, Toast.LENGTH_SHORT).show();
      lastBackPressTime = System.currentTimeMillis();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    userSettings = AppSettings.getInstance(this);
    userSettings.setLocale(userSettings.getLocale(), this);
    setContentView(R.layout.activity_app_launcher);

    Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
    tb.setTitle(R.string.title_app_launcher);
    setSupportActionBar(tb);

    CardView countingAppCard = (CardView) findViewById(R.id.cvCountingApp);
    CardView partReceiptsCard = (CardView) findViewById(R.id.content_app_launcher_card_view_part_receipts_app);
    TextView appVersion = (TextView) findViewById(R.id.tvVersion);

    //Inject app version from property file
    try {
      AssetManager assetManager = getAssets();
      // If the asset cannot be opened or read, the IOException is swallowed and the version text
      // keeps whatever the layout holds.
      InputStream is = assetManager.open("version.properties");

      Properties p = new Properties();
      try {
        p.load(is);
      } finally {
        // The stream is closed in finally even when load fails, and the failure then reaches the
        // outer catch.
        is.close();
      }

      String version = p.getProperty("app_version");
      String buildDate = " (" + p.getProperty("app_build_date") + ")";

      appVersion.setText("Ver. " + version + buildDate);
    } catch (IOException e) {
    }

    countingAppCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, WarehouseCountLauncherActivity.class);
        startActivity(intent);
      }
    });

    partReceiptsCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PartReceipts.class);
        startActivity(intent);
      }
    });

    //load user info
    loginPrefs = LoginPrefs.getInstance(getApplicationContext());
    // The server query only runs when LoginPrefs holds no user id.
    if (!loginPrefs.hasUserId()) {
      loadUserInfo(loginPrefs);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_launcher_activity, menu);
    // Index 0 of the inflated menu is checked to mirror the stored setting. This also restores the
    // check after invalidateOptionsMenu rebuilds the menu.
    if (userSettings.isUseDeviceCameraAsScanner()) {
      MenuItem item = menu.getItem(0);
      item.setChecked(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.

    switch (item.getItemId()) {
      case R.id.menu_launcher_activity_scan_using_device_camera:
        boolean isUseDeviceCameraAsScanner = item.isChecked();

        if (isUseDeviceCameraAsScanner) {
          item.setChecked(false);
          userSettings.setUseDeviceCameraAsScanner(false);
        } else {
          // Without camera permission the item stays unchecked and nothing is stored. Request code
          // 1 is matched in onRequestPermissionsResult, which enables the setting if permission is
          // granted.
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
          }else{
            item.setChecked(true);
            userSettings.setUseDeviceCameraAsScanner(true);
          }
        }
        return true;
      case R.id.action_logout:
        // Logout clears the remembered warehouse and the session. finish then removes the
        // launcher, so pressing back from the login screen cannot return to it.
        userSettings.setRememberWarehouse(false);
        LoginPrefs.getInstance(this).logout();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1) {  // CAMERA
      // An empty result array or a denial leaves the setting off and explains why in a long toast.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        userSettings.setUseDeviceCameraAsScanner(true);
        invalidateOptionsMenu();
      } else {
        Toast.makeText(this, R.string.the_camera_permission_must_be_granted_in_order_to_use_the_device_camera_as_as_scanner, Toast.LENGTH_LONG).show();
      }
    }
  }


  /**
   * Passes the raw server response with the user's info to the login preferences.
   *
   * @param result String. Server response
   */

  protected void processResponse(String result) {
    // Relies on loginPrefs being set in onCreate before the task runs.
    loginPrefs.saveUserDetails(result);
  }
}
