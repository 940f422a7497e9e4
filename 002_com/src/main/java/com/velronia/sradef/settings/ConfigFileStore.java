/*
 * Writes the settings of a SettingsRegistry to an XML file below the server's home directory path,
 * and reads them back into a registry. save builds a new DOM: a root element holding a
 * "parameters" element with one "parameter" element per setting, then writes it with saveFile.
 * load needs the file to exist and to parse. It then walks the element children of "parameters",
 * turns each into a registry entry, and skips or logs entries that are malformed. Labels whose
 * titles are in the constructor's set are stored hex-encoded and marked with an "encrypted"
 * attribute.
 */
package com.velronia.sradef.settings;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.XmlConfigBase;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Supports reading/ saving ReportType items from/ to XML file (DISK)
 * 
 * @see ReportType
 */
public class ConfigFileStore extends XmlConfigBase {

	/**
	 * The set passed to the constructor is kept by reference, not copied, so later changes to it
	 * affect the next save.
	 */
	private Set<String> encryptedNames;

	/**
	 * In case you want to specify the values for encrypted names
	 * 
	 * @param names
	 *            Names whose values are stored encrypted. Null is treated as
	 *            an empty set
	 */
	public ConfigFileStore(Set<String> names) {
		if (names == null) {
			this.encryptedNames = new HashSet<String>();
		} else {
			this.encryptedNames = names;
		}
	}

	/** Provides config file name */
	private String getConfigFilePath() {
		return ServerConfig.getInstance().getHomeDirectoryPath() + FILE_NAME;
	}

	/**
	 * Writes all settings of the registry to AppConfig.xml. Values of the
	 * encrypted names are written encrypted.
	 */
	public boolean save(SettingsRegistry registry) {
		LoggingFW.log(10000, this, StringDecoder.decode("") + getConfigFilePath());
		
		// Each save replaces the inherited document, so nothing from an earlier load is merged
		// into the output.
		document = super.newDocument();
		
		Element root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);
		
		Element parent = document.createElement("parameters");
		root.appendChild(indent(1));
		root.appendChild(parent);


		Element elem;
		Map<String, ReportType> data = registry.getSettings();

		for (ReportType i : data.values()) {
			elem = document.createElement("parameter");
			elem.setAttribute("name", i.getTitle());

			// This is an exact, case-sensitive match on the title, while registry keys are
			// lowercased.
			if (encryptedNames.contains(i.getTitle())) {
				elem.setAttribute(StringDecoder.decode(""), FileUtils.toHex(i.getLabel(), 16));
				elem.setAttribute("encrypted", StringDecoder.decode(""));
			} else {
				elem.setAttribute(StringDecoder.decode(""), i.getLabel());
			}

			elem.setAttribute(StringDecoder.decode(""), i.getMode() + "");
			
			parent.appendChild(indent(2));
			parent.appendChild(elem);
		}
		
		parent.appendChild(indent(1));
		root.appendChild(indent(0));

		saveFile(getConfigFilePath());
		// saveFile's result is not consulted; every call that gets here returns true.
		return true;
	}

	/** Loads AppConfig.xml into parameters */
	public boolean load(SettingsRegistry registry) {

		// A false result makes the SettingsRegistry constructor save defaults and load again.
		if (false == new File(getConfigFilePath()).exists()) {
			return false;
		}

		if (loadFile(getConfigFilePath()) != true) {
			return false;
		}

		try {
			Node parent = findNode("parameters", 2);
			NodeList children = parent.getChildNodes();

			Node cursor;
			for (int i = 0; i < children.getLength(); i++) {
				cursor = children.item(i);
				if (cursor.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				Element elem = (Element) cursor;

				// A missing "name" or a missing required attribute skips only this element; the
				// rest of the load goes on.
				if (elem.hasAttribute("name") == false || elem.hasAttribute(StringDecoder.decode("")) == false || elem.hasAttribute(StringDecoder.decode("")) == false) {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
					continue;
				}
				ReportType prop = new ReportType();

				prop.setTitle(elem.getAttribute("name"));

				// DOM getAttribute returns an empty string for an absent attribute, so unmarked
				// entries take the plain branch.
				if (elem.getAttribute("encrypted") != null && elem.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode(""))) {
					prop.setLabel(FileUtils.decodeHex(elem.getAttribute(StringDecoder.decode("")), 16));
				} else {
					prop.setLabel(elem.getAttribute(StringDecoder.decode("")));
				}

				// A non-numeric mode such as "abc" falls back to STRING_TYPE (1).
				try {
					prop.setMode(Short.parseShort(elem.getAttribute(StringDecoder.decode(""))));
				} catch (NumberFormatException e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + prop.getTitle()
							 + StringDecoder.decode(""));
					
					// fall back to the string mode
					prop.setMode((short) SettingsRegistry.STRING_TYPE);
				}

				// On a duplicate name (compared lowercased), addSetting returns false, so the
				// first occurrence wins. A mode outside 1–4, such as "7", throws
				// AppCheckedException, which makes the whole load return false and keeps the
				// entries added before it.
				registry.addSetting(prop.getTitle(), prop.getLabel(), prop.getMode());
			}

			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
	}

	private static final String FILE_NAME = "AppConfig.xml";
}
