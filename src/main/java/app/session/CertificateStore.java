/*
 * Keeps a keystore of certificates in the app's files directory. It creates an empty keystore on
 * first use, loads the file on later runs, and offers name and expiry helpers for X.509
 * certificates. Certificates are stored under their subject common name as the alias.
 * storeCertificate, hasAlias and hasCertificate all derive the alias the same way, so a
 * certificate with an already stored name replaces the older entry. createSocketFactory turns the
 * current keystore contents into a TLS socket factory that uses the stored entries as its trust
 * anchors.
 */
package app.session;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CertificateStore {
    private KeyStore keyStore;

    private Context context;
    private static CertificateStore instance;

    /**
     * A missing file is created by storing a freshly loaded empty keystore, so later runs take the
     * load branch.
     */
    private CertificateStore (Context context) {
        this.context = context;

        try {
            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File f = getKeyStoreFile();
            if (!f.exists()) {
                this.keyStore.load(null, null);
                this.keyStore.store(new FileOutputStream(f), null);
            } else {
                this.keyStore.load(new FileInputStream(f), null);
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Log.d("debug**", e.toString());
        }
    }

    public static CertificateStore getInstance(Context context) {
        if(instance == null)
            instance = new CertificateStore(context);

        return instance;
    }

    private File getKeyStoreFile() {
        File dir = context.getFilesDir();
        return new File(dir, "TrustedCertificates.keystore");
    }

    /**
     * For example, CN=bridge.local,O=Example,C=NL becomes bridge.local: every CN= is removed and
     * everything from the first comma on is cut off.
     */
    public String getSubjectName(Certificate certificate) {
        if(certificate instanceof X509Certificate) {
            String name = ((X509Certificate) certificate).getSubjectX500Principal().getName();
            name = name.replace("CN=","");
            if (name.contains(","))
                name = name.substring(0, name.indexOf(","));

            return name;
        }

        return "";
    }

    /**
     * Applies the same trimming as getSubjectName, but to the issuer's name.
     */
    public String getIssuerName(Certificate certificate) {
        if(certificate instanceof X509Certificate) {
            String name = ((X509Certificate) certificate).getIssuerX500Principal().getName();
            name = name.replace("CN=","");
            if (name.contains(","))
                name = name.substring(0, name.indexOf(","));

            return name;
        }

        return "";
    }

    /**
     * True when an entry with this certificate's subject name exists, even if the stored
     * certificate differs; a keystore error reads as false.
     */
    public boolean hasAlias(Certificate certificate) {
        boolean contains = false;

        String aliasName = getSubjectName(certificate);
        try {
            contains = this.keyStore.containsAlias(aliasName);
        } catch (KeyStoreException e) {}

        return contains;
    }

    /**
     * Stricter than hasAlias, because the stored certificate under that name must also equal this
     * one. A renewed certificate with the same name therefore reports false until it is stored.
     */
    public boolean hasCertificate(Certificate certificate) {
        boolean contains = false;

        String aliasName = getSubjectName(certificate);
        try {
            if(this.keyStore.containsAlias(aliasName)) {
                Certificate cert = this.keyStore.getCertificate(aliasName);
                contains = cert.equals(certificate);
            }
        } catch (KeyStoreException e) {}

        return contains;
    }

    /**
     * Returns null for certificates that aren't X.509.
     */
    public Date getExpiryDate(Certificate certificate) {
        Date result = null;
        if(certificate instanceof X509Certificate) {
            result = ((X509Certificate)certificate).getNotAfter();
        }

        return result;
    }

    /**
     * setCertificateEntry replaces any entry with the same alias, and the whole keystore is
     * rewritten to its file on each call, so the file is updated right away.
     */
    public void storeCertificate(Certificate certificate) {
        String aliasName = getSubjectName(certificate);

        try {
            this.keyStore.setCertificateEntry(aliasName, certificate);
            FileOutputStream fos = new FileOutputStream(getKeyStoreFile());
            this.keyStore.store(fos, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Log.d("debug**", e.toString());
        }
    }

    /**
     * Trust managers are built from the keystore when this is called, so certificates stored later
     * need a new factory. Returns null when any algorithm or keystore step throws.
     */
    public SSLSocketFactory createSocketFactory()
    {
        SSLSocketFactory socketFactory = null;

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(this.keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            socketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {}

        return socketFactory;
    }
}
