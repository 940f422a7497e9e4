/*
 * Contract for a certificate service. It takes a LetsEncryptConfig, exposes account, challenge,
 * certificate and renewal details, creates a certificate file, and reads or saves Properties. All
 * but the two property accessors declare SynSSLException.
 */
package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface LetsEncryptService {
	public void configure(LetsEncryptConfig serviceConfig) throws SynSSLException;
	
	public Properties fetchProperties(boolean b);
	
	public URI getAccountUri() throws SynSSLException;

	public Properties getProperties();

	public List<Challenge> getChallenges() throws SynSSLException;

	public CertificateInfo getCertificateInfo()  throws SynSSLException;

	public CertificateInfo getRenewalInfo()  throws SynSSLException;

	public File createCertificate(String domainName, String dirName, String securityToken)  throws SynSSLException;

	public void saveProperties()  throws SynSSLException;
}
