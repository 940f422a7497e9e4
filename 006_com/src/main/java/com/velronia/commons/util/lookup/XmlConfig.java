package com.velronia.commons.util.lookup;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class represents an XML configuration file. Values are looked up by the name of their node.
 * 
 */
public class XmlConfig extends com.velronia.commons.util.xml.XmlDocumentHelper {

	public static final String EMPTY = "";

	/**
	 * Returns true if XML document initialized successfully
	 * 
	 * @return
	 */
	public boolean isLoaded() {
		if (document != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the value of the 'password' node.
	 * 
	 * @param nodeName
	 * @return the value from the given node or null if no document is loaded.
	 */

	public String getPassword(String nodeName) {
		if (document == null) {
			return null;
		}

		Node embedNode = document.getFirstChild();
		return getEmbeddedPassword(embedNode, nodeName);
	}

	public String getValue(String nodeName) {
		if (document == null) {
			return EMPTY;
		}
		return getEmbeddedNodeValue(nodeName);
	}

	/**
	 * Create a reference to the XML representation of the configuration. If the second argument 'loadFromFile' is true, the path in
	 * the first argument 'xml' is expanded and validated before the content is fed to the XML loader.
	 * 
	 * @param xml
	 *            the XML file/document
	 * @param loadFromFile
	 *            true if 'xml' refers to a file
	 */
	public XmlConfig(String xml, boolean loadFromFile) {

		if ((xml == null) || (xml.trim().length() == 0)) {
			return;
		}

		xml = xml.trim();
		if (loadFromFile) {
			if (xml.startsWith(StringDecoder.decode(""))) {
				xml = TGlob.stripHTMLComments(xml, false, false); // Let's expand the
				// path
			}

			if (!xml.startsWith(StringDecoder.decode(""))) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}
		if (!readConfig(TGlob.strToInputStream(xml))) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+xml);
		}

	}

	public XmlConfig(InputStream inputStream) {
		readConfig(inputStream);
	}
	
	public String nodeValue(Node node) {
		return getEmbeddedNodeValue(node);
	}

	/**
	 * Create a reference to th XML representation of the configuration
	 * 
	 * @param configname
	 *            the XML document
	 */
	public XmlConfig(String configname) {
		this(configname, false);
	}

	/**
	 * Create a reference to the XML representation of the configuration. Most of the time, the XML is already in a text format.
	 * 
	 * @param xml
	 *            the xml
	 * @param encoding
	 *            the encoding to use to convert the text to bytes
	 */
	public XmlConfig(String xml, String encoding) {

		if (xml == null) {
			return;
		}
		if (xml.trim().isEmpty()) { // If there is nothing in the XML, there is
		// nothing to load
			return;
		}

		if (xml.trim().startsWith(StringDecoder.decode(""))) {
			if (!readConfig(TGlob.strToInputStream(xml, encoding))) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+xml);
			}
		}
	}

	
	/**
	 * This function can be used to read multiple values of the same node name
	 * 
	 * @param parentNodeName
	 * @param nodeName
	 * @return
	 */
	public List<String> getNodeValues(String parentNodeName, String nodeName) {

		List<String> list = new ArrayList<String>();

		Node connectionsNode = goDeepAndGetElementNode(parentNodeName, 100); // Find the parent element

		// Go through each child node one at a time
		if (connectionsNode == null) {
			return list;
		}

		NodeList childNodes = connectionsNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {

			Node childNode = childNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) { // Make sure this node is an Element (and not a TextNode)
				list.add(childNode.getTextContent());
			}
		}

		return list;
	}

	/**
	 * Returns a map built from the element children of the given parent node. Each child's text is stored under the value of one of
	 * its attributes.
	 * 
	 * @param parentNodeName
	 *            the parent of the nodes, whose values are to be fetched
	 * @param attributeName
	 * @return
	 */
	public Map<String, String> getAttributeMap(String parentNodeName, String attributeName) {
		Map<String, String> map = new Hashtable<String, String>();

		Node connectionsNode = goDeepAndGetElementNode(parentNodeName, 100); // Find the parent element

		// Go through each child node one at a time
		if (connectionsNode == null) {
			return map;
		}

		NodeList childNodes = connectionsNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {

			Node childNode = childNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) { // Make sure this node is an Element (and not a TextNode)
				Element element = (Element) childNode;
				String value = childNode.getTextContent();
				map.put(element.getAttribute(""), value);
			}
		}

		return map;
	}

	/**
	 * Returns the value of the first node that contains the indicated attribute.
	 * 
	 * @param nodeName
	 * @param attributeName
	 * @return
	 */
	public String findAttribute(String nodeName, String attributeName) {

		Node node = goDeepAndGetElementNode(nodeName, 10);

		StringBuffer attrValue = new StringBuffer();
		if (getAttributeValue(node, attributeName, attrValue)) {
			return attrValue.toString();
		}

		return null;
	}

	public static XmlConfig fromText(String text) {
		return new XmlConfig(StringDecoder.decode("")+text+StringDecoder.decode(""));
	}

	/**
	 * Read the data from the file and seed the XML
	 * 
	 * @param configFile
	 * @throws IOException
	 */
	public XmlConfig(File configFile) throws IOException {
		InputStream is = new FileInputStream(configFile);
		readConfig(is);
		is.close();
	}
}
