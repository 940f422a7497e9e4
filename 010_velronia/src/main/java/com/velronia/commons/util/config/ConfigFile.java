package com.velronia.commons.util.config;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ConfigFile extends XmlConfigFile {
	/**
	 * Read the configuration from an InputStream.
	 * 
	 * @param in
	 */
	public ConfigFile(final InputStream in) {
		readConfig(in);
	}

	public ConfigFile(final String xml) {
		this(xml, false);
	}

	public ConfigFile(final String text, final boolean isBase64Encoded) {
		if (text == null)
			return;
		String xml = text.trim();
		if (text == null || text.trim().length() == 0)
			return;
		if (isBase64Encoded) {
			if (xml.startsWith(StringDecoder.decode("")))
				xml = new String(Base64Codec.decode(xml.toCharArray()));
			if (!xml.startsWith(StringDecoder.decode(""))) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}
		if (!readConfig(FileUtil.toInputStream(xml)))
			LoggingFW.log(40000, this, StringDecoder.decode("") + xml);
	}

	public ConfigFile(final String config, final String encoding) {
		if (config == null)
			return;
		if (config.trim().isEmpty() || !config.trim().startsWith(StringDecoder.decode("")))
			return;
		if (!readConfig(FileUtil.toInputStream(config, encoding)))
			LoggingFW.log(40000, this, StringDecoder.decode("") + config);
	}

	/**
	 * Get the password for a given key from the embedded XML document.
	 * 
	 * @param key
	 */
	public String getPasswordFor(final String key) {
		if (document == null)
			return null;
		return getEmbeddedPassword(document.getFirstChild(), key);
	}

	/**
	 * Get the text content of the element children of the node
	 * 
	 * @param path
	 * @param clearText
	 *            not used
	 * @return
	 */
	public List<String> getChildTexts(final String path, final String clearText) {
		final List<String> list = new ArrayList<String>();
		final Node rootNode = goDeepAndGetElementNode(path, 100);
		if (rootNode == null)
			return list;
		final NodeList nl = rootNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node node = nl.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				list.add(node.getTextContent());
			}
		}
		return list;
	}

	/**
	 * Get a map of the element children of the node, keyed by an attribute of
	 * each child, with the child's text content as the value.
	 * 
	 * @param path
	 * @param clearText
	 *            not used
	 * @return
	 */
	public Map<String, String> getAttributesMap(final String path, final String clearText) {
		final Map<String, String> map = new Hashtable<String, String>();
		final Node rootNode = goDeepAndGetElementNode(path, 100);
		if (rootNode == null)
			return map;
		final NodeList nl = rootNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node node = nl.item(i);
			Element e;
			String value;
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				e = (Element) node;
				value = node.getTextContent();
				map.put(e.getAttribute(""), value);
			default:
			}
		}
		return map;
	}

	/**
	 * returns true if the document was successfully loaded / instantiated
	 * 
	 * @return true if loaded, false otherwise
	 */
	public boolean isLoaded() {
		return document != null ? true : false;
	}

	/**
	 * Get the text value for the attribute of a node. For instance, if there is a
	 * node defined as <node id="x>blah-blah</node>, then to get the value of "x",
	 * you can call defaultConfig.getAttributeAt( "/node", "id" ). Note that the
	 * first parameter is xpath and the second parameter is the name of the
	 * attribute
	 * 
	 * @param xpath
	 * @param attr
	 * @return null if not found
	 */
	public String getAttributeAt(final String xpath, final String attr) {
		final Node node = goDeepAndGetElementNode(xpath, 10);
		final StringBuffer value = new StringBuffer();
		if (getAttributeValue(node, attr, value))
			return value.toString();
		return null;
	}

	public String getValue(final String path) {
		if (document == null)
			return "";
		return getEmbeddedNodeValue(path);
	}
}
