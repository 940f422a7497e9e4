/*
 * Carries what a TLS handshake revealed about a connection: the client and server certificate
 * chains, which CapturingTrustManager fills in, plus peer and session fields that code in this
 * package can set and the getters read back.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

/**
 * Holds the {@link X509Certificate} chains seen during a TLS handshake.
 */
public final class CertificateDetails {

    X509Certificate[] clientCertificates;

    X509Certificate[] serverCertificates;

    String peerName;

    String peerAddress;

    String protocol;

    String cipherSuite;

    /**
     * @return the peerName
     */
    public final String getPeerName() {
        return this.peerName;
    }

    /**
     * @return the peerAddress
     */
    public final String getPeerAddress() {
        return this.peerAddress;
    }

    @Override
    public final String toString() {

        // One line is written per certificate, with issuer, expiry date and subject. The client
        // block appears only when a client chain was recorded, while the server part always
        // produces output.
        final StringBuffer sb = new StringBuffer();

        if (this.clientCertificates != null) {
            sb.append("Client Certificate\r\n==================");
            for (final X509Certificate cert : this.clientCertificates) {
                sb.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName())
                        .append("\r\n");
            }
        }

        if (this.serverCertificates != null) {

            for (final X509Certificate cert : this.serverCertificates) {
                sb.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName())
                        .append("\r\n");
            }
            // For a three-certificate server chain this adds three lines and then "Total
            // certificates: 3".
            sb.append("Total certificates: " + this.serverCertificates.length).append("\r\n");
        } else {
            sb.append("Server certs are null").append("\r\n");
        }
        return sb.toString();
    }
}
