package com.velronia.smtpgateway.smtp;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RelayConfig extends com.velronia.commons.util.xml.XmlConfig {

	private boolean openRelay;
	private boolean requireAuthentication;
	private List allowedIps = new ArrayList(20);
	private List allowedDomains = new ArrayList(10);

	private static RelayConfig instance = null; 

	/**
	 * Constructor - declared private to enforce singleton property
	 */
	private RelayConfig() {

		loadConfig();

	}
	
	/**
	 * Add a new Ip to the list of allowed IPs. Invalid IPs and duplicates are ignored.
	 * @param ip ip to be added.
	 */
	public final void addAllowedIp(String ip) {
		if ((ip==null) || (!TGlob.isValidIP(ip)))
			return;

		if ( allowedIps.contains(ip))
			return ;

		allowedIps.add(ip);
		return ;
	}

	/**
	 * Add a new Domain to the list of allowed Domains
	 * @param domain to be added.
	 */
	public final void addAllowedDomain(String domain) {
		if (domain == null) 
			return;

		if ( allowedDomains.contains(domain)) 
			return;

		allowedDomains.add(domain);
	}

	/**
	 * returns the full path of the configuration file that contains all of the configuration settings.
	 * @return full path of the config file
	 */
	private static String getConfigFilePath() {
		return (StaticConfig.getInstance().getConfigFolder() + "relayConfig.xml");
	}

	/**
	 * returns the list of allowed IPs.
	 * @return the list of allowed IPs in a list (List) object 
	 */
	public final List getAllowedIps() {
		return allowedIps;
	}

	/**
	 * returns the list of allowed Domains
	 * @return the list of allowed Domains in a list (List) object
	 */
	public final List getAllowedDomains() {
		return allowedDomains;
	}

	public static RelayConfig getInstance()  {
		if (instance == null) {
			instance = new RelayConfig();
		}
		return instance;
	}

	/**
	 * returns true, if a particular domain is in the allowed domain list; false, otherwise.
	 * @param domain The domain to be looked for
	 * @return true, if the specified domain is allowed; false, otherwise.
	 */
	public final boolean isAllowedDomain(String domain) {
		return allowedDomains.contains(domain.trim());
	}

	/**
	 * returns true, if a particular IP is in the allowed IP list; false, otherwise.
	 * @param ip The IP to be looked for
	 * @return true, if the specified IP is allowed; false, otherwise.
	 */
	public final boolean isAllowedIp(String ip) {
		return allowedIps.contains(ip.trim());
	}

	/**
	 * returns true, if SMTP authentication is required for anyone to use the SMTP gateway.
	 * @return true, if SMTP authentication is required; false, otherwise.
	 */
	public final boolean isRequireAuthentication() { return this.requireAuthentication; }

	/**
	 *  returns true, if the SMTP gateway acts like an open relay; false, otherwise.
	 *  @return true, if the SMTP gateway acts like an open relay; false, otherwise.
	 */
	public final boolean isOpenRelay() { return this.openRelay; }

	/**
	 * Load configuration from the config file. This function is called from the constructor.
	 * @return true, if the configuration was successful loaded; false, otherwise.
	 */
	private boolean loadConfig() {
		// --- Check if config file exists
		if (new File (getConfigFilePath()).exists() == false ) {
			return false;
		}

		this.allowedIps = new ArrayList(20);
		this.allowedDomains = new ArrayList(10);

		// --- Read rules from XML file
		if (readConfigFile (getConfigFilePath()) == false)
			return false;

		try {

			this.openRelay 				= getEmbeddedNodeValue ("openRelay").equals ("true");
			this.requireAuthentication 	= getEmbeddedNodeValue ("requireAuthentication").equals ("false") == false;
			Node allowedIPsNode;
			if ((allowedIPsNode = goDeepAndGetElementNode ("allowedIPs", 5)) != null) {
				Node allowedIP;
				NodeList allowedIPs = allowedIPsNode.getChildNodes();
				String embeddedValue;
				for (int intLcv=0; intLcv < allowedIPs.getLength(); intLcv++) {
					// --- Each element node holds one IP; add it to the list if it is valid
					allowedIP = allowedIPs.item(intLcv);
					if (allowedIP.getNodeType() != Node.ELEMENT_NODE)
						continue;
					embeddedValue = getEmbeddedNodeValue (allowedIP);
					if (TGlob.isValidIP(embeddedValue)==true) {
						allowedIps.add (embeddedValue);

					}
				}
			}

			Node allowedDomainsNode;
			if ((allowedDomainsNode = goDeepAndGetElementNode ("allowedDomains", 5)) != null) {
				Node allowedDomain;
				NodeList allowedDomains = allowedDomainsNode.getChildNodes();
				String embeddedValue;
				for (int intLcv=0; intLcv < allowedDomains.getLength(); intLcv++) {
					// --- Each element node holds one domain; add it to the list if it is not blank
					allowedDomain = allowedDomains.item(intLcv);
					if (allowedDomain.getNodeType() != Node.ELEMENT_NODE)
						continue;
					embeddedValue = getEmbeddedNodeValue (allowedDomain);
					if (embeddedValue.trim().length() > 0) {
						this.allowedDomains.add (embeddedValue);
					}
				}
			}

		} catch (Exception ex) {
			LoggingFW.log (40000, this, ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * removes a particular domain (String) from the list of allowed domains.
	 * @param domain to be removed.
	 */
	public final void removeAllowedDomain(String domain) {

		// --- Remove this domain. Actually, it could be any string, not necessarily a domain.
		allowedDomains.remove(domain);

	}

	/**
	 * removes a particular IP (String) from the list of allowed IPs
	 * @param ip The IP to be removed
	 */
	public final void removeAllowedIp(String ip) {

		// --- Remove this IP. Actually, it could be any string, not necessarily an IP.
		allowedIps.remove(ip);
	}

	/**
	 * Save the config file
	 * @return always true
	 */
	public final boolean saveConfig() {

		// --- Create a new XML document
		// --------------------------------
		document = createNewDocument();

		// --- Create the root element (one and only)
		// ----------------------------------------
		Node rootElementNode = document.createElement ("RelayConfig");
		document.appendChild (rootElementNode);

		Element elementData = document.createElement ("openRelay");
		elementData.appendChild (document.createTextNode(""+this.openRelay));
		rootElementNode.appendChild (extraPadding(1));
		rootElementNode.appendChild (elementData);

		elementData = document.createElement ("requireAuthentication");
		elementData.appendChild (document.createTextNode(""+this.requireAuthentication));
		rootElementNode.appendChild (extraPadding(1));
		rootElementNode.appendChild (elementData);

		Node resultNotificationsNode = document.createElement ("allowedIPs");

		// --- One allowedIP element per allowed IP
		for (int i=0; i<allowedIps.size(); i++) {

			elementData = document.createElement ("allowedIP");
			elementData.appendChild (document.createTextNode((String) allowedIps.get(i)));
			resultNotificationsNode.appendChild (extraPadding(2));		// --- Add unique formatting
			resultNotificationsNode.appendChild (elementData);
			resultNotificationsNode.appendChild (extraPadding(1));		// --- Add unique formatting
		}

		rootElementNode.appendChild (extraPadding(1));
		rootElementNode.appendChild (resultNotificationsNode);			// --- Add this node under rootElement


		Node allowedDomainsNode = document.createElement ("allowedDomains");

		// --- One allowedDomain element per allowed domain
		for (int i=0; i<allowedDomains.size(); i++) {

			elementData = document.createElement ("allowedDomain");
			elementData.appendChild (document.createTextNode((String) allowedDomains.get(i)));
			allowedDomainsNode.appendChild (extraPadding(2));	// --- Add unique formatting
			allowedDomainsNode.appendChild (elementData);
			allowedDomainsNode.appendChild (extraPadding(1));	// --- Add unique formatting
		}

		rootElementNode.appendChild (extraPadding(1));
		rootElementNode.appendChild (allowedDomainsNode);		// --- Add this node under rootElement

		// --- Finally add padding at the end (i.e. before the rootElement closes)
		rootElementNode.appendChild (extraPadding(0));


		// --- Save the document
		saveDocument (getConfigFilePath());
		return true;
	}

	/**
	 * sets the requireAuthentication flag that indicates if clients should be authenticated
	 * before they are able to use the SMTP gateway.
	 */
	public final void setRequireAuthentication(boolean requireAuthentication) { 
		this.requireAuthentication = requireAuthentication; 
	}
	
	/**
	 * sets the open-relay flag of the SMTP gateway (It works like an open relay if set to true).
	 * @param openRelay
	 */
	public final void setOpenRelay(boolean openRelay) { this.openRelay = openRelay; }

}
