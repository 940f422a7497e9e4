package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface CertificateService
{
	/**
	 * Returns the summary of the certificate information.
	 */
	public CertificateInfo getCertificateInfo() throws SynSSLException;
	
	/**
	 * Returns a list of name-value pairs
	 */
	public List<NameValuePair2> getNameValuePairs() throws SynSSLException;

	/**
	 * Creates the certificate file from the given request data.
	 */
	public File createCertificateFile(String email, String csrRequestStr, String csrPem) throws SynSSLException;

	public void configure(RewriteRules rules) throws SynSSLException;
	
	/**
	 * Returns the URI of the server for serving Lets Encrypt certificates
	 */
	public URI getServerUri() throws SynSSLException;
	
	/**
	 * Returns CertificateInfo for certificates that are being renewed.
	 */
	public CertificateInfo getCertificateInfoForRenewal() throws SynSSLException;
	
	public Properties getProperties(boolean load);
	
	public Properties getCachedProperties();
	public void saveProperties() throws SynSSLException;
}
