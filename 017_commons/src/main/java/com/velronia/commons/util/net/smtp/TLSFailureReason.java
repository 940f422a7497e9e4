/*
 * Carries why a TLS attempt failed: one of the FR_ byte codes, a free-text description, the
 * exception that was caught, and optionally the CertInfo from the handshake.
 */
package com.velronia.commons.util.net.smtp;

/**
 * POJO containing information about a failed TLS connection.
 */

public class TLSFailureReason {
	public final static byte FR_STARTTLS_NOT_SUPPORTED = 1;
	public final static byte FR_CERT_HOST_MISMATCH     = 2;
	public final static byte FR_CERT_EXPIRED           = 3;
	public final static byte FR_CERT_NOT_TRUSTED       = 4;
	public final static byte FR_VALIDATION_FAILURE     = 5;
	public final static byte FR_COMMUNICATION_FAILURE  = 6;
	
	private CertInfo certInfo;
	
	public String failureDescription;
	public byte failureReason;
	public Exception originalException;
	
	/**
	 * This constructor leaves failureReason at 0, which matches none of the FR_ codes.
	 */
	public TLSFailureReason(){};
	public TLSFailureReason(byte reason, String descript ){
		this.failureDescription = descript;
		this.failureReason = reason;
	}
	public CertInfo getCertInfo() {
		return certInfo;
	}
	public void setCertInfo(CertInfo certInfo) {
		this.certInfo = certInfo;
	}
}
