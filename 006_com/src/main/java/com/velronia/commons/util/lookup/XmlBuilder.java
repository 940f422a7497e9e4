package com.velronia.commons.util.lookup;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unnamed.StringDecoder;

/**
 * This class is used to programmatically create an XML data structure.
 * 
 */
public class XmlBuilder extends com.velronia.commons.util.xml.XmlDocumentHelper {

	private Element root;

	public void appendNode(Node node) {
		root.appendChild(node);
	}

	public Node addLong(String tagName, long value) {
		return addText(tagName, value + XmlConfig.EMPTY);
	}

	/**
	 * Similar to addText, but this one wraps the value in a CDATA section
	 * 
	 * @param tagName
	 * @param tagValue
	 * @return the newly created tag
	 */
	public Node addCData(String tagName, String tagValue) {
		if (tagValue == null) {
			tagValue = XmlConfig.EMPTY;
		}
		Element node = document.createElement(tagName); // Create this node
		node.appendChild(document.createCDATASection(tagValue)); // Give it a value

		// Add the the document
		root.appendChild(node);
		return node;

	}

	/**
	 * Convenience method to add a list of child elements to a tag
	 * 
	 * @param listName
	 * @param itemName
	 * @param listValues
	 */
	public void addList(String listName, String itemName, List<String> listValues) {
		Element element = document.createElement(listName);
		for (String value : listValues) {
			Element child = document.createElement(itemName);
			child.appendChild(document.createTextNode(value));
			element.appendChild(child);
		}
		root.appendChild(element);
	}

	/**
	 * Use this constructor to programmatically build an XML structure whose root element has the given name.
	 * 
	 * @param rootName
	 */
	public XmlBuilder(String rootName) {
		document = createNewDocument();
		root = document.createElement(rootName);
		document.appendChild(root);
	}

	/**
	 * Create an element and append it to the given parent.
	 * 
	 * @param document
	 * @param parent
	 * @param tagName
	 */
	public XmlBuilder(Document document, Node parent, String tagName) {
		this.document = document;
		root = document.createElement(tagName);
		parent.appendChild(root);
	}

	/**
	 * Add a Text Node to the default root node
	 * 
	 * @param tagName
	 * @param tagValue
	 */
	public Node addText(String tagName, String tagValue) {
		if (tagValue == null) {
			tagValue = XmlConfig.EMPTY;
		}
		Element node = document.createElement(tagName); // Create this node
		node.appendChild(document.createTextNode(tagValue)); // Give it a value
		// Add the the document

		root.appendChild(node);
		return node;

	}

	public Node addBoolean(String name, boolean b) {
		return addText(name, b + XmlConfig.EMPTY);
	}

	/**
	 * Creates one parent node and a child node for each entry of the map. The key is set as an attribute of the child and the value
	 * becomes its text. The parent node is added to the root node.
	 * 
	 * @param parentName
	 *            name of the parent which is added to the root
	 * @param childName
	 *            name of each child
	 * @param map
	 *            data that is to be saved
	 */
	public void addMap(String parentName, String childName, Map<String, String> map) {

		Element parentNode = document.createElement(parentName); // <parentName>

		for (String key : map.keySet()) {
			String value = map.get(key);

			Node c = document.createElement(childName); // <childName>
			Node t = document.createTextNode(value);
			((Element) c).setAttribute("", key);
			c.appendChild(t);
			parentNode.appendChild(c); // <childName />
		}

		root.appendChild(parentNode);

	}

	/**
	 * Convert the XML structure created programmatically into a string and return to the caller.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String toXmlString() throws IOException {
		File tempFile = File.createTempFile(StringDecoder.decode(""), null);
		this.savePretty(tempFile);
		String s = CommonUtil.readFileToString(tempFile);
		tempFile.delete();
		return s;
	}

	public Node addPassword(String name, String plaintextPassword) {
		if (plaintextPassword == null) {
			plaintextPassword = XmlConfig.EMPTY;
		}
		return addPasswordElement(root, name, plaintextPassword);
	}

}
