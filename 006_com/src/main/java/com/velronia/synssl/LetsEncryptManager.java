package com.velronia.synssl;

import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.CertificateManager;
import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.Configuration;
import com.velronia.commons.letsencrypt.LetsEncryptClient;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.shredzone.acme4j.Certificate;

import unnamed.StringDecoder;

public class LetsEncryptManager extends LetsEncryptClient implements CertificateManager {
	private AcmeSession acmeSession;
	private String workingDir;
	private String caUri;
	private String adminEmail;
	private String domainName;
	private CertificateInfo certInfo;
	private String webRootPath;
	private long renewAfter;
	private long expiryDate;
	
	private File chainDir;
	private File keyDir;
	private File accountDir;
	private File certDir;
	
	private List<Challenge> certificates = null;

	@Override
	public List<Challenge> getChallenges() throws SynSSLException {
		
		List<Challenge> s = new ArrayList<Challenge>();
		
		/* The first thing we do is check if renewal time. If the renew time is yet to
		 * happen, there is no need to continue ahead and do the LetsEncrypt routine
		 */
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7); // if there's less than seven days left, renew it.
		if(cal.getTimeInMillis() >= renewAfter) {
			acmeSession = new AcmeSession(accountDir, keyDir, certDir, chainDir, webRootPath, caUri, adminEmail);
			acmeSession.requestChallenges(this.domainName);
			// Return the challenges that one has to complete
			int numChallengeSets = acmeSession.getChallengeCount();
			for(int i = 0, j=0; i < numChallengeSets; i++) {
				s.add(new Challenge(acmeSession.getChallengeType(i), acmeSession.getChallengeUrl(j++)));
			}
		}
		certificates = s;
		return s;
	}

	/**
	 * @return Returns the directory URI of the certificate authority. If you get an exception it is an 
	 * indication that the context has no access to the certificate authority.
	 * @see com.velronia.commons.letsencrypt.CertificateManager#getDirectoryUri()
	 */
	@Override
	public URI getDirectoryUri() throws SynSSLException {
		final AcmeSession acmeSession = new AcmeSession(accountDir, keyDir, certDir, chainDir, webRootPath, caUri, adminEmail);
		return acmeSession.fetchDirectoryUri();
	}
	
	@Override
	public void setup(Configuration config) throws SynSSLException {
		this.domainName = config.getDomainName();
		adminEmail = config.getAdminEmail();
		workingDir = config.getWorkingDirPath();
		webRootPath = config.getWebsiteRootSirPath();
		caUri = config.getCertificateAuthorityURI();

		accountDir = new File(workingDir+File.separatorChar+StringDecoder.d(""));
		keyDir = new File(workingDir+File.separatorChar+StringDecoder.d(""));
		certDir = new File(workingDir+File.separatorChar+StringDecoder.d(""));
		chainDir = new File(workingDir+File.separatorChar+StringDecoder.d(""));
		
		certInfo = new CertificateInfo(chainDir.getPath() , certDir.getPath(), keyDir.getPath());
		
		try {
			loadProperties();
		} catch (IOException e1) {
			throw new SynSSLException(StringDecoder.d("")+e1.getMessage(), 112);
		}
	}

	/**
	 * Requests the certificate when renewal is due and returns the certificate information.
	 *
	 * @see com.velronia.commons.letsencrypt.CertificateManager#getPendingCertificate()
	 */
	@Override
	public CertificateInfo getPendingCertificate() throws SynSSLException {
		
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7); // if there's less than seven days left, renew it.
		if(cal.getTimeInMillis() >= renewAfter) {
			acmeSession = new AcmeSession(accountDir, keyDir, certDir, chainDir, webRootPath, caUri, adminEmail);
			String domains[];
			if(this.domainName.indexOf('|') > 0) { // several domains separated by '|'
				final Tokenizer tok = new Tokenizer(this.domainName,"");
				domains = tok.getTokens(true);
			} else {
				domains = new String[1]; domains[0] = this.domainName;
			}

			final Certificate cert = acmeSession.requestCertificate(domains);

			storeCertInfo(cert);
			if(acmeSession.keyFilePath != null) { // if the value of key file is found, remove it
				new File(acmeSession.keyFilePath).delete();
			}
		}
		
		return certInfo;

	}

	private void storeCertInfo(Certificate cert) {
		certInfo = new CertificateInfo(chainDir.getPath() , certDir.getPath(), keyDir.getPath());
			
		final long n = System.currentTimeMillis();
		final long e = cert.getCertificate().getNotAfter().getTime();
			
		certInfo.setNotAfter(e);
		certInfo.setNotBefore(cert.getCertificate().getNotBefore().getTime());
		certInfo.setCertUrl(cert.getLocation());
		properties.put("regDate", n+"");
		properties.put("expDate", e+"");
		
		properties.put("notAfter", certInfo.getNotAfter()+"");
		properties.put("notBefore", certInfo.getNotBefore()+"");
			
		properties.put("location", certInfo.getCertUrl()+""==null?"":certInfo.getCertUrl().toString());
	}
	
	public String getWorkingDir() {
		return workingDir;
	}

	public CertificateInfo getCertInfo() {
		return certInfo;
	}

	@Override
	public CertificateInfo getCertificate() throws SynSSLException {
		
		/* The first thing we do is check if renewal time. If the renew time is yet to
		 * happen, there is no need to continue ahead and do the LetsEncrypt routine
		 */
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7); // if there's less than seven days left, renew it.
		if(cal.getTimeInMillis() >= renewAfter) {
			if(certificates != null) {
				// Challenges were requested earlier; complete the order for the domain
				final Certificate cert = acmeSession.completeCertificate(domainName);
	
				storeCertInfo(cert);
			}
		}
		return certInfo;
	}

	/**
	 * @see com.velronia.commons.letsencrypt.CertificateManager#exportPfx(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public File exportPfx(String domainName, String alias, String pwd) throws SynSSLException {
		final File f = new File(workingDir,alias); 
		if(f.exists()) { // delete any previously generated file
			f.delete();
		}
		File chainDir = this.chainDir, kd=keyDir, pf=f;
		try {
			chainDir = chainDir.getCanonicalFile();
			kd = kd.getCanonicalFile();
			pf = pf.getCanonicalFile();
		} catch(IOException e) {
			chainDir = this.chainDir;
			kd = keyDir;
			pf = f;
			LoggingFW.log(40000, this, StringDecoder.d("")+e.getMessage());
		}
		executeOpenSsl(domainName, pwd, chainDir, kd, pf);
		properties.put("certFilePath", f.getAbsolutePath());
		saveProperties();
		if(!f.exists() || f.length() == 0) { // make sure the file exists and it is at least 1 byte long
			throw new SynSSLException(StringDecoder.d(""), 113);
		}
		return f;
	}
	
	public Long getExpiryDate() {
		return expiryDate;
	}
	
	public Long getRenewAfter() {
		return renewAfter;
	}
	
	public LetsEncryptManager() { super(); }

	public LetsEncryptManager(Configuration config) throws SynSSLException {
		super();
		this.setup(config);
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}
}
