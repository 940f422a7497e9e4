package com.velronia.sradef.config;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This is the adapter class to read and write the configuration file.
 */
public class AppConfigAdapter extends XmlConfigFile {

	private static final String			CONFIG_FILE_NAME	= "AppConfig.xml";
	private Set<String>	encryptedNames;

	/**
	 * Constructor
	 * @param encryptedNames names of the parameters stored encrypted; null for none
	 */
	public AppConfigAdapter(Set<String> encryptedNames) {
		super();
		if (null == encryptedNames) {
			this.encryptedNames = new HashSet<String>();
		} else {
			this.encryptedNames = encryptedNames;
		}
	}

	private String configFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + CONFIG_FILE_NAME;
	}

	/**
	 * Read the configuration from disk. 
	 * 
	 * @param config the configuration object receiving the values. 
	 * @return true if successful and false otherwise. Returns false if a configuration file is not found. 
	 */
	public boolean readConfig(AppConfig config) {
		if (true != (new File(configFilePath())).exists()) {
			return false;
		}

		if (!readConfigFile(configFilePath())) {
			return false;
		}

		try {

			Node nd = goDeepAndGetElementNode("parameters", 2); // Note: This requires that a file is read by readConfigFile.

			NodeList ndl = nd.getChildNodes();
			for (int i = 0; i < ndl.getLength(); i++) {
				Node nd2 = ndl.item(i);
				if (nd2.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) nd2;

					if (!(el.hasAttribute("name") && el.hasAttribute(StringDecoder.xorDecode("")) && el
							.hasAttribute(StringDecoder.xorDecode("")))) {
						LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
					}
					else {
						ConfigHolder eh = new ConfigHolder();
						eh.setName(el.getAttribute("name"));

						if (el.getAttribute("encrypted") != null && el.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.xorDecode(""))) {
							eh.setValue(CommonUtil.decrypt(el.getAttribute(StringDecoder.xorDecode("")), 0x10));
						}
						else {
							eh.setValue(el.getAttribute(StringDecoder.xorDecode("")));
						}

						try {
							eh.setType(Short.parseShort(el.getAttribute(StringDecoder.xorDecode(""))));
						}
						catch (NumberFormatException exNumFormat) {
							LoggingFW.log(30000, this, StringDecoder.xorDecode("") + eh.getName() + StringDecoder.xorDecode(""));
							eh.setType(ConfigHolder.CT_STRING);
						}

						config.addConfigValue(eh.getName(), eh.getValue(), eh.getType());
					}
				}
			}
		}
		catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Save the configuration to disk 
	 *  
	 * @param config the configuration object to be saved. 
	 * @return true if successful and false otherwise 
	 */
	public boolean saveConfig(AppConfig config) {

		LoggingFW.log(10000, this, StringDecoder.xorDecode("") + configFilePath());

		super.document = super.createNewDocument();
		Node nd = document.createElement(StringDecoder.xorDecode(""));
		Element root = (Element) document.appendChild(nd);
		Element parametersElement = document.createElement("parameters");
		root.appendChild(extraPadding(1));
		root.appendChild(parametersElement);

		for (Iterator<ConfigHolder> iterator = config.getHolders().values().iterator(); iterator.hasNext();) {
			ConfigHolder eh = (ConfigHolder) iterator.next();
			Element xchild = document.createElement("parameter");
			xchild.setAttribute("name", eh.getName());

			if (this.encryptedNames.contains(eh.getName())) {
				xchild.setAttribute((StringDecoder.xorDecode("")), CommonUtil.encrypt(eh.getValue(), 16));
				xchild.setAttribute("encrypted", StringDecoder.xorDecode(""));
			}
			else {
				xchild.setAttribute(StringDecoder.xorDecode(""), eh.getValue());
			}

			xchild.setAttribute(StringDecoder.xorDecode(""), eh.getType() + "");
			parametersElement.appendChild(extraPadding(2));
			parametersElement.appendChild(xchild);
		}

		parametersElement.appendChild(extraPadding(1));
		root.appendChild(extraPadding(0));
		saveDocument(configFilePath());

		return true;
	}
}
