/*
 * Manages the ACME certificate cycle for one configured host. configure derives the account, CSR,
 * certificate and chain file paths inside the config's directory and loads saved properties.
 * getChallenges and getCertificateInfo then build an AcmeClient and fetch challenges or a
 * certificate, but only when the stored expiry is within seven days from now. Fetched certificates
 * are copied into a CertificateInfo and the inherited properties map, and createCertificate runs
 * the client to write a certificate file and then saves the properties. getRenewalInfo relies on
 * getChallenges running first, because it reuses that client and needs the challenge list to be
 * set.
 */
package com.velronia.synssl;

import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.LetsEncryptService;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.shredzone.acme4j.Certificate;

public class CertificateHandler extends LetsEncryptManager implements LetsEncryptService  {

	private String directory;
	private File account;
	private File csr;
	private File cert;
	private File chain;

	private AcmeClient acmeClient;

	private String domain;

	private String contactEmail;

	private String baseDir;

	private String accountName;

	/**
	 * Expiry in epoch milliseconds, compared against now plus seven days to decide whether to
	 * contact the ACME server.
	 */
	private long expiryMillis;
	private long issuedMillis;

	/**
	 * Stays null until getChallenges runs; getRenewalInfo will not renew while it is null.
	 */
	private List<Challenge> certificates = null;
	private CertificateInfo certificateInfo;	// Returned to external caller

	public CertificateHandler() {}


	public CertificateHandler(LetsEncryptConfig obj) throws SynSSLException {
		configure (obj);
	}

	/**
	 * Replaces certificateInfo with a fresh one and records the certificate's expiry as its
	 * renewal time; regDate holds the current time, not the certificate's issue time.
	 */
	private void populateFromCertificate (Certificate cert) {

		certificateInfo = new CertificateInfo (account.getPath(), csr.getPath(), this.cert.getPath());

		long millis = System.currentTimeMillis();

		long expiresAfter = cert.getCertificate().getNotAfter().getTime();

		certificateInfo.setRenewalAfter(expiresAfter);
		certificateInfo.setNotAfter(cert.getCertificate().getNotBefore().getTime());
		certificateInfo.setUrl(cert.getLocation());

		properties.put( "regDate", millis+"" );
		properties.put( "expDate", expiresAfter+"" );
		properties.put( "notAfter", certificateInfo.getRenewalAfter()+"" );
		properties.put( "notBefore", certificateInfo.getNotAfter()+"" );
		// A null location is stored as an empty string so the properties map never receives null.
		properties.put( "location", certificateInfo.getUrl() == null ? "" : certificateInfo.getUrl().toString());

	}

	public Long getIssuedMillis() {
		return issuedMillis;
	}

	public Long getExpiryMillis() {
		return expiryMillis;
	}

	@Override
	public CertificateInfo getRenewalInfo() throws SynSSLException {
		// Example: a call on day D moves cal to D+7, and a certificate is requested if the expiry
		// falls at or before that instant.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);

	    // See if renewal is being asked later than a week before expiry
	    if (cal.getTimeInMillis() >= expiryMillis && certificates!= null) {

	    	// Yes, so build a new certificate
	        populateFromCertificate(acmeClient.obtainCertificate(accountName));
	    }
		return certificateInfo;
	}

	public String getBaseDir() {
		return baseDir;
	}

	@Override
	public void configure(LetsEncryptConfig obj) throws SynSSLException {
		// The host name becomes the account name, the web-root path is kept as domain and the
		// server URL as the ACME directory.
		accountName = obj.getHostName();

		contactEmail = obj.getAccountEmail();
		baseDir = obj.getDirName();
		domain = obj.getWebRootPath();
		directory = obj.getServerUrl();

		chain = new File (baseDir + File.separatorChar +  StringDecoder.decode( "" ) );
		cert = new File(baseDir + File.separatorChar +  StringDecoder.decode( "" ) );
		csr = new File(baseDir + File.separatorChar +  StringDecoder.decode( "" ) );
		account = new File(baseDir + File.separatorChar + StringDecoder.decode( "" ));

		// Built up front so the getters return file paths even when no certificate is ever
		// fetched.
		certificateInfo = new CertificateInfo(account.getPath(), csr.getPath(), cert.getPath());

		try {
			loadProperties();
		} catch (IOException e) {
			// A properties load failure becomes a SynSSLException with code 112 that carries the
			// IOException message.
			throw new SynSSLException (new StringBuilder( StringDecoder.decode( "" ) ).append(e.getMessage()).toString(), 112);
		}

	}

	@Override
	public List<Challenge> getChallenges() throws SynSSLException {
		// Outside the seven-day window this stays empty, yet it still replaces certificates, so
		// getRenewalInfo then sees a non-null list.
		List<Challenge> list = new ArrayList<Challenge>();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);

	    // Only proceed when expiry is within a week
	    if (cal.getTimeInMillis() >= expiryMillis) {

		    // Each call builds a new client and drops any earlier one.
		    acmeClient = new AcmeClient(chain, cert, csr, account, domain, directory, contactEmail);
		    acmeClient.setAccount(this.accountName);

			int cnt = acmeClient.getCount();

			// Copy information from acme client to this object
			for (int i=0; i<cnt; i++) {
				list.add(new Challenge(acmeClient.getType(i), acmeClient.getValue(i)));
			}
	    }

 		this.certificates = list;
		return list;
	}



	@Override
	public CertificateInfo getCertificateInfo() throws SynSSLException {

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);

	    // Only proceed when expiry is within a week
	    if (cal.getTimeInMillis() >= expiryMillis) {
	    	acmeClient = new AcmeClient(chain, cert, csr, account, domain, directory, contactEmail);
	    	// A host name with '|' after its first character is split into several names by
	    	// TokenHolder; otherwise it is passed as a one-element array.
	    	String[] delimited = accountName.indexOf('|') > 0 ? new TokenHolder(accountName, "").getValues(true) : new String[] {accountName};
	        populateFromCertificate(acmeClient.obtainCertificate(delimited));

	        // The client's temporary file is deleted once the certificate has been obtained.
	        if (acmeClient.tempFile != null) {
	        	(new File(acmeClient.tempFile)).delete();
	        }
	    }
 		return certificateInfo;
	}


	@Override
	public File createCertificate(String csrFilePath, String crtFilePath, String certPassword)
			throws SynSSLException {

		// crtFilePath is resolved against baseDir, and any existing file is removed so the size
		// check below reflects this run only.
		File certificate = new File (baseDir, crtFilePath);

		// Delete any existing file so a fresh certificate is written
		if (certificate.exists()) {
			certificate.delete();
		}

		File fileAccount = account;
		File fileCert = cert;

		File fileCrt = certificate;

		// Canonical paths go to the client when they can be resolved; on IOException the original
		// files are kept and the failure is only logged, so the run goes on.
		try {
			fileAccount = fileAccount.getCanonicalFile();
			fileCert = fileCert.getCanonicalFile();

			fileCrt = fileCrt.getCanonicalFile();
		} catch (IOException e) {
			fileAccount = account;
			fileCert = cert;
			fileCrt = certificate;
			LoggingFW.log(40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append(e.getMessage()).toString());
		}

		runClient(csrFilePath, certPassword, fileAccount, fileCert, fileCrt);

		// The path is saved before the result is checked, so a failed run still records it.
		properties.put( "certFilePath", certificate.getAbsolutePath());
		saveProperties();

	    // A missing or zero-length file after the run raises code 113.
	    if (! certificate.exists() ||certificate.length() == 0 ){
	    	throw new SynSSLException( StringDecoder.decode( "" ), 113);

	    } else {
			return certificate;
	    }
	}

	public String getAccountName() {
		return accountName;
	}

	@Override
	public URI getAccountUri() throws SynSSLException {
		// A throwaway client is built only to read the directory URI; no handler state changes.
		AcmeClient s = new AcmeClient(chain, cert, csr, account, domain, directory, contactEmail);
		return s.getDirectoryUri();
	}

	public CertificateInfo getCertificateInfo2() {
		return certificateInfo;
	}


}
