package com.velronia.sradef.util;

import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embedded.EndpointInfo;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class stores information about SSL certificates. 
 */

public class SslCertStore extends XmlConfigFile  {
	
	private static final String CERTIFICATES_TAG = "Certificates";
	private static final String SSL_CERTS_TAG = "SSLCerts";
	private static final String CERT_TYPE_TAG =  "CertType";
	private static final String PASSWORD_TAG =  "Password";
	private static final String CIPHERS_TAG =  "Ciphers";
	

	private static SslCertStore instance = null;
	private List<ResourceInfo> certs;
	
	private static final String EMPTY = "";
	public static final String CERT_DIR = "htdocs/sslCert";
	private static final String ISSUED_ON_TAG = "IssuedOn";
	private static final String HOST_NAME_TAG = "HostName";
	private static final String FILE_NAME_TAG = "FileName";

	private long lastLoadedTime = 0;
	
	/**
	 * Finds an item by host name.
	 * @param hostName
	 * @return the matching certificate or null
	 */
	private ResourceInfo findByHostName(String hostName){
		for (ResourceInfo certInfo : certs) {
			if (certInfo.title.equalsIgnoreCase(hostName)) {
				return certInfo;
			}
		}
		return null;
	}
	
	/**
	 * Constructor - private to make this class a singleton.
	 */
	private SslCertStore(){
		certs = new ArrayList<ResourceInfo>();
		loadConfig();
		renameCertFiles();
	}
	
	public static String toSafeFileName(String hostName) {
		return FileUtil.encodeFileName(hostName, 4);
	}

	/**
	 * Reads the certificates from the configuration file.<br>
	 * <pre>
	 * 
	 * &lt;Certificates&gt;
	 *   &lt;SSLCerts&gt;
	 *     one element per certificate with HostName, Ciphers, FileName, CertType, IssuedOn and Password
	 *   &lt;/SSLCerts&gt;
	 * &lt;/Certificates&gt;
	 * 
	 * </pre>
	 */
	private void loadConfig() {

		File sadefConfigFile = getConfigFile();
		
		if (!sadefConfigFile.exists()) {
			return;
		}
		
		//  Read the config file. Get the DOM document object
		if (!readConfigFile(sadefConfigFile)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") +  sadefConfigFile);
			return;
		}
		lastLoadedTime = sadefConfigFile.lastModified();

		//  Get the SSLCerts node
		Node mapNode = goDeepAndGetElementNode(SSL_CERTS_TAG, 2);
		
		if (mapNode == null) {
			// There are no certificates
			return;
		}
		
		NodeList certList = mapNode.getChildNodes();

		for (int i = 0; i < certList.getLength(); i++) {

			Node childNode = certList.item(i);

			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				ResourceInfo certInfo = new ResourceInfo();
				certInfo.title = getEmbeddedNodeValue(childNode, HOST_NAME_TAG);
				certInfo.key = getEmbeddedNodeValue(childNode, CERT_TYPE_TAG);
				certInfo.location = getEmbeddedNodeValue(childNode, FILE_NAME_TAG);
				certInfo.category = getEmbeddedNodeValue(childNode, CIPHERS_TAG);
				certInfo.summary = getEmbeddedPassword(childNode, PASSWORD_TAG);
				certInfo.createdAt = getEmbeddedNodeValueLong(childNode, ISSUED_ON_TAG, 0);
				certs.add(certInfo);
			}
		}
	}
	
	/**
	 * Adds a certificate to the store or updates one if one with the same host name is found. 
	 * @param hostName
	 * @param ciphers
	 * @param fileName
	 * @param certType
	 */
	public void addOrUpdate(String hostName, String ciphers, String fileName, String certType) {
		ResourceInfo certInfo = findByHostName(hostName); 
		if (certInfo == null) {
			certInfo = new ResourceInfo(hostName, ciphers, fileName, certType, System.currentTimeMillis());
			this.certs.add(certInfo);
		}
		else {
			certInfo.createdAt = System.currentTimeMillis();
			// Don't bother updating rest of the properties 
		}
	}

	/**
	 * Persists the information to disk in same format as it was read. 
	 */
	public void saveConfig() {
		
		document = createNewDocument();
		Node mapNode = document.createElement(CERTIFICATES_TAG);
		document.appendChild(mapNode);
		
		Node stepNode = document.createElement(SSL_CERTS_TAG);		
		for (ResourceInfo certInfo : this.certs) {

			// One element per certificate
			Element badUrlElement = document.createElement(EMPTY);
			
			// <HostName>
			addElementWithValue(badUrlElement, HOST_NAME_TAG, certInfo.title);
			
			// <Ciphers>
			addElementWithValue(badUrlElement, CIPHERS_TAG, certInfo.category);
		
			// <FileName>
			addElementWithValue(badUrlElement, FILE_NAME_TAG, certInfo.location);

			// <CertType>
			addElementWithValue(badUrlElement, CERT_TYPE_TAG, certInfo.key);

			// <IssuedOn>
			addElementWithValue(badUrlElement, ISSUED_ON_TAG, certInfo.createdAt + "");

			// <Password>
			addPasswordElement(badUrlElement, PASSWORD_TAG, certInfo.summary);

			stepNode.appendChild(badUrlElement);
		}
		
		mapNode.appendChild(stepNode);
		savePretty(getConfigFile());
	}

	/**
	 * @return the certs
	 */
	public List<ResourceInfo> getCerts() {
		return certs;
	}
	
	/**
	 * Renames the matching files in the certificate folder to their safe file names.
	 */
	private void renameCertFiles() {
		
		FileFilterRules ffr = new FileFilterRules();
		ffr.addInclude(StringDecoder.decode(""));
		File[] listFiles = new File(CERT_DIR).listFiles(ffr);
		
		if (listFiles != null) {
			for (File file : listFiles) {
				
				File newFile = new File(CERT_DIR, toSafeFileName(file.getName()));
				newFile.delete();
				file.renameTo(newFile);
			}
		}
	}

	
	/**
	 * This method determines if the configuration file was modified since this store read it and reloads it. 
	 */
	public void reloadIfModified(){
		File sadefConfigFile = getConfigFile();
		if (this.lastLoadedTime < sadefConfigFile.lastModified()) {
			reload();
		}
	}

	/**
	 * Copies the certificate information from this SslCertStore into the given list.
	 * @param copyToInfo
	 * @return the number of certificates in this store
	 */
	public int copyCerts(List<EndpointInfo> copyToInfo) {
		copyToInfo.addAll(certs);
		return this.certs.size();
	}

	public static File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	/**
	 * Reload the configuration file by deleting the existing one in memory and reading the file from scratch.
	 */
	public void reload() {
		certs = new ArrayList<ResourceInfo>();
		loadConfig();
	}
	
	public static SslCertStore getInstance() {
		 if (instance == null){
		 	instance = new SslCertStore();
		 }
		 return instance;
	}
	
}
