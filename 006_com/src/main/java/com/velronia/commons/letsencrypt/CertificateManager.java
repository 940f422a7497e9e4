/*
 * Declares what a certificate backend offers: properties handling, setup with a StringDecoder
 * passphrase, the directory URI, the current and pending certificates, challenges and PFX export.
 * Every method except the two getProperties overloads can throw SynSSLException.
 */
package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface CertificateManager {
	
	Properties getProperties();
	CertificateInfo getCertificate() throws SynSSLException;
	File exportPfx(final String alias, final String domain, final String pwd) throws SynSSLException;

	void setup (StringDecoder passphrase) throws SynSSLException;
	Properties getProperties(final boolean refresh);
	void saveProperties() throws SynSSLException;
	URI getDirectoryUri() throws SynSSLException;
	CertificateInfo getPendingCertificate() throws SynSSLException;
	List<Challenge> getChallenges() throws SynSSLException;
}
