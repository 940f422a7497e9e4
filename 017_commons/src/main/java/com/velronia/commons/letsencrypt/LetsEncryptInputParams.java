/*
 * Supplies a signer's request inputs: admin email, working directory, domain name, web root and
 * authority URI.
 */
package com.velronia.commons.letsencrypt;

public interface LetsEncryptInputParams
{

	public enum LetsEncryptCertType
	{
		production, testing
	};

	String getAdminEmail();

	String getWorkingDirPath();

	String getDomainName();

	String getWebsiteRootSirPath();

	String getCertificateAuthorityURI();

}
