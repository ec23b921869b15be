/*
 * Tests the login screen against the bridge. Good credentials switch the app language and open the
 * launcher, a wrong password gives a toast, and failures explain themselves through a red
 * snackbar, an error dialog or the no-Wi-Fi state. logIn selects the bridge, fills both fields and
 * presses login, so each test that uses it starts from an activity that has already sent one
 * request. The last test checks that a held login skips the screen on the next start, and that
 * after logout the saved credentials refill the fields.
 */
package com.android.audev.caritapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.AppLauncherActivity;
import com.android.audev.caritapp.ui.LoginActivity;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Locale;

import app.session.AppSettings;
import app.session.LoginPrefs;

public class LoginJobTest extends JobTestBase {

    private LoginActivity logIn(String user, String password) {
        selectBridge(bridge.httpUrl());
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) view(activity, R.id.etLoginUser)).setText(user);
        ((EditText) view(activity, R.id.etLoginPwd)).setText(password);
        view(activity, R.id.bLogin).performClick();
        idle();
        return activity;
    }

    @Test
    public void goodCredentialsApplyTheLanguageAndOpenTheLauncher() {
        LoginActivity activity = logIn("PIET", "piet123");

        assertEquals(AppLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The language from PIET's login is applied both to AppSettings and to the process-wide
        // default Locale.
        assertEquals("nl", AppSettings.getInstance(app).getLocale().getLanguage());
        assertEquals("nl", Locale.getDefault().getLanguage());
        assertTrue(LoginPrefs.getInstance(app).isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheWrongUserToast() {
        LoginActivity activity = logIn("PIET", "wrong");

        assertEquals(activity.getString(R.string.wrong_user_or_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void failedLoginsSayWhy() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        view(activity, R.id.bLogin).performClick();
        idle();
        // The snackbar's text view is found by the support library's id, and its background, two
        // parents up, must be the app's red.
        View snackText = view(activity, android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.please_select_bridge_first), ((TextView) snackText).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.red),
                ((ColorDrawable) ((View) snackText.getParent().getParent()).getBackground()).getColor());
        // With no bridge selected, the error goes to the snackbar and no dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        selectBridge(bridge.httpUrl() + "Nothing/");
        view(activity, R.id.bLogin).performClick();
        idle();
        assertTrue(dialogMessage().endsWith(" 404"));

        // A local server on a free loopback port (port 0) answers every path with status 200 and
        // the body "oops"; the 4 passed to sendResponseHeaders is the body length. The app must
        // report this as an invalid response followed by the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        server.start();
        selectBridge("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        view(activity, R.id.bLogin).performClick();
        idle();
        // The server is stopped only after idle has let the login request complete; stop(0) does
        // not wait for open exchanges.
        server.stop(0);
        assertEquals(activity.getString(R.string.server_response_is_invalid) + "oops", dialogMessage());

        // With Wi-Fi the login button is clickable; losing Wi-Fi disables it and shows the
        // no-Wi-Fi text.
        assertTrue(view(activity, R.id.bLogin).isClickable());
        setWifi(false);
        assertFalse(view(activity, R.id.bLogin).isClickable());
        assertEquals(View.VISIBLE, view(activity, R.id.tvNoWiFi).getVisibility());
        assertEquals(null, nextStarted(activity));
    }

    @Test
    public void theNextStartKeepsTheLoginOrRemembersTheUser() {
        selectBridge(bridge.httpUrl());
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Save credentials is ticked before logging in so that the user and password are kept for
        // the later starts.
        view(activity, R.id.cbSaveCredentials).performClick();
        ((EditText) view(activity, R.id.etLoginUser)).setText("ANNA");
        ((EditText) view(activity, R.id.etLoginPwd)).setText("anna123");
        view(activity, R.id.bLogin).performClick();
        idle();
        assertEquals(AppLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // While the login is still held, a new login screen forwards straight to the launcher and
        // finishes itself.
        activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(AppLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // After logout nothing is started, and the saved user and password refill the fields.
        LoginPrefs.getInstance(app).logout();
        activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(null, nextStarted(activity));
        assertEquals("ANNA", text(activity, R.id.etLoginUser));
        assertEquals("anna123", text(activity, R.id.etLoginPwd));
    }
}
