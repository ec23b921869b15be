/*
 * Tests logging in over HTTPS to a bridge whose certificate is not yet trusted. The login stops at
 * a trust dialog showing the certificate's issued-to, verified-by and expiry fields, and accepting
 * it stores the certificate and lets the login finish without pressing login again. The
 * certificate the dialog is compared with is fetched separately from the same URL through
 * SslHelper.
 */
package com.android.audev.caritapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import app.session.CertificateStore;
import app.session.SslHelper;

public class TrustCertificateJobTest extends JobTestBase {

    @Test
    public void trustingTheBridgeCertificateLetsTheLoginSucceed() throws Exception {
        selectBridge(bridge.httpsUrl());
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) view(activity, R.id.etLoginUser)).setText("ANNA");
        ((EditText) view(activity, R.id.etLoginPwd)).setText("anna123");
        view(activity, R.id.bLogin).performClick();
        idle();

        // The first certificate in the returned chain is taken as the server's own, and its expiry
        // must appear in the dialog as dd-MM-yyyy.
        X509Certificate certificate = (X509Certificate) SslHelper.getServerCertificates(bridge.httpsUrl())[0];
        AlertDialog trust = (AlertDialog) ShadowDialog.getLatestDialog();
        View shown = trust.getWindow().getDecorView();
        assertTrue(shows(shown, activity.getString(R.string.trust_certificate_dialog)));
        assertEquals("127.0.0.1", ((TextView) trust.findViewById(R.id.popup_trust_ssl_certificate_text_issued_to)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) trust.findViewById(R.id.popup_trust_ssl_certificate_text_verified_by)).getText().toString());
        assertTrue(shows(shown, new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter())));
        // While the trust dialog is open, no activity has been started.
        assertEquals(null, nextStarted(activity));

        // Accepting stores the certificate and the pending login continues to the launcher.
        trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(CertificateStore.getInstance(app).hasCertificate(certificate));
        assertEquals(AppLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
