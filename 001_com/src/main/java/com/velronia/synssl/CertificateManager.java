package com.velronia.synssl;

import com.velronia.commons.letsencrypt.AccountInfo;
import com.velronia.commons.letsencrypt.CertificateRecord;
import com.velronia.commons.letsencrypt.CertificateRequest;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Calendar;

import org.shredzone.acme4j.Certificate;

import unnamed.StringDecoder;

public class CertificateManager extends LetsEncryptManager implements
		CertificateService {

	private File accountDir;
	private File webRootDir;
	private File keyDir;
	private File certDir;

	private long lastUpdated;
	private long renewTime;
	private AccountInfo cert = null;
	private String domainName;
	private String adminEmail;
	private String workingDirPath;
	private String websiteRootPath;
	private String caUri;
	private CertificateRecord certInfo;
	private AcmeClient acmeClient;

	public Long getLastUpdated() {
		return this.lastUpdated;
	}

	public Long getRenewTime() {
		return this.renewTime;
	}

	public CertificateRecord getCertInfo() {
		return certInfo;
	}

	public CertificateManager() {
	}

	public CertificateManager(CertificateRequest request) throws SynSSLException {
		this.requestCertificate(request);
	}

	/** Returns the directory URI */
	public URI getDirectoryUri() throws SynSSLException {
		AcmeClient client = new AcmeClient(this.accountDir, this.webRootDir,
				this.keyDir, this.certDir, this.websiteRootPath, this.caUri,
				this.adminEmail);
		return client.getDirectoryUri();
	}

	/** Takes the paths and settings from the request and loads the stored
	 * properties */
	public void requestCertificate(CertificateRequest request)
			throws SynSSLException {
		this.domainName = request.getDomainName();
		this.adminEmail = request.getAdminEmail();
		this.workingDirPath = request.getWorkingDirPath();
		this.websiteRootPath = request.getWebsiteRootSirPath();
		this.caUri = request.getCertificateAuthorityURI();

		this.accountDir = new File(this.workingDirPath + File.separatorChar
				+ StringDecoder.decode(""));

		this.webRootDir = new File(this.workingDirPath + File.separatorChar
				+ StringDecoder.decode(""));

		this.keyDir = new File(this.workingDirPath + File.separatorChar
				+ StringDecoder.decode(""));

		this.certDir = new File(this.workingDirPath + File.separatorChar
				+ StringDecoder.decode(""));

		certInfo = new CertificateRecord(this.certDir.getPath(),
				this.keyDir.getPath(), this.webRootDir.getPath());
		try {
			this.loadProperties();
		} catch (IOException ioe) {
			throw new SynSSLException(StringDecoder.decode("") + ioe.getMessage(),
					112);
		}

	}

	/** Requests a new certificate when the current one expires within a week */
	@Override
	public CertificateRecord getCertificateRecord() throws SynSSLException {
		Calendar thePresent = Calendar.getInstance();
		thePresent.add(Calendar.DATE, 7);
		// Check if certificate needs to be renewed
		if (thePresent.getTimeInMillis() >= renewTime) {
			acmeClient = new AcmeClient(accountDir, webRootDir, keyDir,
					certDir, websiteRootPath, caUri, this.adminEmail);
			String[] result = null;
			if (this.domainName.indexOf('|') > 0) {
				// If there are multiple domain names, tokenize
				TokenHolder ar = new TokenHolder(this.domainName, "");
				result = ar.getTokens(true);
			} else {
				result = new String[] { this.domainName };
			}
			storeCertificate(acmeClient.obtainCertificate(result));
			// We no longer need this file
			if (acmeClient.tempFile != null) {
				new File(acmeClient.tempFile).delete();
			}
		}
		return certInfo;
	}

	/** Renews the certificate of the domain when it expires within a week and
	 * account information has been loaded */
	@Override
	public CertificateRecord getCertificateInfo() throws SynSSLException {
		Calendar thePresent = Calendar.getInstance();
		thePresent.add(Calendar.DATE, 7);
		// Check if certificate needs to be renewed
		if (thePresent.getTimeInMillis() >= renewTime && cert != null) {
			storeCertificate(acmeClient.obtainCertificate(domainName));
		}
		return certInfo;
	}

	/** Returns the last created and loaded AccountInfo object */
	@Override
	public AccountInfo getAccountInfo() throws SynSSLException {
		Calendar thePresent = Calendar.getInstance();
		thePresent.add(Calendar.DATE, 7);
		// Check if certificate needs to be renewed
		if (thePresent.getTimeInMillis() >= renewTime) {
			acmeClient = new AcmeClient(accountDir, webRootDir, keyDir,
					certDir, websiteRootPath, caUri, this.adminEmail);
			// Authorize a given domain, domainName
			acmeClient.setAccount(domainName);
			cert = new AccountInfo(acmeClient.getAccountLocation(),
					this.adminEmail);
		}
		return cert;
	}

	/** Returns the domain name for which the certificate record was generated */
	public String getDomainName() {
		return this.domainName;
	}

	public String getWorkingDirPath() {
		return this.workingDirPath;
	}

	/** <p>
	 * Creates a .pfx file and returns a File object representing the pfx
	 * file. Typical usage involves creating a Java KeyStore (JKS) file using
	 * the pfx file generated by this method
	 * <blockquote> keytool -importkeystore -srckeystore server.pfx -destkeystore
	 * server.jks -srcstoretype PKCS12 </blockquote> </p>
	 * <p>
	 * <b>Note:</b> Be careful to use the right protocol and cipher while using
	 * the generated JKS file.
	 * </p>
	 * 
	 * @param domainName
	 *            The domain name to be used for requesting certificate
	 * @param filename
	 *            The file name to be given to the generated pfx file
	 * @param password
	 *            Password for the generated pfx file
	 * @return A <code>File</code> object representing the generated pfx file
	 * @throws SynSSLException
	 *             In case of any errors encountered while generating the pfx
	 *             file */
	public File createPfxFile(String domainName, String filename, String password)
			throws SynSSLException {
		File destFile = new File(this.workingDirPath, filename);
		if (destFile.exists()) {
			destFile.delete();
		}
		File cd;
		File wr;
		File df;
		try {
			cd = this.certDir.getCanonicalFile();
			wr = this.webRootDir.getCanonicalFile();
			df = destFile.getCanonicalFile();
		} catch (IOException sle) {
			cd = this.certDir;
			wr = this.webRootDir;
			df = destFile;
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + sle.getMessage());
		}

		this.runClient(domainName, password, cd, wr, df);
		properties.put("certFilePath", destFile.getAbsolutePath());
		this.saveProperties();

		if (destFile.exists() == false || destFile.length() == 0) {
			throw new SynSSLException(
					StringDecoder.decode(""),
					113);
		}
		return destFile;
	}

	private void storeCertificate(Certificate cert) {
		certInfo = new CertificateRecord(certDir.getPath(), keyDir.getPath(),
				webRootDir.getPath());
		long regDate = System.currentTimeMillis();
		long expDate = cert.getCertificate().getNotAfter().getTime();
		certInfo.setExpDate(expDate);
		certInfo.setRegDate(cert.getCertificate().getNotBefore().getTime());
		certInfo.setUrl(cert.getLocation());
		// Save to properties
		properties.put("regDate", regDate + "");
		properties.put("expDate", expDate + "");
		properties.put("notAfter", certInfo.getExpDate() + "");
		properties.put("notBefore", certInfo.getRegDate() + "");
		properties.put("location", certInfo.getUrl() + "" == null ? ""
				: certInfo.getUrl().toString());
	}

}
