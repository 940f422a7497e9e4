package com.velronia.smtpgateway.queue;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is where relay configuration is stored. The configuration is loaded when the instance is created.
 *
 */
public final class RelayConfig extends XmlConfig {
	private static RelayConfig instance = null;
	
	private List allowedIps;				// A list of IP addresses that are allowed to send emails
	private List allowedDomains;			// A list of domains (e.g. yahoo.com, gmail.com, etc.) that are allowed to send emails
	private boolean requireAuthentication;	// If yes, require authentication to relay with our server
	private boolean openRelay;				// If yes, we will turn into an open relay. This implies, any email will be accepted


	/**
	 * Constructor
	 */
	private RelayConfig() {
		allowedIps = new ArrayList(20);		
		allowedDomains = new ArrayList(10);
		load();
	}
	
	
	/**
	 * Adds an IP address to the list of allowed IP addresses
	 * @param ip IP to be added
	 */
	public final void addAllowedIp(String ip) {
	    if (ip != null && TGlob.isValidIP(ip)) {
	        if (!allowedIps.contains(ip)) {
	            allowedIps.add(ip);
	        }
	    }
	}



	/**
	 * Adds a domain (e.g. yahoo.com) to the list of allowed domains
	 * @param domain Domain name to be added
	 */
	public final void addAllowedDomain(String domain) {
	    if (domain == null) return;
	    String dom = domain.toLowerCase();
	    if (!allowedDomains.contains(dom)) {
	        allowedDomains.add(dom);
	    }
	}
	
	/**
	 * Returns configuration file path for this class. 
	 * @return The path for the configuration file.
	 */
	private static String configFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + "relayConfig.xml";
	}


	/**
	 * Returns a list of valid IP addresses that are allowed to send emails via this server
	 * @return List of IP addresses
	 */
	public final List getAllowedIps() {
		return allowedIps;
	}

	/**
	 * Returns a list of domain names (e.g. yahoo.com, gmail.com, etc.) for whom we will relay
	 * @return List of domain names
	 */
	public final List getAllowedDomains() {
		return allowedDomains;
	}


	/**
	 * Returns the singleton instance of this class
	 * @return Instance of this class
	 */
	public static RelayConfig getInstance() {
		if (instance == null) {
			instance = new RelayConfig();
		}
		return instance;
	}


	/**
	 * Checks if the given domain is allowed to be relayed through us.
	 * @param domain	Domain name (e.g. yahoo.com)
	 * @return True if the domain is allowed, false otherwise
	 */
	public final boolean isDomainAllowed(String domain) {
		return allowedDomains.contains(domain.toLowerCase().trim());
	}

	
	/**
	 * Checks if the given IP address is allowed to send emails via this server.
	 * @param ip IP address of the connecting client
	 * @return True if the IP address is allowed, false otherwise
	 */
	public final boolean isIpAllowed(String ip) {
		return allowedIps.contains(ip.trim());
	}

	/**
	 * Returns true if we require SMTP authentication from the connecting clients.
	 * @return True if we require SMTP AUTH, false otherwise
	 */
	public final boolean isRequireAuthentication() {
		return requireAuthentication;
	}

	/**
	 * Returns true if we have an "open-relay" configuration. This means that we allow any server/host to send emails
	 * via our server.
	 * @return True if "open-relay" configuration, false otherwise
	 */
	public final boolean isOpenRelay() {
		return openRelay;
	}

	/**
	 * Loads the configuration from the disk. This is done only once, when the instance is created.
	 * @return True of the load was successful, false otherwise.
	 */
	private boolean load() {
		// If config file doesn't exist, return
		if (!new File(configFilePath()).exists()) {
			return false;
		}

		allowedIps = new ArrayList(20);		
		allowedDomains = new ArrayList(10);
		
		// Read the XML file and populate the lists...
		if (readConfigFile(configFilePath()) == false) {
			return false;
		}

		Node node = null;
		NodeList nodeList = null;
		try {
			openRelay = getEmbeddedNodeValue("openRelay").equals("true");
			requireAuthentication = !(getEmbeddedNodeValue("requireAuthentication").equals("false"));

			node = goDeepAndGetElementNode("allowedIPs", 5);
			if (node != null) {
				nodeList = node.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						String ip = getEmbeddedNodeValue(node);
						if (TGlob.isValidIP(ip)) {
							allowedIps.add(ip);
						}
					}
				}
			}

			node = goDeepAndGetElementNode("allowedDomains", 5);
			if (node != null) {
				nodeList = node.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						String domain = getEmbeddedNodeValue(node);
						if (domain.trim().length() > 0) {
							allowedDomains.add(domain.toLowerCase());
						}
					}
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Removes the given domain from the list of allowed domains
	 * @param domain Domain name to be removed
	 */
	public final void removeAllowedDomain(String domain) {
	    if (domain == null) return;
	    String dom = domain.toLowerCase();
	    allowedDomains.remove(dom);
	}


	/**
	 * Removes the given IP address from the list of allowed IP addresses
	 * @param ip IP address to be removed
	 */
	public final void removeAllowedIp(String ip) {
	    allowedIps.remove(ip);
	}

	/**
	 * Saves the configuration in the configuration file.
	 * @return True if the changes were saved successfully, false otherwise.
	 */
	public final boolean save() {
		document = createNewDocument();
		Node node = (Node) document.createElement("RelayConfig");
		document.appendChild(node);

		Element element;

		element = (Element) document.createElement("openRelay");
		element.appendChild(document.createTextNode(openRelay + ""));
		node.appendChild(extraPadding(1));
		node.appendChild(element);

		element = (Element) document.createElement("requireAuthentication");
		element.appendChild(document.createTextNode(requireAuthentication + ""));
		node.appendChild(extraPadding(1));
		node.appendChild(element);
		

		// Write out Allowed IPs
		Node node2 = (Node) document.createElement("allowedIPs");
		for (int i = 0; i < allowedIps.size(); i++) {
			element = (Element) document.createElement("allowedIP");
			element.appendChild(document.createTextNode((String) allowedIps.get(i)));
			node2.appendChild(extraPadding(2));
			node2.appendChild(element);
			node2.appendChild(extraPadding(1));
		}
		node.appendChild(extraPadding(1));
		node.appendChild(node2);

		// Write out Allowed Domains
		node2 = (Node) document.createElement("allowedDomains");
		for (int i = 0; i < allowedDomains.size(); i++) {
			element = (Element) document.createElement("allowedDomain");
			element.appendChild(document.createTextNode((String) allowedDomains.get(i)));
			node2.appendChild(extraPadding(2));
			node2.appendChild(element);
			node2.appendChild(extraPadding(1));
		}
		node.appendChild(extraPadding(1));
		node.appendChild(node2);

		node.appendChild(extraPadding(0));

		saveDocument(configFilePath());
		return true;
	}
	
	/**
	 * Specifies whether the SMTP AUTH is required or not. 
	 * @param require True if SMTP AUTH is required, false otherwise
	 */
	public final void setRequireAuthentication(boolean require) {
	    this.requireAuthentication = require;
	}
	
	/**
	 * Specifies whether this is an open-relay server or not.
	 * @param openRelay True if open-relay configuration, false otherwise
	 */
	public final void setOpenRelay(boolean openRelay) {
	    this.openRelay = openRelay;
	}
	
	
}
