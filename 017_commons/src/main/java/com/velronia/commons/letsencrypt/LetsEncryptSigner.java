/*
 * Contract for obtaining a certificate by HTTP challenge or by a two-call DNS flow, where the
 * first call returns challenges and the second returns the certificate, plus PEM-to-PFX conversion
 * and property access.
 */
package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface LetsEncryptSigner
{

	File convertCertToPfx(String certPass, String certPEM, String keyPem) throws SynSSLException;

	List<Challenge> fetchLetsEncryptCertificateUsingDnsChallengeA() throws SynSSLException;

	LetsEncryptCertificate fetchLetsEncryptCertificateUsingDnsChallengeB() throws SynSSLException;

	LetsEncryptCertificate fetchLetsEncryptCertificateUsingHttpChallenge() throws SynSSLException;

	Properties getProperties();

	Properties getProperties(boolean refresh);

	/**
	 * gets the terms of service
	 */
	URI getTerms() throws SynSSLException;

	void setParameters(LetsEncryptInputParams params) throws SynSSLException;

	void updateProperties() throws SynSSLException;
}
