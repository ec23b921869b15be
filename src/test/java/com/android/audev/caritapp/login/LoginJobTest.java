package com.android.audev.caritapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.AppLauncherActivity;
import com.android.audev.caritapp.ui.LoginActivity;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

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
}
