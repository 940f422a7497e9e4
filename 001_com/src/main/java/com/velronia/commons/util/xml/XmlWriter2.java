package com.velronia.commons.util.xml;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import unnamed.StringDecoder;

public class XmlWriter2 extends XmlConfig2 {

	private Element root;

	/**
	 * Creates XML document with the root <rootName> element
	 * 
	 * @param rootName
	 *            Name for the root element
	 */
	public XmlWriter2(String rootName) {
		document = createNewDocument();
		root = document.createElement(rootName);
		document.appendChild(root);
	}

	/**
	 * Set the document of the XmlWriter to the given Document. Appends the
	 * given Node and creates root element under it with the given rootName
	 * 
	 * @param doc
	 *            Document to use
	 * @param parentNode
	 *            Node to which the new root element should be appended
	 * @param rootName
	 *            Name for the root element
	 */
	public XmlWriter2(Document doc, Node parentNode, String rootName) {
		document = doc;
		root = doc.createElement(rootName);
		parentNode.appendChild(root);
	}

	public Node addTextElement(String name, String value) {
		if (value == null){
			value = "";
		}
		Node node = document.createElement(name);
		Text text_node = document.createTextNode(value);
		node.appendChild(text_node);
		root.appendChild(node);
		return node;
	}

	public Node addCDataElement(String name, String value) {
		if (value == null){
			value = "";
		}
		Node node = document.createElement(name);
		CDATASection text_node = document.createCDATASection(value);
		node.appendChild(text_node);
		root.appendChild(node);
		return node;
	}

	public Node addOptionalElement(String name, String value) {
		if (value == null) {
			value = "";
		}
		return addPasswordElement(root, name, value);
	}

	public void addElementsFromList(String nodeName, String childName, List<String> a_list) {
		Node node = document.createElement(nodeName);
		for (String v : a_list) {
			Node child = document.createElement(childName);
			Text text_node = document.createTextNode(v);
			child.appendChild(text_node);
			node.appendChild(child);
		}
		root.appendChild(node);
	}

	/**
	 * Adds an element holding one child element per map entry. The key is set
	 * as an attribute of the child, the value as its text.
	 * 
	 * @param a_label
	 *            Label you want to use
	 * @param a_child_label
	 *            Label for each child element
	 * @param a_map
	 *            Map whose key-value pairs needs to be added
	 */
	public void addElementsFromMap(String a_label, String a_child_label, Map<String, String> a_map) {
		Element node = document.createElement(a_label);
		for (String key : a_map.keySet()) {
			String value = a_map.get(key);
			Element child = document.createElement(a_child_label);
			Text text_node = document.createTextNode(value);
			child.setAttribute("", key);
			child.appendChild(text_node);
			node.appendChild(child);
		}
		root.appendChild(node);
	}

	public Node addLongElement(String name, long value) {
		return addTextElement(name, value + "");
	}

	public Node addBooleanElement(String name, boolean value) {
		return addTextElement(name, value + "");
	}

	/**
	 * Appends the given node to the root
	 * 
	 * @param node
	 */
	public void appendNode(Node node) {
		root.appendChild(node);
	}

	public String toPrettyString() throws IOException {
		File temp = File.createTempFile(StringDecoder.decode(""), null);
		savePretty(temp);
		String ret = FileUtil.readFile(temp);
		temp.delete();
		return ret;
	}

}
