/*
 * Contract for a certificate provider: it manages its properties, requests certificates, builds a
 * file from a CSR, domain key and passphrase, and reports the directory URI, account and
 * certificate records. Most operations declare SynSSLException.
 */
package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.Properties;

public interface CertificateService {

	public void saveProperties() throws SynSSLException;

	public void requestCertificate(CertificateRequest request) throws SynSSLException;

	public File createPfxFile(String csr, String domainKey, String passphrase) throws SynSSLException;

	public Properties getProperties();

	public Properties fetchProperties(boolean reloadRequired);

	public URI getDirectoryUri() throws SynSSLException;

	public CertificateRecord getCertificateInfo() throws SynSSLException;

	public AccountInfo getAccountInfo() throws SynSSLException;

	CertificateRecord getCertificateRecord() throws SynSSLException;

}
