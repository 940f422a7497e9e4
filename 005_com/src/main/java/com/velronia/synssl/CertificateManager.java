/*
 * Gets and keeps a certificate for one configured domain set through an ACME order object built on
 * demand (MailConfig). configure, or the one-argument constructor, must run first: it fixes the
 * working directory and its four subdirectories and loads the inherited properties. A caller then
 * uses getChallenges, which creates the order and records its challenges, then getCertificateInfo,
 * which completes that same order. renewCertificate instead builds and completes an order in one
 * step. Either path sends the issued certificate through storeCertificateDetails into
 * certificateInfo and the properties map. createCertificateFile then has the client command write
 * a certificate file and saves its path.
 */
package com.velronia.synssl;

import com.velronia.commons.letsencrypt.CertificateRecord;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.ChallengeInfo;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.shredzone.acme4j.Certificate;

import unnamed.StringDecoder;

public class CertificateManager extends LetsEncryptManager implements CertificateService {

	private long registrationDate;
	private long expirationDate;
	private String domainName;
	private String adminEmail;
	private File accountDir, csrDir, keyDir, certDir;	
	private String workingDirPath;
	private String websiteRootPath;
	private String certificateAuthorityUri;
	/**
	 * Set only by getChallenges; getCertificateInfo requests a certificate only while this is
	 * non-null.
	 */
	private List<ChallengeInfo> certificateList = null;
	/**
	 * Order shared between getChallenges and getCertificateInfo, and replaced on each renewal
	 * pass.
	 */
	private MailConfig orderRequest = null;
	
	/**
	 * Starts as a record of the directory paths alone; storeCertificateDetails replaces it with
	 * one that also carries dates and location.
	 */
	private CertificateRecord certificateInfo;
	
	
	public String getDomainName() {
		return domainName;
	}
	
	
	@Override
	public File createCertificateFile(String hostname, String certFileName, String webServerName) throws SynSSLException {

		// An existing file is removed first, so the exists-and-non-empty check below can only
		// succeed on output from this run.
		File certFile = new File(workingDirPath, certFileName);			
		if (certFile.exists()) {
			certFile.delete();
		}

		File certDirFile;
		File csrDirFile;
		File certFileCanonical;
		try {
			// Canonical forms resolve relative parts and links before the paths reach the client
			// command.
			certDirFile = certDir.getCanonicalFile();
			csrDirFile = csrDir.getCanonicalFile();
			certFileCanonical = certFile.getCanonicalFile();
		} catch (IOException e) {
			// Fall back to the non-canonical paths
			certDirFile = certDir;
			csrDirFile = csrDir;
			certFileCanonical = certFile;
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());						
		}
		runClientCommand(hostname, webServerName, certDirFile, csrDirFile, certFileCanonical);
		
		// Store the name of certFile in the properties. 
		properties.put("certFilePath", certFile.getAbsolutePath());
		save();

		// A missing or zero-length file counts as failure and raises code 113.
		if (certFile.exists() && certFile.length() != 0) {
			return certFile;
		}
		else {
			throw new SynSSLException(StringDecoder.xorDecode(""), 113);
		}
	}
	
	@Override
	public void configure(LetsEncryptConfig conf) throws SynSSLException {
		domainName 				= conf.getDomainName();
		adminEmail 				= conf.getAdminEmail();
		workingDirPath			= conf.getWorkingDirPath();
		websiteRootPath			= conf.getWebsiteRootSirPath();
		certificateAuthorityUri	= conf.getCertificateAuthorityURI();
		// Each subdirectory sits directly under the working directory, joined with the platform
		// separator.
		accountDir				= new File(workingDirPath + File.separatorChar + StringDecoder.xorDecode(""));
		csrDir					= new File(workingDirPath + File.separatorChar + StringDecoder.xorDecode(""));
		keyDir					= new File(workingDirPath + File.separatorChar + StringDecoder.xorDecode(""));
		certDir					= new File(workingDirPath + File.separatorChar + StringDecoder.xorDecode(""));
		
		// Built before the properties load, so certificateInfo holds the directory paths even when
		// loading fails.
		certificateInfo = new CertificateRecord(certDir.getPath(), keyDir.getPath(), csrDir.getPath());
		
		try {
			loadProperties();
		} catch (IOException e) {
			// A failed load is rethrown as SynSSLException code 112 carrying the IOException's
			// message.
			throw new SynSSLException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), 112);
		}
	}
	
	
	public Long getRegistrationDate() {
		return registrationDate;
	}

	private void storeCertificateDetails(Certificate certificate) {

		// Replaces the record wholesale, so fields set on the earlier record are not carried over.
		certificateInfo = new CertificateRecord(certDir.getPath(), keyDir.getPath(), csrDir.getPath());

		long currentTime  = System.currentTimeMillis();
		long expriryDate = certificate.getCertificate().getNotAfter().getTime();
		certificateInfo.setExpDate(expriryDate);
		certificateInfo.setRegDate(certificate.getCertificate().getNotBefore().getTime());
		certificateInfo.setUrl(certificate.getLocation());
		// regDate holds the time of storing, while notBefore holds the certificate's own start;
		// expDate and notAfter both hold its end time in epoch milliseconds.
		properties.put("regDate", currentTime + ""); // Stores registration time.
		properties.put("expDate", expriryDate  + ""); // Store this expiration time.
		properties.put("notAfter", certificateInfo.getExpDate() + ""); // Sync the expiration date

		properties.put("notBefore", certificateInfo.getRegDate() + ""); // Sync the registration date

		// This method only fills the properties map and does not call save(); in this class only
		// createCertificateFile calls save().
		properties.put("location", new StringBuilder().append(certificateInfo.getUrl()).toString() == null ? "" : certificateInfo.getUrl().toString());
		
	}
	
	/** <b>Returns certificate, key and CSR paths.</b> */
	@Override
	public CertificateRecord getCertificateInfo() throws SynSSLException {		

		// Check to see if the certificate needs to be renewed.
		Calendar cal = Calendar.getInstance();
		// The window is seven days ahead: with expirationDate at now plus 5 days, now plus 7 is
		// later, so a certificate is requested; at now plus 10 days nothing is requested.
		cal.add(Calendar.DAY_OF_MONTH, 7);
		// Create a certificate, if need beed.
		if (cal.getTimeInMillis() >= expirationDate && certificateList != null) {
			// Completes the order that getChallenges created, for the single unsplit domain name.
			Certificate cert = orderRequest.requestCertificate(domainName);
			storeCertificateDetails(cert);
		}
		// At this point this certificate is existing.
		return certificateInfo;
	}
	
	/**
	 * Returns the certificate info as currently loaded, without checking whether it needs renewal.
	 * @return CertificateRecord
	 */
	public CertificateRecord getLoadedCertificateInfo() {
		return certificateInfo;
	}

	/** 
	 * Returns the registration URI obtained from a new request object.
	 */
	@Override
	public URI getRegistrationUri() throws SynSSLException {
		// Builds a fresh order object on each call and leaves orderRequest untouched.
		MailConfig config = new MailConfig(accountDir, csrDir, keyDir, certDir, websiteRootPath, certificateAuthorityUri, adminEmail);
		return config.getUri();
	}
	
	
	@Override
	public CertificateRecord renewCertificate() throws SynSSLException {

		// Check to see if the certificate needs to be renewed.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		// Create a certificate, if need beed.
		if (cal.getTimeInMillis() >= expirationDate ) {
			orderRequest = new MailConfig(accountDir, csrDir, keyDir, certDir, websiteRootPath, certificateAuthorityUri, adminEmail);
			String[] certDomainNames;
			// Splits only when '|' appears after the first character: "a.com|b.com" is split by
			// TokenHolder, while "a.com" becomes a one-element array.
			if (domainName.indexOf('|') > 0) {
				certDomainNames = new TokenHolder(domainName, "").split(true);
			}
			else {
				certDomainNames = new String[] {domainName};
			}
			Certificate cert = orderRequest.requestCertificate(certDomainNames);
			storeCertificateDetails(cert);  
	
			// Delete the token file.
			if (orderRequest.tokenFilePath != null) {
				new File(orderRequest.tokenFilePath).delete();
			}
		}
		// At this point this certificate is existing.
		return certificateInfo;

	}

	public Long getExpirationDate() {
		return expirationDate;
	}
	
	
	/**
	 * Needs configure before any other method; until then the directory fields are null.
	 */
	public CertificateManager() { 
	}
	
	public CertificateManager(LetsEncryptConfig conf) throws SynSSLException {
		configure(conf);
	}
	
	public String getWorkingDirPath() {
		return workingDirPath;
	}
	
	/**
	 * @return List of challenges associated with the domain name.
	 */
	@Override
	public List<ChallengeInfo> getChallenges() throws SynSSLException {

		List<ChallengeInfo> challengeList = new ArrayList<ChallengeInfo>();

		// Check to see if the certificate needs to be renewed.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		
		// Create a certificate request, if need beed.
		if (cal.getTimeInMillis() >= expirationDate ) {
			orderRequest = new MailConfig(accountDir, csrDir, keyDir, certDir, websiteRootPath, certificateAuthorityUri, adminEmail);
			orderRequest.setDomain(domainName);
			int challengeCount = orderRequest.getChallengeCount();
			for (int i = 0, j = 0; i < challengeCount; i++) {
				// i and j rise together, so each challenge type is paired with the URL of the same
				// index.
				challengeList.add(new ChallengeInfo(orderRequest.getChallengeType(i), orderRequest.getChallengeUrl(j++)));
			}
		}
		
		certificateList = challengeList;
		return challengeList;
	}

}
