package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.inventory.task.callback.LoginCallback;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import app.session.SslHelper;
import data.remote.client.BcReader;

import java.security.cert.Certificate;

/**
 * This task sends a query to the BC Bridge URL.
 * A status code of 200 indicates a success.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private LoginCallback callback; //used to deliver results to the given calling activity.

    private String message;
    private int statusCode;
    private Certificate certificate;
    private boolean certRejected;

    public LoginTask(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Three steps can each stop the login: a reachability probe, a certificate check for https
     * URLs, then a read of the Language service whose status code decides success.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {

        String url = BridgeSettings.getInstance(context).getBridgeUrl();

        try {
            // Any exception from the probe is reported as status 404 with an empty message,
            // whatever the real cause.
            SslHelper.getResponseCode(url);
        } catch (Exception e) {
            message = "";
            statusCode = 404;
            return false;
        }

        //Check whether certificate has been accepted
        if (SslHelper.isHttpsUrl(url)) {
            //Check whether server is legit.
            //This will attempt to contact the server which is prone to an error/exception
            Certificate certificates[];
            try {
                certificates = SslHelper.getServerCertificates(url);
            } catch (Exception e) {
                Log.d("LoginTask", "Failed to retrieve the SSL Certificates");
                // certRejected stays false here, so onPostExecute sends this to onError rather
                // than to the certificate prompt.
                return false;
            }

            Certificate certificate = certificates[0];
            CertificateStore certStore = CertificateStore.getInstance(context);
            // Only the first certificate of the chain is checked, and it passes if the store knows
            // it either by content or by alias.
            if (!certStore.hasCertificate(certificates[0]) && !certStore.hasAlias(certificates[0])) {
                certRejected = true;
                this.certificate = certificate;
                return false;
            }
        }

        String auth = LoginPrefs.getInstance(context).getBasicAuth();
        CertificateStore certStore = CertificateStore.getInstance(context);
        BcReader reader = new BcReader(certStore, url, "Language", auth);
        message = reader.read();
        statusCode = reader.getResponseCode();
        // True only means the read ran; onPostExecute still treats any status other than 200 as an
        // error.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        //Means that doInBackground returned false
        if (!result) {
            //Give calling activity the certificate to allow for user acceptance.
            if (certRejected) {
                callback.onCertificateRejected(certificate);
            } else {
                //Return status code and message
                callback.onError(statusCode, message);
            }
        } else {
            //If web response code was success
            if (statusCode == 200) {
                callback.onSuccess(message);
            } else {
                callback.onError(statusCode, message);
            }

        }

    }
}
