/*
 * Records each certificate chain handed to it during a TLS handshake into one CertificateDetails
 * object, then passes the same chain on to the platform's default X509 trust manager, whose
 * verdict stands. The chain is stored before delegation, so it can be read even when validation
 * throws. Each check overwrites the chain recorded by the previous one, so the details reflect the
 * latest handshake only.
 */
package com.velronia.commons.util.net.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} that records the certificate chains it is
 * given. The chains are then checked against the platform's default trust
 * store.
 */
public final class CapturingTrustManager implements X509TrustManager {
	
	/**
	 * Handed out as-is by getCertificates, and the check methods write into it in place, so a
	 * caller holding it sees later handshakes too.
	 */
	private CertificateDetails certificates = new CertificateDetails();

	private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    /**
     * Initialising the factory with a null KeyStore makes it use the JVM's default trust store.
     * The first X509TrustManager it offers is returned. Failure to load one, or to find one, ends
     * construction with IllegalStateException.
     */
    private static X509TrustManager loadPlatformTrustManager() {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (final TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load the default trust manager", e);
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }
	
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (this.certificates != null) {
            this.certificates.clientCertificates = chain;
        }
        this.platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    	if (this.certificates != null) {
            this.certificates.serverCertificates = chain;
    	}
    	this.platformTrustManager.checkServerTrusted(chain, authType);
    }

    /**
     * Delegates, so the accepted issuers are exactly those of the default trust store.
     */
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.platformTrustManager.getAcceptedIssuers();
    }

    public final CertificateDetails getCertificates() {
		return this.certificates;
	}
}
