package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class serves as a wrapper around an XML document. It provides methods to
 * read a data from an XML file and help it manipulate the file. This class is
 * expected to be extended to provide file to object mapping, a.k.a OMR
 * (Object-Mapping-Relational).
 * 
 */
public class ConfigurationAdapter {

	/**
	 * Null until readConfig or readConfigFile parses successfully or a subclass assigns it; every
	 * method that creates or searches nodes dereferences it.
	 */
	protected Document document;

	/**
	 * Default constructor. To actually read a config file into a Document
	 * object, call readConfigFile() method
	 * 
	 * @see ConfigurationAdapter#readConfigFile
	 */
	protected ConfigurationAdapter() {
	}

	/**
	 * Adds a new element to the document. Only element nodes with values e.g.
	 * <Number>1234</Number> are to be added. Empty element nodes are not to be
	 * added because extraPadding() adds the new line character as well as any
	 * requested tabs for padding
	 * 
	 * @param parent
	 *            Parent element under which the new element is to be added
	 * @param elementName
	 *            Name of the new element. ChildElementName in the above example
	 * @param value
	 *            The value inside the element
	 * @param tabs
	 *            Number of tab spaces to be added for padding (indentation)
	 */
	protected void addElementWithValue(Element parent, String elementName, String value, int tabs) {
		// The document must already be loaded: createElement runs before extraPadding gets to its
		// own null check.
		Element child = document.createElement(elementName);

		child.appendChild(document.createTextNode(value));

		// The padding goes in before the child, so the element starts on its own line. For
		// example, tabs = 2 gives the line separator followed by two tabs. Nothing is added after
		// the child.
		parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
	}

	/**
	 * Creates an empty document object. It should only be called when the
	 * document object is null or if you want to salvage your document if
	 * something got messed up.
	 * 
	 * @return An empty document object
	 */
	protected Document createNewDocument() {
		// Nothing is parsed here, so the external-entity settings used by the read methods do not
		// apply. The result is not stored in document; the caller must assign it, and must handle
		// null on a configuration failure.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		} catch (ParserConfigurationException pce) {
			return null;
		}
	}

	/**
	 * Returns an extra text node where :
	 * <ul>
	 * <li>First character is a new line
	 * <li>Followed by the number of tab characters as specified by the tab
	 * argument
	 * </ul>
	 * 
	 * If the document object is null, then this method returns null. There is
	 * no point in adding extra padding simply because an empty document cannot
	 * be saved.
	 * 
	 * This method is useful when adding a node in a document. By default,
	 * Document's createElement() method does not add any padding. Thus the
	 * document ends up looking like a single line string instead of a properly
	 * formatted file
	 * 
	 * @param tabs
	 *            Number of tab characters (use '\t') to add for padding
	 * @return Node An XML text node or null if document object is null
	 */
	protected Node extraPadding(int tabs) {
		if (document == null) // Code further below will throw a null ptr
			return null; // exception so it's cleaner to return null

		StringBuffer textNode = new StringBuffer(512);
		textNode.append(TGlob.LINE_SEP);
		// A tabs value of zero or less yields just the line separator.
		for (int i = 0; i < tabs; i++) {
			textNode.append("\t");
		}

		return document.createTextNode(textNode.toString());
	}

	/**
	 * Go over the immediate children elements of a node and get the first child
	 * element that returns a string value. If it does not find any such child,
	 * it returns a blank string. This method is useful when a node has only one
	 * child element that is the text element containing the child node's string
	 * value.
	 * 
	 * @param node
	 *            The node for which child element node string value is to be
	 *            found
	 * @return String value of the child element
	 */
	protected String getEmbeddedNodeValue(Node node) {
		// Only direct children are examined. Whitespace-only text, such as the padding nodes
		// written by extraPadding, is skipped. The first non-blank value is returned untrimmed.
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (child.getNodeValue() != null && child.getNodeValue().trim().length() != 0) {
					return child.getNodeValue();
				}
			}
		}

		return "";
	}

	/**
	 * Find the first child element node with the specified element name that
	 * returns a string value and return it. If it does not find such a node, it
	 * returns a blank string. The search starts at the document element.
	 * 
	 * @param nodeName
	 *            Name of the node for which child element node string value is
	 *            to be found
	 */
	protected String getEmbeddedNodeValue(String nodeName) {
		// The search is limited to ten levels below the document element.
		Node node = goDeepAndGetElementNode(nodeName, 10);

		if (node == null)
			return "";

		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Unlike the Node overload, this returns the first text or CDATA child as it is, even
			// if it is whitespace only.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}

		return "";
	}

	/**
	 * Find the first child element node with the specified element name that
	 * returns a string value and return it. If it does not find such a node, it
	 * returns a blank string.
	 * 
	 * @param startingNode
	 *            The node to start looking for the named node from
	 * @param nodeName
	 *            Name of the node for which child element node string value is
	 *            to be found
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName) {
		// A null startingNode makes the search return null, so the result is "".
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);

		if (node == null)
			return "";

		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}

		return "";
	}

	/**
	 * Find the first child element node with the specified element name that
	 * returns a string value and return it. If it does not find such a node, it
	 * returns the default value
	 * 
	 * @param startingNode
	 *            The node to start looking for the named node from
	 * @param nodeName
	 *            Name of the node for which child element node string value is
	 *            to be found
	 * @param defaultValue
	 *            Default String value to return if node does not exist
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(startingNode, nodeName);

		// Blank or whitespace-only values fall back to the default, not just missing nodes.
		if (answer == null || answer.trim().length() == 0)
			answer = defaultValue;

		return answer;
	}

	/**
	 * This method is a wrapper around getEmbeddedNodeValue() where it tries
	 * converting the String value to an int and return it. If it fails because
	 * the node's value is non numeric, the default value is returned.
	 * 
	 * @param startingNode
	 *            The node to start looking for the named node from
	 * @param nodeName
	 *            Name of the node for which child element node string value is
	 *            to be found
	 * @param defaultValue
	 *            Default int value to return if node does not exist or node's
	 *            value is non nmueric
	 */
	protected int getEmbeddedNodeValueInt(Node startingNode, String nodeName, int defaultValue) {
		try {
			// parseInt does not trim. " 42" returns the default, and so does a missing node,
			// because "" fails to parse.
			return Integer.parseInt(getEmbeddedNodeValue(startingNode, nodeName));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * This method is a wrapper around getEmbeddedNodeValue() where it tries
	 * converting the String value to an int and return it. If it fails because
	 * the node's value is non numeric, the default value is returned.
	 * 
	 * @param nodeName
	 *            Name of the node for which child element node string value is
	 *            to be found
	 * @param defaultValue
	 *            Default int value to return if node does not exist or node's
	 *            value is non nmueric
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Method to find the element node with the specified name. It does a
	 * depth-first search on the given node to get the element node with the
	 * given name. If no such node is found it returns null.
	 * 
	 * <code>
	 * <node1>
	 * 	<node2>
	 * 		<node3>some</node3>
	 * 		<node4>node</node4>
	 * 	</node2>
	 * 	<node5>name</node5>
	 * 
	 * Calling this method with node4 and 2 as starting node and depth will lead
	 * to node1->node2->node4
	 * 
	 * </node1>
	 * </code>
	 * 
	 * @param startingNode
	 *            The node to start the search from
	 * @param nodeName
	 *            Name of the node being looked for
	 * @param depth
	 *            Number of levels deep to search in
	 */
	protected Node goDeepAndGetElementNode(Node startingNode, String nodeName, int depth) {
		// The starting node itself is never matched, only its descendants. depth 1 checks direct
		// children only, and each level of recursion decrements it. The search is depth-first in
		// document order, so a match deep in an earlier sibling's subtree wins over a shallower
		// match in a later sibling.
		if (startingNode == null)
			return null;

		if (depth <= 0)
			return null;

		NodeList children = startingNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node candidate = children.item(i);

			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				if (candidate.getNodeName().equals(nodeName)) {
					return candidate;
				} else {
					candidate = goDeepAndGetElementNode(candidate, nodeName, depth - 1);

					if (candidate != null)
						return candidate;
				}
			}
		}

		return null;
	}

	/**
	 * Method to find the element node with the specified name. It does a
	 * depth-first search on the given node to get the element node with the
	 * given name. If no such node is found it returns null. This method simply
	 * makes a call to the other form of the method to do the action
	 * 
	 * @param nodeName
	 *            Name of the node being looked for
	 * @param depth
	 *            Number of levels deep to search in
	 * 
	 * @see ConfigurationAdapter#goDeepAndGetElementNode(Node, String, int)
	 */
	protected Node goDeepAndGetElementNode(String nodeName, int depth) {
		// document must be non-null. If it has no root element, the search starts from null and
		// returns null.
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}

	/**
	 * Generates an XML string from the document and returns it
	 * 
	 * @return Document's XML string
	 */
	public String printDocument() {
		// serialize the document into a string
		StringWriter sWriter = new StringWriter();

		PrintWriter printWriter = new PrintWriter(sWriter);
		DOMWriter domWriter = new DOMWriter(printWriter);
		domWriter.print(document);
		// Closing flushes the PrintWriter's buffer into the StringWriter before toString reads it.
		printWriter.close();

		return sWriter.toString();
	}

	/**
	 * Reads the XML input from a stream and stores it internally as a Document
	 * object.
	 * 
	 * @return true if the input is read successfully, false otherwise
	 */
	protected boolean readConfig(InputStream input) {
		// first, create a new DocumentBuilderFactory instance
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Features only affect builders created after they are set, so this must come before
		// newDocumentBuilder.
		disableExternalEntities(factory);

		// try to parse config file
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// document changes only when parsing succeeds; on failure it keeps its previous value.
			// The stream is not closed here; the caller owns it.
			document = builder.parse(input);

			return true;
		} catch (ParserConfigurationException ex) {
			LoggingFW.log(40000, this, "Error reading XML input. " + ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(40000, this, "Error reading XML input. " + ex.getMessage());
		} catch (SAXException ex) {
			LoggingFW.log(40000, this, "Error reading XML input. " + ex.getMessage());
		}

		return false;
	}

	/**
	 * Reads the XML input from a file and stores it internally as a Document
	 * object.
	 * 
	 * @return true if the input is read successfully, false if an error occurs
	 *         while reading the input.
	 */
	protected boolean readConfigFile(String fileName) {
		// first, create a new DocumentBuilderFactory instance
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(factory);
		Exception x;

		if (fileName == null) {
			LoggingFW.log(30000, this, "Config file name is null. Cannot read");
			return false;
		}

		// try to parse config file
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new File(fileName));

			return true;
		}

		catch (SAXParseException spe) {

			// SAXParseException is a subclass of SAXException, so it must be caught first to
			// report the line and URI.
			System.out.println("\n** Parsing error" + ", line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
			System.out.println("   " + spe.getMessage());

			x = spe;
			// The stack trace printed is the wrapped cause when one exists, but the log still
			// receives the outer exception.
			if (spe.getException() != null)
				x = spe.getException();
			x.printStackTrace();

			LoggingFW.log(40000, this, "Error reading XML file", spe);
		} catch (SAXException sxe) {
			x = sxe;
			if (sxe.getException() != null)
				x = sxe.getException();
			x.printStackTrace();

			LoggingFW.log(40000, this, "Error reading XML file", sxe);
		} catch (ParserConfigurationException pce) {
			LoggingFW.log(40000, this, "Error reading XML file", pce);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "Error reading XML file", ioe);
		}

		return false;
	}

	/**
	 * Turns off resolution of external entities and external DTDs. Parsers
	 * that do not support these features are left as they are.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			// The features are set in order, so one that is not supported leaves the ones after it
			// unset.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ignored) {
		}
	}

	/**
	 * Saves the document into the specified file
	 * 
	 * @param xmlFileName
	 *            The file to which the document is to be saved to
	 * @return boolean True if the document is saved successfully, false if any
	 *         error occurs while the save is in progress
	 */
	public boolean saveDocument(String xmlFileName) {
		// An existing file is first renamed to a backup named with "_B" and a random number from
		// TGlob between 1000 and 10000, e.g. config.xml_B4821. On error, finally deletes the new
		// output and renames the backup back; on success, the backup is deleted. If no file
		// existed, there is no backup to restore.
		File lastGoodFile = new File(xmlFileName);
		File backupFile = new File(xmlFileName + "_B" + TGlob.getARandomInt(1000, 10000));
		boolean errorOccurred = false;

		if (lastGoodFile.exists())
			lastGoodFile.renameTo(backupFile);

		try {
			FileOutputStream fStream = new FileOutputStream(xmlFileName);

			PrintWriter printWriter = new PrintWriter(fStream);
			try {
				DOMWriter domWriter = new DOMWriter(printWriter);
				// Catching here lets both streams still be closed below before finally inspects
				// errorOccurred.
				domWriter.print(document);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				errorOccurred = true;
			}

			printWriter.close();
			fStream.close();
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000, this, fnfe.getMessage(), fnfe);
			errorOccurred = true;
			return false;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			errorOccurred = true;
			return false;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errorOccurred = true;
			return false;
		} finally {
			if (errorOccurred) {
				lastGoodFile.delete();
				backupFile.renameTo(lastGoodFile);
			} else
				backupFile.delete();
		}

		return true;
	}

	// ---- members the callers of 017_commons use ----

	protected void addElementWithValue(Element parent, String elementName, String value) {
		addElementWithValue(parent, elementName, value, 1);
	}

	/** Adds an element whose value is the password, scrambled (TGlob.encryptPasswordV2) */
	protected Node addPasswordElement(Element parent, String elementName, String clearText) {
		Element child = document.createElement(elementName);
		String scrambled;
		try {
			scrambled = TGlob.encryptPasswordV2(clearText);
		} catch (com.velronia.commons.exception.VelroniaException e) {
			scrambled = "";
		}
		child.appendChild(document.createTextNode(scrambled));
		parent.appendChild(extraPadding(1));
		parent.appendChild(child);
		return child;
	}

	/** @return the clear text of a value written by addPasswordElement; null when the node is missing or unreadable */
	protected String getEmbeddedPassword(Node startingNode, String nodeName) {
		String scrambled = getEmbeddedNodeValue(startingNode, nodeName, null);
		if (scrambled == null || scrambled.length() == 0) return scrambled;
		try {
			return TGlob.decryptPasswordV2(scrambled);
		} catch (com.velronia.commons.exception.VelroniaException e) {
			LoggingFW.log(30000, this, "Unable to read the value of " + nodeName);
			return null;
		}
	}

	protected boolean isNodeFound(String nodePath) {
		return document != null && goDeepAndGetElementNode(nodePath, 10) != null;
	}

	/** Appends the attribute's value to result; @return false when the node or the attribute is missing */
	protected boolean getAttributeValue(Node node, String attrName, StringBuffer result) {
		if (!(node instanceof Element) || !((Element) node).hasAttribute(attrName)) return false;
		result.append(((Element) node).getAttribute(attrName));
		return true;
	}

	protected long getEmbeddedNodeValueLong(String nodeName, long defaultValue) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	protected long getEmbeddedNodeValueLong(Node startingNode, String nodeName, long defaultValue) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(startingNode, nodeName));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	protected String getEmbeddedNodeValue(String nodeName, String defaultValue) {
		String v = getEmbeddedNodeValue(nodeName);
		return v == null || v.length() == 0 ? defaultValue : v;
	}

	protected boolean readConfigFile(File file) {
		return readConfigFile(file == null ? null : file.getAbsolutePath());
	}

	/** Saves the document, first keeping the file it replaces as NAME.bak */
	public boolean saveDocumentWithBackup(String xmlFileName) {
		File current = new File(xmlFileName);
		if (current.exists()) {
			try {
				TGlob.fileCopy(current, new File(xmlFileName + ".bak"));
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Unable to back up " + xmlFileName + ". " + e.getMessage());
			}
		}
		return saveDocument(xmlFileName);
	}

	/** Saves the document indented; @return false when it cannot be written */
	public boolean savePretty(File file) {
		try {
			javax.xml.transform.Transformer tr = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
			tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			tr.transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(file));
			return true;
		} catch (javax.xml.transform.TransformerException e) {
			LoggingFW.log(40000, this, "Unable to save " + file + ". " + e.getMessage());
			return false;
		}
	}
}
