/*
 * Writes AppConfig's entries to an XML file in the config folder and reads them back into an
 * AppConfig. Saving builds a new document with a parameters element holding one parameter element
 * per holder. Each carries the name, the value and the type code as text. The value is encrypted
 * with FileUtils.encrypt and flagged by an encrypted attribute when the name is in encryptedNames.
 * Reading walks the same structure and hands each entry to addConfigValue.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AppConfigAdapter extends XmlConfigDocument {
	private final static String CONFIG_FILE_NAME = "AppConfig.xml";
	private Set<String> encryptedNames = null;

	public boolean saveConfig(AppConfig myAppConfig) {
		boolean status = true;

		LoggingFW.log(10000, this, StringDecoder.d("") + configFilePath());
		document = createNewDocument();

		Element qualRoot = document.createElement(StringDecoder.d(""));
		document.appendChild(qualRoot);

		Element qualConf = document.createElement("parameters");
		qualRoot.appendChild(extraPadding(1));
		qualRoot.appendChild(qualConf);

		ConfigHolder h1 = null;

		for (Iterator i1 = myAppConfig.getHolders().values().iterator(); i1.hasNext();) {
			h1 = (ConfigHolder) i1.next();
			String name = h1.getName();
			String value = h1.getValue();

			Element elem = document.createElement("parameter");
			elem.setAttribute("name", name);
			if (encryptedNames.contains(name)) {
				elem.setAttribute(StringDecoder.d(""), FileUtils.encrypt(value, 16));
				elem.setAttribute("encrypted", StringDecoder.d(""));
			} else {
				elem.setAttribute(StringDecoder.d(""), value);
			}

			// The type code is written as decimal text, which readConfig parses back with
			// Short.parseShort.
			elem.setAttribute(StringDecoder.d(""), h1.getType() + "");

			qualConf.appendChild(extraPadding(2));
			qualConf.appendChild(elem);
		}

		qualConf.appendChild(extraPadding(1));

		qualRoot.appendChild(extraPadding(0));

		saveDocument(configFilePath());
		return status;
	}

	/**
	 * Reads the parameters from the config file and adds them to the given configuration.
	 */
	public boolean readConfig(AppConfig config) {
		// A missing or unreadable file returns false, which makes the AppConfig constructor write
		// a new file and try again.
		if (new File(configFilePath()).exists()){
			if ( readConfigFile(configFilePath()) == false){
				
				return false;
			}
		} else {
			return false;
		}

		try {
			Node rootNode = goDeepAndGetElementNode("parameters", 2);

			NodeList childNodes = rootNode.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				// Non-element children, such as text between parameters, are skipped.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					if (e.hasAttribute("name") && e.hasAttribute(StringDecoder.d("")) && e.hasAttribute(StringDecoder.d(""))) {
						ConfigHolder h1 = new ConfigHolder();
						h1.setName(e.getAttribute("name"));

						// Decryption is chosen by the marker stored in the file, not by
						// encryptedNames, so a value saved encrypted is still decrypted after its
						// name leaves the set.
						if ((e.getAttribute("encrypted") != null) && e.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.d(""))) {
							h1.setValue(FileUtils.decrypt(e.getAttribute(StringDecoder.d("")), 16));
						} else {
							h1.setValue(e.getAttribute(StringDecoder.d("")));
						}

						try {
							h1.setType(Short.parseShort(e.getAttribute(StringDecoder.d(""))));
						} catch (NumberFormatException un) {
							// A type that is not a number, such as abc, is logged and read as
							// CT_STRING.
							LoggingFW.log(30000, this, StringDecoder.d("") + h1.getName() + StringDecoder.d(""));
							h1.setType(ConfigHolder.CT_STRING);
						}

						// A type that parses but is not one of the four codes, such as 7, makes
						// addConfigValue throw. The catch below then returns false and the
						// remaining parameters are not read. A name already present is skipped.
						config.addConfigValue(h1.getName(), h1.getValue(), h1.getType());
					} else {
						LoggingFW.log(30000, this, StringDecoder.d(""));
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
	 * Constructor.  Pass names of all the configuration parameters 
	 * that should be encrypted before saving to disk. 
	 * @param encryptedNames
	 */
	public AppConfigAdapter(Set<String> encryptedNames) {
		// A null set is replaced by a private empty one, so that adapter encrypts nothing.
		if ( encryptedNames == null){
			this.encryptedNames = new HashSet<String>();
		} else {
			this.encryptedNames = encryptedNames;
		}
	}

	/**
	 * Build the file name for the configuration file
	 * 
	 * @return The path of the config file
	 */
	private String configFilePath() {
		// The folder and file name are joined as plain text, so the folder path must end with a
		// separator.
		return StaticConfig.getInstance().getConfigFolder() + CONFIG_FILE_NAME;
	}
}
