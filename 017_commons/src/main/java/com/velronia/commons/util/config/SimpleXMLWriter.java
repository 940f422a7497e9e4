package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Use this class to write XML string
 * 
 */
public class SimpleXMLWriter extends ConfigurationAdapter {
	
	/**
	 * The root element that all added nodes go into.
	 */
	private Element theRootNode;

	/**
	 * Constructor that takes in the root node name
	 * 
	 * @param rootNodeName
	 */
	public SimpleXMLWriter(String rootNodeName) {
		

		// This creates a new document with one root element, and every add* method appends under
		// that root.
		document = createNewDocument();
		theRootNode = document.createElement(rootNodeName);
		document.appendChild(theRootNode);
		
	}
	/**
	 * Constructor that allows you to plug into a preexisting doc
	 * 
	 * @param document
	 * @param parentNode
	 * @param rootNodeName
	 */
	public SimpleXMLWriter(Document document, Node parentNode, String rootNodeName) {

		// The root is created in the given document and attached immediately, so parentNode must
		// belong to that same document, or DOM throws WRONG_DOCUMENT_ERR.
		this.document = document;
		theRootNode = document.createElement(rootNodeName);
		parentNode.appendChild(theRootNode);
		
	}

	/**
	 * Appends the root node of this writer to the given parent node.
	 * 
	 * @param parentNode
	 */
	public void appendTo(Node parentNode) {
		// If the root already has a parent, DOM removes it from there first, so this moves the
		// root rather than copying it.
		parentNode.appendChild(theRootNode);
	}

	/**
	 * Use this to quickly add a boolean node. The boolean value 
	 * will be added as String
	 * 
	 * 
	 * @param nodeName Name of the new node
	 * @param val boolean value
	 * @return
	 */
	public Node addBooleanNode(String nodeName, boolean val) {
		// The value is written as "true" or "false".
		return addTextNode(nodeName, val + "");
	}

	/**
	 * Use this to quickly add a CDATA node to the root node
	 * 
	 * @param nodeName  Name of the new node
	 * @param val String value to be put into the new node or blank if null
	 * @return
	 */
	public Node addCDataNode(String nodeName, String val) {
		
		// A null value becomes an empty element instead of a failure.
		if (val == null) {
			val = "";
		}
		
		Node aNode = document.createElement(nodeName);
		aNode.appendChild(document.createCDATASection(val));
		theRootNode.appendChild(aNode);
		
		return aNode;
	}
	
	/**
	 * Use this to quickly add a encrypted password node
	 * 
	 * @param nodeName
	 * @param text Will be encrypted
	 * @return
	 */
	public Node addEncryptedTextNode(String nodeName, String text) {
		
		// A null value becomes "" before it is passed to addPasswordElement.
		if (text == null) {
			text = "";
		}
		
		return addPasswordElement(theRootNode, nodeName, text);
		
	}

	/**
	 * Use this to add an integer (or long) node into XML
	 * 
	 * @param nodeName
	 * @param val
	 * @return
	 */
	public Node addIntNode(String nodeName, long val) {
		// The value is written in decimal, e.g. -42 becomes "-42".
		return addTextNode(nodeName, val + "");
	}
	
	/**
	 * Use this to convert a java list of strings into XML structure.
	 * 
	 * @param parentNodeName Name of the parent node
	 * @param childNodeName Name of the child nodes
	 * 
	 * @param sList Strings to add
	 */
	public void addStringListNode (String parentNodeName, String childNodeName, List<String> sList){
		addStringListNode(parentNodeName, childNodeName, sList, false);
	}
	
	/**
	 * Use this to convert a java list of strings into XML structure.
	 * 
	 * @param parentNodeName Name of the parent node
	 * @param childNodeName Name of the child nodes
	 * 
	 * @param sList Strings to add
	 * @param useCDATA To use CDATA section or not
	 */
	public void addStringListNode (String parentNodeName, String childNodeName, List<String> sList, boolean useCDATA){
		// The parent element is built detached and attached to the root only after all children
		// are added. An empty list gives an empty parent, and a null list throws
		// NullPointerException.
		Element papa = document.createElement(parentNodeName);
		
		for (String oneValue:sList){
			Node child = document.createElement(childNodeName);
			
			if (useCDATA)
				child.appendChild(document.createCDATASection(oneValue));
			else
				child.appendChild(document.createTextNode(oneValue));
			
			papa.appendChild(child);			
		}
		
		// Attach the completed list to the root node
		theRootNode.appendChild(papa);
	}
	
	/**
	 * Add a map as a parent node whose children hold the values and carry the
	 * keys in an "id" attribute
	 * 
	 * @param parentNode
	 * @param childNodeName
	 * @param aMap
	 */
	public void addHashtableNode (String parentNode, String childNodeName, Map<String, String> aMap){
		
		Element papa = document.createElement(parentNode);
		
		// Children follow the map's iteration order, which a Hashtable does not define. Each key
		// goes into an "id" attribute, which SimpleXMLReader.getHashtableNode reads back.
		Iterator<String> it = aMap.keySet().iterator();
		
		while (it.hasNext()){
			String oneKey = it.next();
			String oneVal = aMap.get(oneKey);
			Element child = document.createElement(childNodeName);
			Text valNode = document.createTextNode(oneVal);
			
			child.setAttribute("id", oneKey);
			child.appendChild(valNode);
			
			papa.appendChild(child);			
		}
		
		theRootNode.appendChild(papa);

	}

	/**
	 * Use this to quickly add a node to the root node
	 * 
	 * @param nodeName   Name of the new node
	 * @param val String value to be put into the new node or blank if null
	 * @return
	 */
	public Node addTextNode(String nodeName, String val) {
		
		if (val == null) {
			val = "";
		}
		
		Node aNode = document.createElement(nodeName);
		aNode.appendChild(document.createTextNode(val));
		theRootNode.appendChild(aNode);
		
		return aNode;
	}

	/**
	 * The XML is produced by saving through a temporary file, so the string is exactly what
	 * savePretty writes.
	 */
	public String getXmlString() throws IOException {
	
		File aTempFile = File.createTempFile("justATemp", null);
		savePretty(aTempFile);
		
		String xml = TGlob.getFileContents(aTempFile);
		aTempFile.delete();
		return xml;
		
		
		
	}
	
}
