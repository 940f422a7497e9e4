/*
 * Callback that receives the cipher, remote IP address and certificate details of a connection.
 */
package com.velronia.commons.util.net.smtp;

public interface CertificateListener
{

	void onCertificates(String cipher, String ipAddress, CertificateInfo info);
}
