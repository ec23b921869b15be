package com.android.audev.caritapp.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import data.remote.client.StringPair;
import app.session.AppSettings;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import app.inventory.task.LoginTask;
import app.inventory.task.callback.LoginCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.android.audev.caritapp.ui.bridges.BridgeSettingsActivity;
import com.audev.carit_android_app.R;

import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Displays the login screen.
 * If the login fails the following error dialogs are displayed based on the server response:
 * <ul>
 * <li>HTTP 401: a "wrong user or password" message.</li>
 * <li>Other server error: displays the error code and a generic message.</li>
 * <li>Connection error: displays a "connection timed out" message.</li>
 * </ul>
 * An untrusted server certificate can be trusted by the user, after which the login is repeated.
 * Login is only attempted once a bridge has been selected in BridgeSettingsActivity.
 */
public class LoginActivity extends AppCompatActivity {
  /**
   * EditText for user introduction
   */
  private EditText userInput;
  /**
   * EditText for password introduction
   */
  private EditText pwdInput;
  /**
   * Button for performing login
   */
  private Button loginButton;
  /**
   * TextView shown when there is no bridge configured to be used.
   * Will be hidden if user has already selected a bridge.
   */
  private TextView bridgeNotSelectedText;
  /**
   * TextView shown when user has selected a proper bridge.
   * Uses "selected_bridge" String resource.
   */
  private TextView bridgeInUseText;

  private Resources resources;
  /**
   * Checkbox for user to decide whether or not store credentials
   */
  private CheckBox saveCredentialsBox;
  /**
   * Class in charge of storing/managing log in credentials
   */
  private LoginPrefs sessionStore;
  /**
   * BroadcastReceiver to listen for connectivity changes
   */
  private BroadcastReceiver connectivityReceiver;
  /**
   * TextView to display if network connectivity is absent
   */
  private TextView noWifiText;
  /**
   * Progress Dialog for login calls
   */
  private ProgressDialog progressDialog;

  /**
   * Sets text and color for Login Button
   */
  private void updateLoginButtonState() {
    int buttonTextColorDisabled = getResources().getColor(R.color.grey);
    int buttonBackgroundColorDisabled = getResources().getColor(R.color.dark_grey);
    int buttonBackgroundColorEnabled = getResources().getColor(R.color.audev_colorPrimary);
    int buttonTextColorEnabled = getResources().getColor(R.color.white);

    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only Wi-Fi is checked, so the button is disabled while only mobile data is available.
    NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    // A connection still being set up already counts as available and enables the button.
    if( !networkInfo.isConnectedOrConnecting() ) {
      setButtonStyle(loginButton, buttonBackgroundColorDisabled, buttonTextColorDisabled, false);
      noWifiText.setVisibility(View.VISIBLE);
    }else{
      setButtonStyle(loginButton, buttonBackgroundColorEnabled, buttonTextColorEnabled, true);
      noWifiText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * The colors and clickable flag are applied as given for both states.
   */
  private void setButtonStyle(Button button, int backgroundColor, int textColor, Boolean isClickable) {

    button.setBackgroundColor(backgroundColor);
    button.setTextColor(textColor);
    button.setClickable(isClickable);
  }

  /**
   * Gets previously saved bridge settings information and sets text in bridgeInUseText or bridgeNotSelectedText, as appropriate.
   */
  private Boolean updateBridgeStatus() {
    StringPair bridge;

    if (!BridgeSettings.getInstance(getApplicationContext()).isBridgeSelected()) {
      bridgeInUseText.setVisibility(View.INVISIBLE);
      bridgeNotSelectedText.setVisibility(View.VISIBLE);
      return false;
    }


    bridge = BridgeSettings.getInstance(getApplicationContext()).getBridge();

    String s = resources.getString(R.string.selected_bridge) + bridge.getFirst();
    bridgeInUseText.setText(s);

    bridgeNotSelectedText.setVisibility(View.INVISIBLE);
    bridgeInUseText.setVisibility(View.VISIBLE);
    return true;
  }

  /**
   * Executes LoginTask. Creates LoginCallback to process results.
   */
  private void performLogin() {
    // Held because `this` inside the callback is the callback itself, while the dialogs need the
    // activity.
    final LoginActivity activity = this;
    AsyncTask<Void, Void, Boolean> task = new LoginTask(this, new LoginCallback() {

      @Override
      public void onSuccess(String result) {
        // Every callback path dismisses the progress dialog first.
        progressDialog.dismiss();
        handleLoginResponse(result);
      }

      @Override
      public void onError(int httpStatusOrConnectError, String responseData) {
        progressDialog.dismiss();
        // A 401 only shows a toast, with no dialog.
        if (httpStatusOrConnectError == 401) {
          // 401 means wrong user or password
          Toast.makeText(getApplicationContext(), R.string.wrong_user_or_pwd, Toast.LENGTH_SHORT).show();
          return;
        }

        AlertDialog.Builder alertDialogErrorEstablishingConnectionBuilder = new AlertDialog.Builder(activity);
        alertDialogErrorEstablishingConnectionBuilder.setTitle(R.string.dialog_title_login_failed);

        // -1 marks a connection failure. Any other value is shown as the server's error code.
        if (httpStatusOrConnectError == -1) {
          alertDialogErrorEstablishingConnectionBuilder.setMessage(getString(R.string.the_connection_to_the_server_timed_out));
        } else {
          alertDialogErrorEstablishingConnectionBuilder.setMessage(getString(R.string.dialog_msg_login_failed_server_responded_error_code) + " " + httpStatusOrConnectError);
        }

        alertDialogErrorEstablishingConnectionBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            //do nothing on OK
          }
        });
        alertDialogErrorEstablishingConnectionBuilder.show();
      }

      @Override
      public void onCertificateRejected(final Certificate certificate) {
        progressDialog.dismiss();
        AlertDialog.Builder alertDialogErrorUntrustedConnectionBuilder = new AlertDialog.Builder(activity);
        alertDialogErrorUntrustedConnectionBuilder.setTitle(R.string.trust_certificate_dialog);

        View popup_trust_ssl_certificate = getLayoutInflater().inflate(R.layout.popup_trust_ssl_certificate, null);

        CertificateStore certificateStore = CertificateStore.getInstance(activity);
        TextView tvIssuedTo = (TextView) popup_trust_ssl_certificate.findViewById(R.id.popup_trust_ssl_certificate_text_issued_to);
        tvIssuedTo.setText(certificateStore.getSubjectName(certificate));

        TextView tvVerifiedBy = (TextView) popup_trust_ssl_certificate.findViewById(R.id.popup_trust_ssl_certificate_text_verified_by);
        tvVerifiedBy.setText(certificateStore.getIssuerName(certificate));

        TextView tvExpires = (TextView) popup_trust_ssl_certificate.findViewById(R.id.popup_trust_ssl_certificate_text_expires);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        tvExpires.setText(sdf.format(certificateStore.getExpiryDate(certificate)));

        alertDialogErrorUntrustedConnectionBuilder.setView(popup_trust_ssl_certificate);
        alertDialogErrorUntrustedConnectionBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            //do nothing on No
          }
        });
        alertDialogErrorUntrustedConnectionBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            CertificateStore.getInstance(activity).storeCertificate(certificate);
            //repeat login request
            performLogin();
          }
        });
        alertDialogErrorUntrustedConnectionBuilder.show();
      }
    });

    // Created before execute, so the field is set by the time any callback dismisses it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.performing_login));
    progressDialog.show();

    task.execute((Void) null);
  }

  private void registerConnectivityReceiver(){
    // Re-evaluates the login button on every connectivity broadcast.
    connectivityReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        updateLoginButtonState();
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(connectivityReceiver, filter);
  }


  /**
   * Simply starts AppLauncherActivity
   */
  private void openAppLauncher() {
    Intent intent = new Intent(this, AppLauncherActivity.class);
    startActivity(intent);
    // Finishing removes the login screen from the back stack.
    finish();
  }

  /**
   * Simply starts BridgeSettingsActivity
   */
  private void openBridgeSettings() {
    Intent intent = new Intent(this, BridgeSettingsActivity.class);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_login);
    sessionStore = LoginPrefs.getInstance(getApplicationContext());

    // The rest of onCreate still runs after this call.
    if (sessionStore.isLoggedIn()) {
      openAppLauncher();
    }

    resources = getResources();

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.login_title);
    setSupportActionBar(toolbar);

    userInput = (EditText) findViewById(R.id.etLoginUser);
    pwdInput = (EditText) findViewById(R.id.etLoginPwd);
    loginButton = (Button) findViewById(R.id.bLogin);
    bridgeNotSelectedText = (TextView) findViewById(R.id.tvIsBridgeSelected);
    bridgeInUseText = (TextView) findViewById(R.id.tvBridgeInUse);
    saveCredentialsBox = (CheckBox) findViewById(R.id.cbSaveCredentials);
    noWifiText = (TextView) findViewById(R.id.tvNoWiFi);

    //Create bc receiver and register it to be notified when net works changes
    registerConnectivityReceiver();
    // Sets the initial button state, since the receiver only reacts to later changes.
    updateLoginButtonState();

    saveCredentialsBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (saveCredentialsBox.isChecked()) {
          sessionStore.setRememberPassword(true);
        } else {
          sessionStore.setRememberPassword(false);
        }
      }
    });

    // Stored credentials are prefilled only when remember-password is set; they are read under the
    // keys "user" and "pwd".
    if (sessionStore.getRememberPassword()) {
      saveCredentialsBox.setChecked(true);
      Map<String, String> credentials = sessionStore.getCredentials();
      userInput.setText(credentials.get("user"));
      pwdInput.setText(credentials.get("pwd"));
    }

    loginButton.setOnClickListener(new Button.OnClickListener() {
      public void onClick(View arg) {
        attemptLogin();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_login, menu);

    return true;
  }

  @Override

  public void onDestroy() {
    super.onDestroy();
    try {
      unregisterConnectivityReceiver();
    } catch (Exception e) {
      //ignored if the receiver is not registered
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      openBridgeSettings();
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
    // Runs on every resume, so a bridge chosen in BridgeSettingsActivity shows up on return.
    updateBridgeStatus();
  }

  protected void attemptLogin() {

    HideKeyboardUtils.hideKeyboard(this);

    // Without a selected bridge, only a red snackbar is shown and no request is made.
    if (!updateBridgeStatus()) {
      Snackbar snackBar = Snackbar.make(findViewById(R.id.activity_login), R.string.please_select_bridge_first, Snackbar.LENGTH_LONG);
      snackBar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
      snackBar.show();
    }else{
      String user = userInput.getText().toString();
      String pwd = pwdInput.getText().toString();

      // Save credentials
      sessionStore.saveLogin(user, pwd);

      performLogin();
    }
  }

  /**
   * Parses the raw json response of the login and, if it contains the user's language,
   * applies it, marks the user as logged in and opens the app launcher.
   *
   * @param result String. Server response
   */
  public void handleLoginResponse(String result) {
    // A null or empty response is treated as wrong credentials.
    if(result == null || result.isEmpty()){
      Toast.makeText(getApplicationContext(), R.string.wrong_user_or_pwd, Toast.LENGTH_SHORT).show();
      return;
    }

    JsonParser parser = new JsonParser();
    JsonArray json;
    try {
      // An unparsable response is shown raw in a dialog.
      json = parser.parse(result).getAsJsonArray();
    } catch (Exception e) {
      AlertDialog.Builder alertDialogErrorEstablishingConnectionBuilder = new AlertDialog.Builder(this);
      alertDialogErrorEstablishingConnectionBuilder.setTitle(R.string.invalid_server_response);
      alertDialogErrorEstablishingConnectionBuilder.setMessage(getString(R.string.server_response_is_invalid) + result);
      alertDialogErrorEstablishingConnectionBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          //do nothing on OK
        }
      });
      alertDialogErrorEstablishingConnectionBuilder.show();
      return;
    }

    //Read user attributes from json reponse
    if(json.size() > 0){
      // Only element 0 is read. If the size is 0 or ISO639-1 is absent, the user stays here with
      // no message.
      JsonObject attribs = json.get(0).getAsJsonObject();
       if(attribs.has("ISO639-1")){
        //apply the user's language
        AppSettings.getInstance(this).setLanguage(attribs.get("ISO639-1").getAsString(), getBaseContext());
        // Marked logged in only after the language is applied, right before the launcher opens.
        sessionStore.markLoggedIn();
        openAppLauncher();
      }
    }
  }

  /**
   * Unregister BroadcastReceivers for Connectivity stuff
   */
  private void unregisterConnectivityReceiver(){
    unregisterReceiver(connectivityReceiver);
  }

}
