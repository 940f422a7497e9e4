package com.velronia.sradef.util;

import com.velronia.commons.util.FileSelector;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.server.ServerInfo2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SslCertStore extends XmlConfig2 {

	public static final String SSL_FOLDER = "htdocs/sslCert";

	private static final String EMPTY = "";
	private static final String TAG_SSL_CERTS = "SSLCerts";
	private static final String TAG_HOST_NAME = "HostName";
	private static final String TAG_FILE_NAME = "FileName";
	private static final String TAG_CERT_TYPE = "CertType";
	private static final String TAG_PASSWORD = "Password";
	private static final String TAG_ISSUED_ON = "IssuedOn";
	private static final String TAG_CIPHERS = "Ciphers";
	private static final String TAG_CERTIFICATES = "Certificates";
	
	private long lastModifiedTime = 0; // the time the current file was modified
	
	private static SslCertStore INSTANCE = null;
	
	private List<LinkRecord> certificates = new ArrayList<LinkRecord>();
	
	public static SslCertStore getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new SslCertStore();
		}
		return INSTANCE;
	}
	
	
	public static File getCertFile() {
		File certFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(EMPTY));
		return certFile;
	}
	
	
	private SslCertStore() {
		loadCertificates();
		renameCertFiles();
	}
	
	
	public void saveCertificates() {
		document = createNewDocument();
		
  		Node certNode = document.createElement(TAG_CERTIFICATES);   		
		document.appendChild(certNode);
		
		Node n1 = document.createElement(TAG_SSL_CERTS);
		
		for ( Iterator<LinkRecord> iterator = certificates.iterator() ; iterator.hasNext() ; ) {
			LinkRecord cert = iterator.next();
			
			Element el = document.createElement(EMPTY);
			
			addElementWithValue(el, TAG_HOST_NAME, cert.title);
			addElementWithValue(el, TAG_CIPHERS, cert.note);
			addElementWithValue(el, TAG_FILE_NAME, cert.link);
			addElementWithValue(el, TAG_CERT_TYPE, cert.owner);
			addElementWithValue(el, TAG_ISSUED_ON, cert.timestamp + EMPTY);
			addPasswordElement(el,  TAG_PASSWORD, cert.summary );
			
			n1.appendChild(el);
		}
		
		certNode.appendChild(n1);
    	savePretty(getCertFile());
	}
	
	
	public void addCertificate(String hostName, String ciphers, String fileName, String certType) {	
		LinkRecord cert;
		
		if ( (cert = findCertificate(hostName))== null ) {
			cert = new LinkRecord(hostName, ciphers, fileName, certType, System.currentTimeMillis());
			certificates.add(cert);
		}
		else {
			cert.timestamp = System.currentTimeMillis();
		}
	}

	private LinkRecord findCertificate(String hostName) {
		LinkRecord f;
		
		for ( Iterator<LinkRecord> iterator= certificates.iterator() ; iterator.hasNext(); ) {
			if ( (f=iterator.next()).title.equalsIgnoreCase(hostName)) {
				return f;
			}
		}
		return null;
	}
	

	// clear the current list and reload it off disk 
	public void reloadCertificates() {
		certificates = new ArrayList<LinkRecord>();
		loadCertificates();
	}


	public int copyCertificatesTo(List<ServerInfo2> destination ) {
		destination.addAll(certificates);
		return certificates.size();
	}
	
	public static String toSafeFileName(String in) {
		return FileUtil.sanitizeFileName(in, 4);
	}
	

	/*
	 * Rename the matching files in the SSL folder to safe file names
	 */
	private void renameCertFiles() {
		
		FileSelector fs = new FileSelector();
		fs.addInclude(StringDecoder.decode(EMPTY));
		
		File dir = new File(SSL_FOLDER);
		File files[] = dir.listFiles(fs);
		
		if ( files != null ) {
			for ( File file: files ) {
				String oldFileName = file.getName();
				File destFile = new File(SSL_FOLDER, toSafeFileName(oldFileName));
				destFile.delete();
				file.renameTo(destFile);
			}
		}
	}
		
	
	/*
	 * getter
	 */
	public List<LinkRecord> getCertificates() {
		return certificates;
	}
	
	/*
	 * This method is called to find out whether the certificates file on disk has changed or not. 
	 * If it has, it is reloaded
	 */
	public void reloadIfModified() {
		File certFile = getCertFile();
		if ( lastModifiedTime < certFile.lastModified()) {
			reloadCertificates();
		}
	}
	
	
	/*
	 * Load certificates from disk. Reserved for internal use
	 */
	private void loadCertificates() {
		File certFile = getCertFile();
		if ( !certFile.exists()) {
			// no certificate file yet, nothing to load
		}
		else {
			if (! readConfigFile(certFile) ) {  // read in the entire file using the Superclass (XmlConfig2)
				LoggingFW.log( 40000, this, StringDecoder.decode(EMPTY) + certFile);
				return;
			}
			
			lastModifiedTime = certFile.lastModified();  // memorize the last modified date
			
			// Get the SSLCerts node
			Node n1 = goDeepAndGetElementNode(TAG_SSL_CERTS, 2);   
			if ( n1 == null ) { 
				return;
			}

			LinkRecord certRecord;

			NodeList nl = n1.getChildNodes();
			for ( int i = 0 ; i < nl.getLength() ; i++ ) {
				n1 = nl.item(i);   // one certificate entry
				if ( n1.getNodeType() != Node.ELEMENT_NODE ) {
					continue;
				}

				certRecord = new LinkRecord();
				certRecord.title = getEmbeddedNodeValue(n1, TAG_HOST_NAME );
				certRecord.owner = getEmbeddedNodeValue(n1, TAG_CERT_TYPE );
				certRecord.link = getEmbeddedNodeValue(n1, TAG_FILE_NAME );
				certRecord.note = getEmbeddedNodeValue(n1, TAG_CIPHERS );
				certRecord.summary = getEmbeddedPassword(n1, TAG_PASSWORD );
				certRecord.timestamp= getEmbeddedNodeValueLong(n1, TAG_ISSUED_ON, 0 );

				certificates.add(certRecord);
			}
		}		
	}
	
}
