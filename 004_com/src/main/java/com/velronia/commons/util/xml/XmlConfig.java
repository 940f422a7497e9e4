package com.velronia.commons.util.xml;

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

/**
 * This class provides very basic functionality of reading 
 * Configuration XML file. 
 * 
 */

public class XmlConfig extends XmlDocumentHelper {

	/**
	 * return this value in case of empty tag or an empty attribute 
	 */
	
	public static final String EMPTY_VALUE = "";
		
	public XmlConfig(String fileName) {
		this(fileName, false);
	}
	
	public XmlConfig(String xml, boolean checkRootElement) {
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		
		xml				= xml.trim();		
		if (checkRootElement) {
			if (xml.startsWith(unnamed.h.k(""))) {
				xml		= TGlob.stripHTMLComments(xml, false, false);
			}
			if (!xml.startsWith(unnamed.h.k(""))) {
				LoggingFW.log(40000, this, unnamed.h.k(""));
				return;
			}
		}
		InputStream input	= TGlob.strToInputStream(xml);
		if (!readConfig(input)) {
			LoggingFW.log(40000, this, unnamed.h.k("") + xml);
		}
	}
	
	public XmlConfig(String xml, String enc) {
		if (xml == null) {
			return;
		} else if (xml.trim().isEmpty() || !xml.trim().startsWith(unnamed.h.k(""))) {
			return;
		}
		
		InputStream input	= TGlob.strToInputStream(xml, enc);
		if (!readConfig(input)) {
			LoggingFW.log(40000, this, unnamed.h.k("") + xml);
		}
	}	
	
	public XmlConfig(InputStream input) {
		readConfig(input);
	}

	public XmlConfig(File config) throws IOException {
		InputStream input 		= new FileInputStream(config);
		readConfig(input);
		input.close();
	}
	
	/**
	 * Indicates if the XML document has been loaded or not loaded.
	 */
	
	public boolean isLoaded() {
		return document != null;		
	}

	/**
	 * Indicate if a node with the given path exists
	 * 
	 * @param nodePath
	 */

	public boolean hasNode(String nodePath) {
		if (!isLoaded()) {
			return false;
		}
		return isNodeFound(nodePath);
	}
	
	/**
	 * Returns the text contents of the given node
	 * 
	 * @param node
	 */

	public String getNodeText(Node node) {
		return getEmbeddedNodeValue(node);
	}
	
	/**
	 * Read and return the value of a named tag from the document. 
	 *   
	 * @param name of the element to read
	 * @return Text value of the text field, empty string "" is returned if
	 *         no document is loaded 
	 */

	public String getValue(String name) {
		if (document == null) {
			return EMPTY_VALUE;
		}		
		return getEmbeddedNodeValue(name);
	}	
	
	public Map<String, String> getChildMap(String firstName, String secondName) {
		Map<String, String> map = new Hashtable<String, String>();
		Node parent = goDeepAndGetElementNode(firstName, 100);
		if (parent == null) {
			return map;
		}
		NodeList	list = parent.getChildNodes();
		for (int i=0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element e 		= (Element) child;
				String key 		= e.getAttribute("");
				String value		= child.getTextContent();
				map.put(key, value);
			}			
		}		
		return map;
	}

	public List<String> getChildTexts(String firstName, String secondName) {
		List<String> list = new ArrayList<String>();
		Node parent = goDeepAndGetElementNode(firstName, 100);
		if (parent == null) {
			return list;
		}
		NodeList children = parent.getChildNodes();
		for (int i=0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				list.add(child.getTextContent());
			}			
		}		
		return list;
	}

	/**
	 * Return a new XmlConfig object built from the input String wrapped in a fixed prefix and suffix
	 * @param input
	 */
	
	public static XmlConfig fromString(String input) {
		return new XmlConfig(unnamed.h.k("") + input + unnamed.h.k(""));
	}
	
	public String getAttributeText(String nodePath, String attributeName) {
		Node node 			= goDeepAndGetElementNode(nodePath, 10);
		StringBuffer text 	= new StringBuffer();
		
		if (getAttributeValue(node, attributeName, text)) {
			return text.toString();
		} 
		
		return null;
	}
	
	/**
	 * Returns the password stored in the given node, or null if no document is loaded.
	 * 
	 * @param nodeName
	 */

	public String getPassword(String nodeName) {
		if (document == null) {
			return null;
		}
		return getEmbeddedPassword(document.getFirstChild(), nodeName);
	}	
}
