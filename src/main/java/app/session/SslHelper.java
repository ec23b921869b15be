/*
 * Probes a URL over HTTP or HTTPS and returns either its status code or, for HTTPS, the
 * certificate chain the server presents. isHttpsUrl picks the path by checking whether the
 * connection object is an HttpsURLConnection. Both HTTPS paths install the verifier and context
 * built by the two private factories before connecting, so neither the handshake nor the hostname
 * check rejects the server's certificate. All connections use a 5-second connect timeout.
 */
package app.session;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    /**
     * Returns true for every hostname, so connections that use it skip the check that the
     * certificate matches the host.
     */
    private static HostnameVerifier createTrustAllVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * openConnection doesn't contact the server, so this only inspects the protocol. An https URL
     * yields an HttpsURLConnection and true; http fails the cast and gives false; a malformed URL
     * is caught as an IOException and also gives false.
     */
    public static boolean isHttpsUrl(String url) {
        boolean result = false;

        try {
            URL u = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection)u.openConnection();
            result = true;
        } catch(IOException e)
        {
        } catch(ClassCastException cce)
        {}

        return result;
    }

    /**
     * The timeout covers only establishing the connection, since no read timeout is set. A refused
     * connection or a timeout comes back as an IOException rather than as a status code.
     */
    public static int getResponseCode(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        int statusCode = 0;

            URL u = new URL(url);

            if(isHttpsUrl(url)){
                HostnameVerifier hV = createTrustAllVerifier();
                SSLContext sslContext = createTrustAllContext();

                HttpsURLConnection conn = (HttpsURLConnection)u.openConnection();
                conn.setHostnameVerifier(hV);
                conn.setSSLSocketFactory(sslContext.getSocketFactory());

                conn.setConnectTimeout(5000);
                conn.connect();

                statusCode = conn.getResponseCode();

                conn.disconnect();
            } else {
                // Any parsed URL that isn't https lands here; a protocol other than http, such as
                // ftp, fails this cast with ClassCastException.
                HttpURLConnection conn = (HttpURLConnection)u.openConnection();
                conn.setConnectTimeout(5000);
                conn.connect();

                statusCode = conn.getResponseCode();

                conn.disconnect();
            }

        return statusCode;
    }

    /**
     * Unlike getResponseCode, this assumes an https URL, and an http URL fails the cast with
     * ClassCastException. The array puts the server's own certificate first, followed by the rest
     * of its chain.
     */
    public static Certificate[] getServerCertificates(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HostnameVerifier hV = createTrustAllVerifier();
        SSLContext sslContext = createTrustAllContext();

        URL u = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection)u.openConnection();
        conn.setHostnameVerifier(hV);
        conn.setSSLSocketFactory(sslContext.getSocketFactory());

        conn.setConnectTimeout(5000);
        conn.connect();

        return conn.getServerCertificates();
    }

    private static SSLContext createTrustAllContext() throws KeyManagementException, NoSuchAlgorithmException {
        // Create a trust manager that does not validate certificate chains
        X509TrustManager[] trustAllCerts = new X509TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }
        };
        // Install the all-trusting trust manager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        return sslContext;
    }
}
