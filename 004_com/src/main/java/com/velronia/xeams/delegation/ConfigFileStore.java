/*
 * Loads and saves a server configuration as XML at one fixed path built from
 * AppConfig.getConfigPath(). loadConfig parses the file with the inherited reader and copies the
 * scalar settings into a ConfigTarget. It then walks three child lists to add admins, each with an
 * AD key, and named entries. After that it asks MultipleAdManager to recount domain usage.
 * saveConfig builds a fresh DOM from the target's getters, with padding nodes between elements,
 * and writes it back to the same path.
 */
package com.velronia.xeams.delegation;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.bean.RelayHostHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Stores the configuration for App in XML format
 */
public class ConfigFileStore extends XmlConfig {

	/**
	 * Computed once when the class loads, so a later change to the config path is not picked up.
	 */
	public final static String configFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");

	/**
	 * Loads configuration from the XML file. Returns false if the file is
	 * missing, cannot be read or a value cannot be processed
	 */
	public boolean loadConfig(ConfigTarget _config) {

		String path = configFilePath;

		// A missing file returns false before anything is written into _config.
		if (new File(path).exists() == false) {
			return false;
		}

		if (readConfigFile(path) == false) {
			return false;
		}


		// -----------------------------------------------------------------------
		//    Step 1 - Read properties from config file and store in config object
		// -----------------------------------------------------------------------
		Node localDomainNode;
		try {

			// 12500 and -1 are the fallbacks passed to getEmbeddedNodeValueInt; if a step throws
			// later, the settings already applied stay in _config.
			_config.setServerName(getEmbeddedNodeValue(StringDecoder.decode("")));
			_config.setPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 12500));
			_config.setMaxConnections(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			_config.setInactivityTimeout(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			// Each flag is true only when the node text equals the expected constant; any other
			// text gives false, and a null value throws, which the catch below turns into a false
			// result.
			_config.setAddHeader(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			_config.setUseInternalDns(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			_config.setEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));


			// ------------------------------------------------------
			//    Step 2 - Lookup the default AD
			// ------------------------------------------------------
			int madPk = MultipleAdManager.getInstance().getDefaultPk();

			// ------------------------------------------------------
			//    Step 3 - Read users together with their AD id
			// ------------------------------------------------------
			if ((localDomainNode = goDeepAndGetElementNode(StringDecoder.decode(""), 5)) != null) {
				NodeList localDomainChildNodes = localDomainNode.getChildNodes();
				for (int i = 0; i < localDomainChildNodes.getLength(); i++) {
					Node localDomainChildNode = localDomainChildNodes.item(i);
					// Only element children count, so whitespace and text nodes between them are
					// skipped.
					if (localDomainChildNode.getNodeType() == Node.ELEMENT_NODE) {
						String userName = getEmbeddedNodeValue(localDomainChildNode);
						// Users with a null or empty name are skipped entirely.
						if (userName != null && userName.length() > 0) {
							StringBuffer tmp = new StringBuffer();
							StringBuffer idStr = new StringBuffer();
							// Attribute values are appended into the two buffers; an id buffer
							// left empty keeps the default AD key.
							getAttributeValue(localDomainChildNode, "", tmp);
							getAttributeValue(localDomainChildNode, StringDecoder.decode(""), idStr);

							int id = madPk;
							// An id of -1 falls back to the default AD when the system property matches;
							// an unparsable id keeps the default AD
							if (idStr.length() > 0) {
								try {
									// For example, madPk 2 and id "-1" gives 2 when the property
									// matches and stays -1 when it does not, while "abc" fails to
									// parse and keeps 2.
									boolean defValFound = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
									id = Integer.parseInt(idStr.toString());
									if (id == -1 && madPk >= 0 && defValFound) {
										id = madPk;
									}
								} catch (NumberFormatException nfe) {
									// Nothing to do here
								}
							}
							// The admin is added with its name, the text of the first attribute
							// and the chosen AD key.
							_config.addAdmin(userName,tmp.toString(), id);
						}
					}
				}
			}

			// ------------------------------------------------------
			//    Step 4 - Read user names
			// ------------------------------------------------------
			if ((localDomainNode = goDeepAndGetElementNode(StringDecoder.decode(""), 5)) != null) {
				NodeList localDomainChildNodes = localDomainNode.getChildNodes();
				for (int i = 0; i < localDomainChildNodes.getLength(); i++) {
					Node localDomainChildNode = localDomainChildNodes.item(i);
					if (localDomainChildNode.getNodeType() == Node.ELEMENT_NODE) {
						String userName = getEmbeddedNodeValue(localDomainChildNode);
						// Unlike step 3, names here are not checked for null or blank before being
						// added.
						_config.addEntry("", userName, "");
					}
				}
			}


			// ------------------------------------------------------
			//   Step 5 - Read named entries with two values each
			// ------------------------------------------------------
 			if ((localDomainNode = goDeepAndGetElementNode(StringDecoder.decode(""),5)) != null) {
 				NodeList localDomainChildNodes = localDomainNode.getChildNodes();
  				for (int i=0; i<localDomainChildNodes.getLength(); i++ ) {
  					Node localDomainChildNode = localDomainChildNodes.item(i);
  					if (localDomainChildNode.getNodeType() == Node.ELEMENT_NODE) {
						// Each child element supplies three values, with empty defaults passed for
						// any that are absent.
						String ksp = getEmbeddedNodeValue( localDomainChildNode, StringDecoder.decode(""),"");
						String tsp = getEmbeddedNodeValue( localDomainChildNode, StringDecoder.decode(""),"");
						String nam = getEmbeddedNodeValue( localDomainChildNode, "", "");
						_config.addEntry(nam, ksp, tsp);
  					}
  				}
  			}


		} catch (Exception e) {
			// Any exception in steps 1 to 5 is logged at level 40000 and ends the load with false,
			// skipping the usage recount.
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		// Runs only after every step succeeded, so domain usage reflects the admins just added.
		MultipleAdManager.getInstance().updateDomainUsageCount();
		return true;
	}



	public boolean saveConfig(ConfigTarget config) {
		boolean result = true;
		String path = configFilePath;
		Element configElement;
		LoggingFW.log(10000, this, StringDecoder.decode("") + path);
		// Replaces the inherited document, so whatever loadConfig parsed earlier is discarded and
		// only the target's current values are written.
		document = createNewDocument();
		configElement = document.createElement(StringDecoder.decode(""));
		document.appendChild(configElement);

		// --------------------------------------------------------------
		//     Part 1 - Write out the config to save to disk
		// --------------------------------------------------------------
		Element serverNameElement = document.createElement(StringDecoder.decode(""));
		serverNameElement.appendChild(document.createTextNode(config.getServerName()));
		// A depth-1 padding node goes before each top-level element; nested entries get depth 2,
		// and a final depth-0 node closes the root.
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(serverNameElement);

		Element portElement = document.createElement(StringDecoder.decode(""));
		portElement.appendChild(document.createTextNode(config.getPort()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(portElement);

		Element headerElement = document.createElement(StringDecoder.decode(""));
		// Written from getHeader, while loadConfig fills the matching flag through setAddHeader.
		headerElement.appendChild(document.createTextNode(config.getHeader()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(headerElement);

		Element maxConnectionsElement = document.createElement(StringDecoder.decode(""));
		maxConnectionsElement.appendChild(document.createTextNode(config.getMaxConnections()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(maxConnectionsElement);

		Element inactivityElement = document.createElement(StringDecoder.decode(""));
		inactivityElement.appendChild(document.createTextNode(config.getInactivityTimeout()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(inactivityElement);

		Element useInternalDNSElement = document.createElement(StringDecoder.decode(""));
		useInternalDNSElement.appendChild(document.createTextNode(config.isUseInternalDns()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(useInternalDNSElement);

		Element enabledElement = document.createElement(StringDecoder.decode(""));
		enabledElement.appendChild(document.createTextNode(config.isEnabled()+""));
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(enabledElement);


		// -----------------------------
		//   Local Domains
		// -----------------------------
		Node ldContainer = document.createElement(StringDecoder.decode(""));
		List<LocalDomain> ld = config.getLocalDomains();
		for (int i=0; i<ld.size(); i++) {
			Element li = document.createElement(StringDecoder.decode(""));
			li.appendChild(document.createTextNode(ld.get(i).getLocalHostName()));
			String tmp = (ld.get(i).getForwardTo()==null) ? "" : ld.get(i).getForwardTo(); // So, it doesn't show up as null
			li.setAttribute("", tmp);
			// The AD key is written as decimal text next to the forwarding attribute.
			li.setAttribute(StringDecoder.decode(""), ld.get(i).getMadPk()+"");
			ldContainer.appendChild(extraPadding(2));
			ldContainer.appendChild(li);
			// Only the last domain adds a trailing pad, and the condition makes its depth 1; three
			// domains give pad2, d0, pad2, d1, pad2, d2, pad1, and an empty list gives an empty
			// container.
			if (i==ld.size()-1) {
				ldContainer.appendChild(extraPadding(i==ld.size()-1 ? 1 : 2));
			}
		}
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(ldContainer);


		// -----------------------------
		//   Relay Host
		// -----------------------------


		Node rhContainer = document.createElement(StringDecoder.decode(""));
		List<RelayHostHolder> rh = config.getRelayHosts();
		for (int i=0; i<rh.size(); i++) {
			Element rhRootElement = document.createElement(StringDecoder.decode(""));
			// The friendly name comes from a getter that never returns null, so the element always
			// has text.
			addElementWithValue(rhRootElement, "", rh.get(i).getFriendlyNameNeverNull());
			addElementWithValue(rhRootElement, StringDecoder.decode(""), rh.get(i).getHost());
			addElementWithValue(rhRootElement, StringDecoder.decode(""), rh.get(i).getSenderDomains());
			rhContainer.appendChild(extraPadding(2));
			rhContainer.appendChild(rhRootElement);
			// A pad follows every host, so two hosts give pad2, h0, pad2, pad2, h1, pad1, with two
			// pads between neighbours.
			rhContainer.appendChild(extraPadding(i==rh.size()-1 ? 1 : 2));
		}
		configElement.appendChild(extraPadding(1));
		configElement.appendChild(rhContainer);

		configElement.appendChild(extraPadding(0));
		LoggingFW.log(10000, "",StringDecoder.decode("") + path);
		// Writes to the same path loadConfig reads, overwriting the previous file.
		saveDocument(path);
		return result;
	}
}
