package com.velronia.xeams.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.LocalDomain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Holds the configuration of multiple AD servers
 *
 */
public class MultipleAdManager extends XmlDocumentHelper {
	/**
	 * List of AD objects
	 */
	private List<AdParams> adParamList = new ArrayList<AdParams>();
	

	private static final String emptyValue = "";
	private static final String adParamsTag = "adParams";
	private static final String adParamTag = "adParam";
	private static final String lastPkTag = "lastPk";
	private static final String blankValue = "";
	private static final String friendlyNameTag = "friendlyName";
	private static final String ldapBaseDNTag = "ldapBaseDN";
	private static final String ldapRootNameTag = "ldapRootName";
	private static final String ldapServerTag = "ldapServer";
	private static final String ldapTypeTag = "ldapType";
	private static final String ldapUserTag = "ldapUser";
	private static final String objectFilterTag = "objectFilter";
	private static final String rootTag = "ADConfiguration";
	private static final String userNameRdnAttrTag = "userNameRdnAttr";
	private static final String userNameAttrTag = "userNameAttr";
	private boolean initialized;
	private int lastPrimaryKey = 0;
	private static MultipleAdManager instance = null;
	
	
	public boolean remove( int pk ){
		for( int i = 0; i < adParamList.size(); i++ ){
			if( adParamList.get(i).pk == pk ){
				adParamList.remove(i);
				return true;
			}
		}
		return false;
	}
	
	
	public AdParams getDefaultParam(){
		if( adParamList.size() == 0 ){
			return null;
		}
		return adParamList.get(0);
	}
	
	public boolean remove( AdParams param ) {
		return adParamList.remove(param);
	}

	/**
	 * Determines if the AD list was loaded. If there were errors trying to load the configuration file, or it didn't
	 * exist and no LDAP server is configured, this method will return false.
	 * @return True if the AD list was loaded; false otherwise
	 */
	public boolean isInitialized(){
		return this.initialized;
	}
	
	/**
	 * Adds a new AD params to the list and assigns it the next primary key
	 * @param param New AD param to enter
	 * @throws InvalidInputException If either the parameter object passed is null or the 'friendlyName' field within the object is null or blank 
	 */
	public void addParam( AdParams param ) throws InvalidInputException {
		if( param == null ){
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		if( param.friendlyName == null || param.friendlyName.trim().isEmpty() ){
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		// Assign the next primary key
		param.pk = ++lastPrimaryKey;
		adParamList.add(param);
	}

	/**
	 * Locates an AD object by its primary key
	 * @param pk Primary key of the object to find
	 * @return Returns the found object. If no object is found, this method returns null
	 */
	public AdParams getParamByPk(int pk) {
		for( AdParams ap : adParamList ){
			if( ap.pk == pk ){
				return ap;
			}
		}
		return null;
	}
	
	
	public int getDefaultPk(){
		if( adParamList.size() == 0 ){
			return -1;
		}
		
		return adParamList.get(0).pk;
	}
	

	/**
	 * Reurn the complete list object
	 * @return Reurn the complete list object
	 */
	public List<AdParams> getAdList() {
		return adParamList;
	}
	
	
	/**
	 * Count how many ADs are registered
	 * @return Count how many ADs are registered
	 */
	public int getCount(){
		return adParamList.size();
	}
	
	
	public AdParams getFirstAD(){
		if( adParamList == null || adParamList.size() == 0 ){
			return null;
		}
		return adParamList.get(0);
	}
	
	
	private File getConfigFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}

	
	/**
	 * Refreshes the domain usage count in background for each AD object 
	 */
	public void updateDomainUsageCount(){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				TGlob.sleep( 500 );
				for( AdParams ap : adParamList ){
					ap.updateDomainCount();
				}
			}
		};

		Thread t = new Thread( r );
		t.start();
	}
	
	
	/**
	 * Returns a configuration object given a friendly name. 
	 * @param freindlyName  Friendly name of the AD domain to retrieve
	 * @return Returns an object with the given friendly name; null if there is no object with the given name found
	 */
	public AdParams getParamsByFriendlyName(String freindlyName) {
		for( AdParams params : adParamList ){
			if( params.friendlyName.equalsIgnoreCase(freindlyName) ){
				return params;
			}
		}
		return null;
	}
	

	/**
	 * Determines from the system property use.multiple.ad whether multiple AD support is enabled.
	 * @return Returns true if multiple AD support is enabled; false otherwise
	 */
	public boolean isEnabled(){
		return 
			System.getProperty("use.multiple.ad", StringDecoder.decode("")).equals(StringDecoder.decode(""));
	}
	

	/**
	 * Refreshes the user usage count in background for each AD object 
	 */
	public void updateUsersUsageCount() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				for( AdParams ap : adParamList ){
					ap.updateUserCount();
				}
			}
		};

		Thread t = new Thread( r );
		t.start();
	}
	
	
	/**
	 * Loads the list of multiple objects, if any. If there is no configuration file then
	 * this method will not load anything. If there is such a file and there was an error trying to load it, then this method will record the 
	 * reason in the error log
	 */
	private void loadAdList(){
		File file = getConfigFile();

		// If the file does not exists then we assume this is not a multiple AD configuration
		if( file.exists() == false ){
			// If this installation has an AD object configured, then create the default object 
			if( AppConfig.getInstance().getLdapServerHost() != null && AppConfig.getInstance().getLdapServerHost().isEmpty() == false ){
				createDefaultParam();
				initialized = true;
			}
			return;
		}
		
		// File exists. Read it. If unable to do so, then record the reason and get out of here. If not record the content pulled out
		// from the XML file
		if( readConfigFile(file) == false ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath());
			return;
		}
		
		lastPrimaryKey = getEmbeddedNodeValueInt(lastPkTag, 0 );

		AdParams p;
		Node root = goDeepAndGetElementNode(adParamsTag, 3);
		if( root != null ){
			NodeList nl = root.getChildNodes(); // This list will contain adParam objects
			for( int i = 0; i < nl.getLength(); i++ ){
				Node xp = nl.item(i); // adParam object
				if( xp.getNodeType() != Node.ELEMENT_NODE ){
					continue;
				}
				p = new AdParams();
				p.friendlyName = getEmbeddedNodeValue(xp, friendlyNameTag);
				p.ldapBaseDN = getEmbeddedNodeValue(xp, ldapBaseDNTag);
				p.ldapPwd = getEmbeddedPassword(xp, blankValue);
				p.ldapRootName = getEmbeddedNodeValue(xp, ldapRootNameTag);
				p.ldapServer = getEmbeddedNodeValue(xp, ldapServerTag);
				p.ldapUser = getEmbeddedNodeValue(xp, ldapUserTag);
				p.pk = getEmbeddedNodeValueInt(xp, blankValue, 0);
				p.setLdapType( getEmbeddedNodeValue(xp, ldapTypeTag) );
				p.userNameAttr = getEmbeddedNodeValue(xp, userNameAttrTag);
				p.userNameRdn = getEmbeddedNodeValue(xp, userNameRdnAttrTag);
				p.objectFilter = getEmbeddedNodeValue(xp, objectFilterTag);
				adParamList.add(p);
			}
		}
		initialized = true;
	}
	
	
	/**
	 * Creates the default AD param object from the main LDAP settings. Used when there is no configuration file but an LDAP server is configured
	 */
	private void createDefaultParam(){
		AdParams p = new AdParams();
		p.friendlyName = "Default";
		p.ldapBaseDN = AppConfig.getInstance().getLdapBaseDN();
		p.ldapPwd = AppConfig.getInstance().getLdapPwd();
		p.ldapRootName = AppConfig.getInstance().getLdapRootName();
		p.ldapServer = AppConfig.getInstance().getLdapServerHost();
		p.ldapUser = AppConfig.getInstance().getLdapUser();
		p.pk = 0;
		p.setLdapType( LdapFactory.LdapType.ltExchange );
		adParamList.add(p);
		saveAdList();
	}
	

	/**
	 * Persists the changes made to the list of configuration objects
	 */
	public void saveAdList(){
		document = this.createNewDocument();
		Element root = document.createElement(rootTag);
		document.appendChild(root);
		Element last = document.createElement(lastPkTag);
		last.appendChild(document.createTextNode(lastPrimaryKey + ""));
		root.appendChild(last);

		Element params = document.createElement(adParamsTag);  // parent node
		for( AdParams p : adParamList ){
			Element adParam = document.createElement(adParamTag); // current node
			Element tempElement;
			
			tempElement = document.createElement(friendlyNameTag);
			tempElement.appendChild(document.createTextNode(p.friendlyName ==null ? blankValue : p.friendlyName ));
			adParam.appendChild(tempElement);
			
			tempElement = document.createElement(ldapBaseDNTag);
			tempElement.appendChild(document.createTextNode(p.ldapBaseDN==null? blankValue: p.ldapBaseDN));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(ldapRootNameTag);
			tempElement.appendChild(document.createTextNode(p.ldapRootName ==null? blankValue: p.ldapRootName));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(ldapServerTag);
			tempElement.appendChild(document.createTextNode(p.ldapServer ==null ? blankValue: p.ldapServer));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(ldapUserTag);
			tempElement.appendChild(document.createTextNode(p.ldapUser==null ? blankValue: p.ldapUser));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(emptyValue);
			tempElement.appendChild(document.createTextNode(p.pk + ""));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(ldapTypeTag);
			tempElement.appendChild(document.createTextNode(p.getLdapType() + ""));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(userNameAttrTag);
			tempElement.appendChild(document.createTextNode(p.userNameAttr ==null ? blankValue: p.userNameAttr ));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(userNameRdnAttrTag);
			tempElement.appendChild(document.createTextNode(p.userNameRdn ==null ? blankValue: p.userNameRdn ));
			adParam.appendChild(tempElement);

			tempElement = document.createElement(objectFilterTag);
			tempElement.appendChild(document.createTextNode(p.objectFilter ==null ? blankValue: p.objectFilter ));
			adParam.appendChild(tempElement);

			// Encode the text
			addPasswordElement(adParam, emptyValue, p.ldapPwd==null ? blankValue: p.ldapPwd );

			params.appendChild(adParam);
		}
		root.appendChild(params);

		savePretty( getConfigFile() );
	}
	
	
	public static MultipleAdManager getInstance(){
		if( instance == null ){
			instance = new MultipleAdManager();
		}
		return instance;
	}


	/**
	 * Constructor. The constructor loads the current content of the configuration file.
	 */
	private MultipleAdManager(){
		loadAdList();
	}
	
	
	
	/**
	 * Obtains the configuration parameter associated with the local domain of the given email address. The object to return contains AD host, user, 
	 * password and access related data. 
	 * @param emailAddress Email address whose local domain supplies the AD primary key used to retrieve the AD configuration.
	 * @return Returns the AD configuration associated with the address's domain. If no local domain matches the address, or there is no object
	 * matching the domain's AD primary key, this method returns null.
	 */
	public AdParams getParamsByEmailAddress(String emailAddress) {
		LocalDomain ld;
		if( (ld = com.velronia.xeams.stagingserver.StagingServerConfig.getInstance().findLocalDomainByAddress(emailAddress)) == null ){
			return null;
		}
		return getParamByPk( ld.getMadPk() );
	}

}
