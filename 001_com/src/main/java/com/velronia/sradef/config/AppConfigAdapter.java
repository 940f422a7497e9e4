package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig2;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AppConfigAdapter extends XmlConfig2 {

	private static final String CONFIG_FILE_NAME = "AppConfig.xml";
	private Set<String> encryptedNames = null;

	/**
	 * @param encryptedNames
	 */
	public AppConfigAdapter(Set<String> encryptedNames) {
		if (encryptedNames == null) {
			this.encryptedNames = new HashSet<String>();
		} else {
			this.encryptedNames = encryptedNames;
		}
	}

	/**
	 * Saves configuration <b>config</b> into persistent disk
	 *
	 * @param config
	 * @return true if no problem
	 */
	public boolean saveConfig(AppConfig config) {
		boolean saved = true;
		LoggingFW.log(10000, this, StringDecoder.decode("") + getConfigFilePath());

		// Creates a new XML document
		document = createNewDocument();

		// The root and <parameters> nodes
		Node configNode = document.createElement(StringDecoder.decode(""));
		document.appendChild(configNode);
		Node params = document.createElement("parameters");
		configNode.appendChild(extraPadding(1));
		configNode.appendChild(params);

		// loop through keys and add parameters
		Iterator<ConfigHolder> elements = config.getHolders().values().iterator();
		while (elements.hasNext()) {
			ConfigHolder configHolder = elements.next();
			Element param = document.createElement("parameter");
			param.setAttribute("name", configHolder.getName());
			
		
			if(encryptedNames.contains(configHolder.getName())){
				param.setAttribute(StringDecoder.decode(""), FileUtil.encrypt(configHolder.getValue(), 16));
				param.setAttribute("encrypted", StringDecoder.decode(""));
			}else{
				param.setAttribute(StringDecoder.decode(""), configHolder.getValue());
			}
				
			param.setAttribute(StringDecoder.decode(""), "" + configHolder.getType());
			params.appendChild(extraPadding(2));
			params.appendChild(param);
		}

		// adds final padding and then export it to disk
		params.appendChild(extraPadding(1));
		configNode.appendChild(extraPadding(0));
		saveDocument(getConfigFilePath());

		// returns
		return saved;
	}

	/**
	 * Reads configuration from configuration file and stores information into
	 * "config" object
	 *
	 * @param config
	 *            holds the information that just read
	 * @return true if successful
	 */
	public boolean readConfig(AppConfig config) {
		if (!(new File(getConfigFilePath())).exists())
			return false; // if config file does not exists, then return false
		else {
			// here if the document is parsed into an XML document
			if (readConfigFile(getConfigFilePath()) == false)
				return false;
		}

		// parse the document and set the values to
		try {
			// Get the params node and navigate through its childs
			Node parameters = goDeepAndGetElementNode("parameters", 2);
			NodeList params = parameters.getChildNodes();
			for (int i = 0; i < params.getLength(); i++) {
				Node node = params.item(i);

				// deal with the ELEMENT types only
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					// if necessary attributes exist
					if (element.hasAttribute("name") && element.hasAttribute(StringDecoder.decode(""))
							&& element.hasAttribute(StringDecoder.decode(""))) {
						ConfigHolder temp = new ConfigHolder();
						temp.setName(element.getAttribute("name"));
						if(element.getAttribute("encrypted") != null && element.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode(""))){
							temp.setValue(FileUtil.decrypt(element.getAttribute(StringDecoder.decode("")), 16));
						}else{
							temp.setValue(element.getAttribute(StringDecoder.decode("")));
						}
						try {
							temp.setType(Short.parseShort(element.getAttribute(StringDecoder.decode(""))));
						} catch (NumberFormatException e) {
							LoggingFW.log(30000, this, StringDecoder.decode("") + temp.getName() + StringDecoder.decode(""));
							temp.setType(ConfigHolder.CT_STRING);
						}
						config.addConfigValue(temp.getName(), temp.getValue(), temp.getType());
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}

				}
			} // end for loop, so all the parameters are read
		} // end of try
		catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Returns the path of the configuration file
	 */
	private String getConfigFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + CONFIG_FILE_NAME;
	}

}
