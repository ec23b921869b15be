/*
 * Login outcome callback: response text on success, a status or connect-error code with data on
 * error, or the rejected certificate.
 */
package app.inventory.task.callback;

import java.security.cert.Certificate;

public interface LoginCallback {
    void onSuccess(String response);

    void onError(int httpStatusOrConnectError, String responseData);

    void onCertificateRejected(Certificate certificate);
}
