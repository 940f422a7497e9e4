package com.velronia.synssl;

import com.velronia.commons.letsencrypt.CertificateInfo;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LetsEncryptService;
import com.velronia.commons.letsencrypt.NameValuePair2;
import com.velronia.commons.letsencrypt.RewriteRules;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.shredzone.acme4j.Certificate;

/**
 * <p>Manager class for managing certificates.</p>
 */
public class CertificateManager extends LetsEncryptService implements CertificateService {

    private String adminEmail;
    private String workingDir;    
    private String webRootPath;
    private File accountKeyFile;
    private File chainFile;
    private File keyFile;
    private File certFile;
    
    private String domainName;
    private CertificateInfo certInfo;
    private long expiryTime;
    private long issueTime;
    private String caUri; // Certificate Authority URI
    private List<NameValuePair2> certificates=null;     
    
    
    private AcmeClient client;
    
	
	/**
	 * Creates an instance of this object. <code>configure</code> method must be called
	 * before this object can be used.
	 */
	public CertificateManager() {		
	}

	
	/**
	 * Creates an instance of this object with a reference to the rules. This method
	 * is equivalent of calling <code>configure</code> method.
	 * @see CertificateManager#configure(RewriteRules);
	 * @param rules User defined rules
	 * @throws SynSSLException
	 */
	public CertificateManager(RewriteRules rules) throws SynSSLException {
		this.configure(rules);
	}
	
	
	
	public Long getExpiryTime() {
		return expiryTime;
	}

	public Long getIssueTime() {
		return issueTime;
	}


	public CertificateInfo getCertInfo(){
		return certInfo;
	}
	
	
	/**
	 * Returns the information about server certificate and certificate chain file
	 * along with the private key file used to generate them
	 */
	@Override
	public CertificateInfo getCertificateInfo() throws SynSSLException {
		
		// If the certificate expires within a week... get a new one
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);
		if (cal.getTimeInMillis() >= expiryTime ){
			// Obtain a new named certificate
			
			// If we don't know how to retrieve the named certificate... just ignore this call
			if (this.certificates == null) return this.certInfo;
			
			Certificate certificate = client.obtainCertificate(this.domainName);
			
			storeCertificate(certificate);
			
		} // End if
				
		return this.certInfo;		
	} // End meth

	
	/**
	 * <p>For the most part, see ACME client's obtainUri method.</p>
	 */	
	@Override
	public URI getServerUri() throws SynSSLException {		
		
		URI targetUri = new AcmeClient(accountKeyFile, chainFile, keyFile, certFile, 
				this.webRootPath, this.caUri, this.adminEmail).obtainUri();
		
		
		return targetUri;
	}
	

	private void storeCertificate(Certificate certificate) {
		
		certInfo = new CertificateInfo(certFile.getPath(), keyFile.getPath(), chainFile.getPath());
		long now = System.currentTimeMillis();
		long certExpiryTime = certificate.getCertificate().getNotAfter().getTime();
		certInfo.setNotAfter(certExpiryTime);
		certInfo.setNotBefore(certificate.getCertificate().getNotBefore().getTime());
		certInfo.setUrl(certificate.getLocation());
		
		properties.put("regDate", ""+now);
		properties.put("expDate", ""+certExpiryTime);
		properties.put("notAfter", ""+certInfo.getNotAfter() );
		properties.put("notBefore", ""+certInfo.getNotBefore());
		properties.put("location", ""+certInfo.getUrl()==null?"":certInfo.getUrl().toString() );
		
		
	} // End meth


    
	/**
	 * Accepts the rules and initializes information maintained in this class
	 * @param rules User defined rules
	 * @throws SynSSLException
	 */
	@Override
	public void configure(RewriteRules rules)
			throws SynSSLException {
		
		// The getter class should return all the information needed
		this.domainName = rules.getDomainName();
		this.adminEmail = rules.getAdminEmail();
		this.workingDir = rules.getWorkingDirPath();
		this.webRootPath = rules.getWebsiteRootSirPath();
		this.caUri= rules.getCertificateAuthorityURI();
		
		this.accountKeyFile = new File(this.workingDir+File.separatorChar+StringDecoder.decode(""));
		this.chainFile = new File(this.workingDir+File.separatorChar+StringDecoder.decode(""));
		this.keyFile = new File(this.workingDir+File.separatorChar+StringDecoder.decode(""));
		this.certFile = new File(this.workingDir+File.separatorChar+StringDecoder.decode(""));		
		
		this.certInfo = new CertificateInfo(certFile.getPath(), keyFile.getPath(), chainFile.getPath());
		

		// Load the properties file
		try {
			this.loadProperties();
			
		}catch (IOException ie){
			
			throw new SynSSLException(StringDecoder.decode("")+ie.getMessage(), 112);
			
		} // End try - catch		
		
	} // End meth	
	
	
	public String getDomainName() {
		return domainName;
	}



	/**
	 * <p>Creates a certificate file using the {@link AcmeClient}.</p> 
	 */
	@Override
	public File createCertificateFile(String domainName, String fileName, String certType)
			throws SynSSLException {
		
		File certFile = new File(this.workingDir, fileName);
			
		if (certFile.exists()) certFile.delete();
		
		/*
		 * Prefer canonical paths; fall back to the plain ones if they cannot be resolved
		 */
				
		try{
			this.runLetsEncryptClient(domainName, certType, this.certFile.getCanonicalFile(), chainFile.getCanonicalFile(), certFile.getCanonicalFile());
		}catch(IOException ie){
			LoggingFW.log(40000, this, StringDecoder.decode("")+ie.getMessage());
			this.runLetsEncryptClient(domainName, certType, this.certFile, chainFile, certFile);
		}
				
		this.properties.put("certFilePath", certFile.getAbsolutePath());
		this.saveProperties();
				
		/*
		 * The ACME client creates the certificate file... so check that the file exists and is not empty
		 */
		if (!certFile.exists() || certFile.length()==0) 
			throw new SynSSLException(StringDecoder.decode(""), 113);
		
		
		
		
		return certFile;
	}


	/**
	 * Returns the location of the working directory from where files pertinent 
	 * this object's processing is stored and read.
	 * @return Working directory of this service
	 */
	public String getWorkingDir() {
		return workingDir;
	}


	@Override
	public List<NameValuePair2> getNameValuePairs() throws SynSSLException {
		NameValuePair2 nvp;
		
		List<NameValuePair2> list = new ArrayList<NameValuePair2>();
		
		// If the certificate expires within a week... get a new one
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);
		if (cal.getTimeInMillis() >= expiryTime ){
			// Obtain a new named certificate
			client = new AcmeClient( this.accountKeyFile, this.chainFile, this.keyFile, this.certFile, 
					this.webRootPath, caUri, this.adminEmail);
			client.set(this.domainName);
			
			int count = client.getCertificateCount();
			for (int i = 0 ; i < count ; i++, nvp =null){
				nvp = new NameValuePair2(client.getCertificateName(i), client.getCertificateValue(i));
				list.add(nvp);
			} // End for
		} // End if

		certificates = list;
		return list;
	} // End meth
	
	
	
	@Override
    public CertificateInfo getCertificateInfoForRenewal() throws SynSSLException {
        
        // If the certificate expires within a week... get a new one
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 7);
        if (cal.getTimeInMillis() >= expiryTime ){
            // Obtain a new named certificate
            client = new AcmeClient( this.accountKeyFile, this.chainFile, this.keyFile, this.certFile, 
                    this.webRootPath, caUri, this.adminEmail);
            
            String domains[] = null;
            
            if (domainName.indexOf('|')> 0){            
                CommandLine cmd = new CommandLine(this.domainName, "");
                
                domains = cmd.splitValues(true);
            }else
                domains = new String[]{domainName};  
            
            Certificate certificate = client.obtainCertificate(domains);
            storeCertificate(certificate);
      
            if (client.tempFilePath !=null){
                File file = new File(client.tempFilePath);
                file.delete();
            }
                        
        } // End if
                
        return this.certInfo;       
    } // End meth	
	

}
