/*
 * Keeps a process-wide list of SSL certificate records in memory, reading it from an XML file in
 * the config folder and writing it back through saveCertificates. getInstance builds the single
 * instance on first use: it reads the file and then renames the matching files in the certificate
 * directory. The records reuse SessionRecord fields: url holds the host name, referer the
 * certificate type, userId the file name, userName the ciphers and userAgent the password. Changes
 * stay in memory until saveCertificates rewrites the whole file, and reload discards the list and
 * reads the file again.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.context.SystemProperty;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class CertificateStore extends XmlConfigFile {

	private static final String CIPHERS_TAG = "Ciphers";
	private static final String EMPTY_VALUE = "";
	private List<SessionRecord> certificates;
	private static final String FILE_NAME_TAG = "FileName";
	private static final String ISSUED_ON_TAG = "IssuedOn";
	private static final String HOST_NAME_TAG = "HostName";
	private static final String CERTIFICATES_TAG = "Certificates";
	public static final String CERT_DIRECTORY = "htdocs/sslCert";
	private static final String SSL_CERTS_TAG = "SSLCerts";
	private long lastLoadedTime = 0;																								// The time, in millis, when the config file was loaded. See also reloadIfModified

	private static CertificateStore instance = null;
	private static final String CERT_TYPE_TAG = "CertType";
	private static final String PASSWORD_TAG = "Password";
	
	private CertificateStore(){
		certificates = new ArrayList<SessionRecord>(); 
		loadConfig();
		migrateCertFiles();
	}

	public static File getConfigFile(){
		return new File(StaticConfig.getInstance().getConfigFolder(),  StringDecoder.xorDecode(""));
	}

	private void loadConfig() {

		File configFile = getConfigFile();
		if (!configFile.exists()){
			// This is the first run. There is no config file yet. This is fine.
			return;
		}

		// On a read failure the error is logged and the list stays empty; lastLoadedTime is not
		// advanced, so a later reloadIfModified tries again.
		if (!readConfigFile(configFile)){
			LoggingFW.log(40000, this, 
					StringDecoder.xorDecode("") 
					+ configFile);
			return;
		}
		lastLoadedTime = configFile.lastModified();

		Node sslCertsNode = goDeepAndGetElementNode(SSL_CERTS_TAG, 2);
		if (sslCertsNode != null){
			NodeList certs = sslCertsNode.getChildNodes();
			for(int i = 0; i < certs.getLength(); i++){
				Node node = certs.item(i);
				// Only element children count, so text nodes between records are skipped; a
				// missing IssuedOn value becomes 0.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					SessionRecord sessionRec = new SessionRecord();
					sessionRec.url			= getEmbeddedNodeValue(node, HOST_NAME_TAG);
					sessionRec.referer 		= getEmbeddedNodeValue(node, CERT_TYPE_TAG);
					sessionRec.userId		= getEmbeddedNodeValue(node, FILE_NAME_TAG);
					sessionRec.userName		= getEmbeddedNodeValue(node, CIPHERS_TAG);
					sessionRec.userAgent 	= getEmbeddedPassword(node, PASSWORD_TAG);
					sessionRec.timestamp	= getEmbeddedNodeValueLong(node, ISSUED_ON_TAG, 0);
					certificates.add(sessionRec);
				}
			}
			return;
		}
	}
	
	/**
	 * A host that is already present, compared ignoring case, only gets a fresh timestamp, and
	 * keyAlias, fileName and password are ignored; nothing reaches disk until saveCertificates.
	 */
	public void addCertificate(String hostName, String keyAlias, String fileName, String password){
		SessionRecord sr = findByHost(hostName);
		if (sr == null){
			sr = new SessionRecord(hostName, keyAlias, fileName, password, System.currentTimeMillis());
			certificates.add(sr);
		}else{
			sr.timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Builds a new document from the current list and overwrites the file, so records no longer in
	 * the list disappear from disk. The result is a Certificates root holding one SSLCerts element
	 * with one child per record.
	 */
	public void saveCertificates(){
		document = createNewDocument();
		Node rootNode = document.createElement(CERTIFICATES_TAG);
		document.appendChild(rootNode);
		
		Node parent = document.createElement(SSL_CERTS_TAG);
		SessionRecord sr;
		for (Iterator<SessionRecord> iterator = certificates.iterator(); iterator.hasNext();) {
			sr = (SessionRecord) iterator.next();
			Element systemNode = (Element) document.createElement(EMPTY_VALUE);
			addElementWithValue(systemNode, HOST_NAME_TAG, 	sr.url);
			addElementWithValue(systemNode,	CIPHERS_TAG, 	sr.userName);
			addElementWithValue(systemNode,	FILE_NAME_TAG, 	sr.userId);
			addElementWithValue(systemNode,	CERT_TYPE_TAG, 	sr.referer);
			// Concatenating the empty string writes the timestamp as decimal millis, which
			// loadConfig reads back as a long.
			addElementWithValue(systemNode,	ISSUED_ON_TAG, 	sr.timestamp + EMPTY_VALUE);
			addPasswordElement(systemNode, 	PASSWORD_TAG, 	sr.userAgent);
			parent.appendChild(systemNode);
		}
		rootNode.appendChild(parent);
		savePretty(getConfigFile());
	}
	
	/**
	 * Returns the number of records added, not the new size of the target list.
	 */
	public int copyCertificatesTo(List<SystemProperty> list){
		list.addAll(certificates);
		return certificates.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers affect what saveCertificates
	 * writes.
	 */
	public List<SessionRecord> getCertificates(){
		return certificates;
	}

	private SessionRecord findByHost(String url){
		SessionRecord sr = null;
		for (Iterator<SessionRecord> iterator = certificates.iterator(); iterator.hasNext();) {
			sr = (SessionRecord) iterator.next();
			if (sr.url.equalsIgnoreCase(url)){
				return sr;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the list instead of clearing it, so lists already returned by getCertificates keep
	 * the old records.
	 */
	public void reload(){
		certificates = new ArrayList<SessionRecord>(); 
		loadConfig();
	}
	
	/**
	 * Reloads the config if it has been modified since the last load.
	 * Warning! If the last modified time on the System's clock is off, this method will be of no use
	 */
	public void reloadIfModified(){
		File configFile = getConfigFile();
		// If the file is missing, lastModified returns 0, so no reload happens.
		if (lastLoadedTime < configFile.lastModified()){
			reload();
		}
	}
	
	public static CertificateStore getInstance() {
		if (instance == null){
			instance = new CertificateStore();
		}
		return instance;
	}
	
	/**
	 * Converts the host:port format to a name that is safe to use as a file name
	 * @param hostAndPort
	 * @return
	 */
	public static String toSafeFileName(String hostAndPort){
		return CommonUtil.sanitizeFileName(hostAndPort, true);
	}

	/**
	 * Scans the certificates folder and migrates old style file names to a newer scheme. 
	 */
	private void migrateCertFiles(){
		PatternFileFilter fileFilter = new PatternFileFilter();
		fileFilter.addInclude(StringDecoder.xorDecode(""));
		// CERT_DIRECTORY is a relative path, so it resolves against the working directory;
		// listFiles returns null when the directory is absent.
		File[] files = new File(CERT_DIRECTORY).listFiles(fileFilter);
		if (files != null){
			for (File file : files) {
				File newFile = new File(CERT_DIRECTORY, toSafeFileName(file.getName()));
				// The target is deleted first because File.renameTo can fail when the destination
				// already exists.
				newFile.delete();
				
				file.renameTo(newFile);
			}
		}
	}
}
