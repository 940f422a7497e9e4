package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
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

/**
 * Base class for classes that read and write XML configuration files using the DOM API.
 */
public class ConfigurationAdapter {
	/**
	 * Set by readConfig after a successful parse. The search and build methods use it, so it must
	 * be non-null before they are called.
	 */
	protected Document document;

	protected ConfigurationAdapter() {
	}

	/**
	 * adds the element with the specified value into the existing node.
	 */
	protected void addElementWithValue(Element parent, String elementName, String value, int tabs) {
		Element child = document.createElement(elementName);
		child.appendChild(document.createTextNode(value));
		// The padding goes before the child, so each added element appears on a new, indented
		// line.
		parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
	}

	/**
	 * Creates a new config document and returns it, in case of error the return value is null.
	 */
	protected Document createNewDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder(); // can throw this exception too
			return builder.newDocument();
		} catch (ParserConfigurationException pce) {
			return null;
		}
	}

	protected Node extraPadding(int tabCount) {
		if (document == null) {
			return null;
		}
		// The padding is a line separator followed by tabCount tabs. For example, tabs=2 gives
		// LINE_SEP + "\t\t", so the next element starts on its own indented line.
		StringBuffer textNode = new StringBuffer(512);
		textNode.append(TGlob.LINE_SEP);
		for (int i = 0; i < tabCount; i++) {
			textNode.append("\t");
		}
		return document.createTextNode(textNode.toString());
	}

	/**
	 * it looks at the direct children of the given node for text/CDATA nodes, first one with
	 * non-empty value is returned, if none found then a blank string is returned.
	 */
	protected String getEmbeddedNodeValue(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Whitespace-only text, such as the padding from extraPadding, is skipped so the
				// real value is found.
				if (child.getNodeValue() != null && child.getNodeValue().trim().length() != 0) {
					return child.getNodeValue();
				}
			}
		}
		return "";
	}

	/**
	 * Searches the document, starting at the document element, for the first element with the
	 * given name and returns the value of its first text/CDATA child.
	 * 
	 * @param nodeName
	 *            the name of the element to search for
	 * @return the value of the first text/CDATA child, or a blank string if none is found
	 */
	protected String getEmbeddedNodeValue(String nodeName) {
		Node node = goDeepAndGetElementNode(nodeName, 10);
		if (node == null) {
			return "";
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Unlike the single-node overload, this returns the first text or CDATA child even
			// when it is only whitespace.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Searches below startingNode for the first element with the given name and returns the
	 * value of its first text/CDATA child.
	 * 
	 * @param startingNode
	 *            the node whose descendants are searched for nodeName
	 * @return the value of the first text/CDATA child, or a blank string if none is found
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName) {
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node == null) {
			return "";
		}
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
	 * Same as getEmbeddedNodeValue(Node startingNode, String nodeName), except that this method
	 * returns a default value if nodeName is not found. The default value is returned when one of
	 * the following conditions is met:
	 * <ul>
	 * <li> nodeName is not found, or
	 * <li> nodeName found, but the value has no text node, or
	 * <li> nodeName found, but the value of the text node is null or blank
	 * </ul>
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(startingNode, nodeName);
		// A whitespace-only answer also falls back to defaultValue.
		if ((answer == null) || (answer.trim().length() == 0)) {
			return defaultValue;
		}
		return answer;
	}

	/**
	 * same as the other method, only difference is that the value is converted into an integer and
	 * returned
	 */
	protected int getEmbeddedNodeValueInt(Node startingNode, String nodeName, int defaultValue) {
		try {
			// A missing node gives "", which parseInt rejects, so defaultValue is returned. A
			// value with surrounding spaces is rejected the same way, because it is not trimmed.
			return Integer.parseInt(getEmbeddedNodeValue(startingNode, nodeName));
		} catch (NumberFormatException ex) {
			// means the node's value was not a valid integer
			return defaultValue;
		}
	}

	/**
	 * same as the other method, only difference is that the value is converted into an integer and
	 * returned
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			// means the node's value was not a valid integer
			return defaultValue;
		}
	}

	/**
	 * this function tries to look for a child node with the specified nodeName recursively up to
	 * 'depth' levels to prevent 'stack over flow' errors, if it is not found it returns null. it
	 * returns the found node
	 */
	protected Node goDeepAndGetElementNode(Node startingNode, String nodeName, int depth) {
		if (startingNode == null) {
			return null;
		}
		// With depth 10, matches are found from the start node's children (level 1) down to level
		// 10. Anything deeper is treated as not found.
		if (depth <= 0) {
			return null;
		}
		Node candidate;
		NodeList children = startingNode.getChildNodes();
		// The search is depth first in document order, so a match deep inside an earlier sibling
		// wins over a direct child that comes later. The children of a matching element are not
		// searched.
		for (int i = 0; i < children.getLength(); i++) {
			candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				if (candidate.getNodeName().equals(nodeName)) {
					return candidate;
				}
				candidate = goDeepAndGetElementNode(candidate, nodeName, depth - 1);
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null; // no matching element found
	}

	/**
	 * Same as the other method. But here search begins with the document element. Just a shortcut
	 */
	protected Node goDeepAndGetElementNode(String nodeName, int depth) {
		// Requires the document to be set, because getDocumentElement is called on it directly.
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}

	public String printDocument() {
		StringWriter sWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(sWriter);
		XmlWriter domWriter = new XmlWriter(printWriter);
		domWriter.writeNode(document);
		printWriter.close();
		return sWriter.toString();
	}

	/**
	 * Reads a file specified as an InputStream. Returns true if successful, false otherwise
	 */
	protected boolean readConfig(InputStream input) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed config
		try {
			// If the parser rejects these features, the error is ignored and parsing goes ahead
			// with the parser's defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// parser does not support these features
		}
		try {
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			// The document field changes only when the parse succeeds. On failure the previously
			// loaded document is kept.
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
	 * Read the config file with the given name
	 */
	protected boolean readConfigFile(String fileName) {
		// A null name is logged and reported as false rather than passed to FileInputStream.
		if (fileName == null) {
			LoggingFW.log(30000, this, "Config file name is null. Cannot continue reading.");
			return false;
		}

		try {
			return readConfig(new FileInputStream(fileName));
		} catch (FileNotFoundException ex) {
			LoggingFW.log(30000, this, "Config file " + fileName + " not found. Cannot continue reading.");
			return false;
		}
	}

	public boolean saveDocument(String xmlFileName) {
		FileOutputStream fStream;
		// the existing file is kept as a backup and restored if writing the new one fails
		File lastGoodFile = new File(xmlFileName);
		// The backup name is the original plus "_B" and a number from TGlob.getARandomInt(1000,
		// 10000), for example config.xml_B4821. If the file did not exist, no backup is made.
		File backupFile = new File(xmlFileName + "_B" + TGlob.getARandomInt(1000, 10000));
		if (lastGoodFile.exists()) {
			lastGoodFile.renameTo(backupFile);
		}
		boolean errorOccurred = false;
		try {
			fStream = new FileOutputStream(xmlFileName);
			PrintWriter printWriter = new PrintWriter(fStream);
			try {
				XmlWriter domWriter = new XmlWriter(printWriter);
				domWriter.writeNode(document);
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
			} else {
				backupFile.delete();
			}
		}
		return true;
	}

	/**
	 * Print errors are logged and whatever was written is still returned. "" is returned only if
	 * an exception escapes.
	 */
	public String saveDocumentToString() {
		try {
			StringWriter fStream = new StringWriter();
			PrintWriter printWriter = new PrintWriter(fStream);
			try {
				XmlWriter domWriter = new XmlWriter(printWriter);
				domWriter.writeNode(document);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			printWriter.close();
			fStream.close();
			return fStream.toString();
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000, this, fnfe.getMessage(), fnfe);
			return "";
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return "";
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		}
	}

}
