/*
 * Carries a STARTTLS attempt's failure message and cause, plus any captured certificate details.
 */
package com.velronia.commons.util.net.smtp;

public final class StartTlsResult {
    public String message;
    public Exception cause;
    private CertificateDetails cert;

    public final CertificateDetails getCert() {
        return cert;
    }

    public final void setCert(CertificateDetails cert) {
        this.cert = cert;
    }
}
