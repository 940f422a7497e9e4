package com.velronia.commons.util.config;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import unnamed.StringDecoder;

/**
 * Used to build a configuration file. This class allows building a
 * hierarchical configuration file.
 */
public class ConfigBuilder extends XmlConfigFile {
	/** The container element */
	private Element container;

	/**
	 * Creates a config builder with the rootname
	 * 
	 * @param rootName Name of the root element
	 */
	public ConfigBuilder(String rootName) {
		document = createNewDocument();
		container = document.createElement(rootName);
		document.appendChild(container);
	} // ConfigBuilder

	/**
	 * Creates a config builder whose container element is appended to the
	 * given node
	 * 
	 * @param doc The document containing the node
	 * @param node The parent node
	 * @param containerName The name of the container element to create
	 */
	public ConfigBuilder(Document doc, Node node, String containerName) {
		document = doc;
		container = doc.createElement(containerName);
		node.appendChild(container);
	} // ConfigBuilder

	/**
	 * Adds an element which contains a string
	 * 
	 * @param key
	 *            Name of the Element to add
	 * @param value
	 *            Value of the element to add
	 */
	public Node addElement(String key, String value) {
		if (value == null)
			value = "";
		Element element = document.createElement(key);
		element.appendChild(document.createTextNode(value));
		container.appendChild(element);
		return element;
	}

	/**
	 * Adds an element whose content is a long num
	 * 
	 * @param key Name of the element to add
	 * @param num Value of the element to add
	 */
	public Node addLong(String key, long num) {
		return addElement(key, num + "");
	}

	/**
	 * Adds an element whose content is a boolean
	 * 
	 * @param key Name of the element to add
	 * @param bool Value of the element to add
	 */
	public Node addBoolean(String key, boolean bool) {
		return addElement(key, bool + "");
	}

	/**
	 * Adds an element which contains a CDATA string
	 * 
	 * @param key
	 *            Name to assign the node
	 * @param cData
	 *            Value of the node
	 */
	public Node addCData(String key, String cData) {
		if (cData == null)
			cData = "";
		Element element = document.createElement(key);
		element.appendChild(document.createCDATASection(cData));
		container.appendChild(element);
		return element;
	}

	/**
	 * Appends a node to the configuration being built
	 * 
	 * @param node The node
	 */
	public void appendNode(Node node) {
		container.appendChild(node);
	}

	/**
	 * Adds a list to the configuration file being built
	 * 
	 * @param key
	 *            Name of the list to add
	 * @param elementName
	 *            Name for each element in the list
	 * @param list
	 *            Aray to iterate to get the elements to add
	 */
	public void addList(String key, String elementName, List<String> list) {
		Element container = document.createElement(key);
		for (String listItem : list) {
			Element element = document.createElement(elementName);
			element.appendChild(document.createTextNode(listItem));
			container.appendChild(element);
		}
		this.container.appendChild(container);
	} // addList

	/**
	 * Adds a map to the configuration file being built
	 * 
	 * @param key
	 *            Name of the list to add
	 * @param elementName
	 *            Name for each element in the list
	 * @param map
	 *            Map to iterate to get the namemap
	 */
	public void addMap(String key, String elementName, Map<String, String> map) {
		Element container = document.createElement(key);
		for (String mapKey : map.keySet()) {
			String mapItem = (String) map.get(mapKey);
			Element element = document.createElement(elementName);
			Text text = document.createTextNode(mapItem);
			element.setAttribute("", mapKey);
			element.appendChild(text);
			container.appendChild(element);
		}
		this.container.appendChild(container);
	} // addMap

	/**
	 * Adds an element which contains a password
	 * 
	 * @param key
	 *            Name of the Element to add
	 * @param password
	 *            Value of the element to add
	 * 
	 */
	public Node addPassword(String key, String password) {
		if (password == null)
			password = "";
		return addPasswordElement(container, key, password);
	}

	/**
	 * Returns an XML string to the configuration file being built
	 * 
	 * @return the XML string
	 */
	public String toXmlString() throws IOException {
		File f = File.createTempFile(StringDecoder.decode(""), null);
		savePretty(f);
		String text = FileUtil.readText(f);
		f.delete();
		return text;
	} // toXmlString
} // ConfigBuilder
