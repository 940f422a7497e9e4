package com.velronia.commons.util.config;

import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Base class for XML based configuration files. Reads an XML file into a DOM
 * document, looks up values in it, adds elements and saves it back to disk.
 */

public class XmlConfigFile implements javax.xml.transform.ErrorListener {

	protected String lastError;
	protected boolean allowExternalDtd = false;

	protected Document document;
	public static final String GLOBAL_XML_ENCODING = "";

	private final static String placeholderText = "";
	private final static String placeholderLabel = "";

	protected int getEmbeddedNodeValueInt(Node parentNode, String nodeName, int defaultValue) {
		String v = getEmbeddedNodeValue(parentNode, nodeName);
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return (defaultValue);
		}
	}

	// Error Listener interface implementation

	public void error(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, unnamed.F.c("") + exception.getMessageAndLocation());
	}

	private final static String placeholderValue = "";

	/**
	 * Use java reflection API to dump an objects content.
	 */
	@SuppressWarnings("unused")
	protected static void objectToXml(Document document, Object object) {

		Method methods[] = object.getClass().getMethods();
		String methodName;

		// Generic
		String value;

		for (int i = 0; i < methods.length; i++)
			if ((methodName = methods[i].getName()).startsWith(unnamed.F.c(""))) {
				try {
					Class parameters[] = methods[i].getParameterTypes();
					Object arguments[] = { unnamed.F.c("") };
					String propertyName = methodName.substring(3);
					methods[i].invoke(object, arguments);
					System.out.println(unnamed.F.c("") + propertyName);
				}

				catch (Exception e) {
					System.out.println(unnamed.F.c("") + e.getMessage());
				}
			}

		for (int i = 0; i < methods.length; i++)
			if ((methodName = methods[i].getName()).startsWith(unnamed.F.c(""))) {
				try {
					Object noArguments[] = null;
					String currentNode = methodName.substring(3);
					value = methods[i].invoke(object, noArguments).toString();
					System.out.println(currentNode + unnamed.F.c("") + value);
				}

				catch (Exception e) {
					System.out.println(unnamed.F.c("") + e.getMessage());
				}
			}
	}

	protected long getEmbeddedNodeValueLong(Node parentNode, String nodeName, int defaultValue) {
		String v = getEmbeddedNodeValue(parentNode, nodeName);
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return (defaultValue);
		}
	}

	/**
	 * Returns XML snippet (a deeper non-empty part of the XML structure)
	 * 
	 * @return The XML of the deeper node
	 */

	public String getDeeperXml(String deeperNodeName, boolean dontEnforceAllowExternalDtdSetting) {
		if (document == null)
			return ("");
		return (getDeeperXml(document, deeperNodeName, dontEnforceAllowExternalDtdSetting));
	}

	/**
	 * Add XML element to the current level.
	 * 
	 * @param parent
	 * @param elementName
	 * @param elementValue
	 * @param numberOfExtraPaddings
	 * @return
	 */
	protected Element addElementWithValue(Element parent, String elementName, String elementValue, int numberOfExtraPaddings) {

		Element element = document.createElement(elementName);
		element.appendChild(document.createTextNode(elementValue));
		if (numberOfExtraPaddings > 0)
			parent.appendChild(extraPadding(numberOfExtraPaddings));
		parent.appendChild(element);
		return (element);
	}

	/**
	 * Saves the XML tree into an XML file; over writes the existing file.
	 * 
	 * @return false If fails to save XML file successfully.
	 */
	public boolean saveDocument(String fileName) {

		// Save the original file, just in case
		boolean problemSaving = false;
		File newFile = new File(fileName);
		File originalFile = new File(fileName + unnamed.F.c("") + CommonUtil.randomInt(1000, 10000));
		if (newFile.exists()) {
			newFile.renameTo(originalFile);
		}

		try {
			File file = new File(fileName);
			PrintWriter printWriter = new PrintWriter(file, XmlWriter.getEncoding());

			try {
				if (System.getProperty("") != null)
					XmlWriter.setEncoding(System.getProperty(""));

				new XmlWriter(printWriter).writeNode(document);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				problemSaving = true;
			}

			printWriter.close();
			setFilePermissions(file);

			return (true);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			problemSaving = true;
			return (false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			problemSaving = true;
			return (false);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			problemSaving = true;
			return (false);
		} finally {
			if (problemSaving) {
				// Delete the corrupted file
				newFile.delete();

				// Restore the backup
				originalFile.renameTo(newFile);
			} else
				originalFile.delete();
		}
	}

	/**
	 * Returns the printed document
	 * 
	 * @return
	 */
	public String printDocument() {

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		new XmlWriter(printWriter).writeNode(document);
		printWriter.close();
		return (writer.toString());
	}

	/**
	 * Does pretty much the same thing as save document except that it records the
	 * owner of the original file, writes a new file and attempts to get the file
	 * ownership same as the original file.
	 * <p>
	 * 
	 * @param fileName    Name of file to save
	 * @param permissions Not used
	 */
	public boolean saveDocumentWithBackup(String fileName, boolean permissions) {

		boolean saveStatus;
		boolean saveOwner = false;

		File file = new File(fileName);
		FileOperations fo = FileSystemProbe.createOperations();
		try {
			if (file.exists())
				saveOwner = fo.recordOwner(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + e.getMessage());
		}

		saveStatus = saveDocument(fileName);

		// Give the new file the owner recorded earlier
		if (saveStatus && saveOwner) {

			try {
				fo.restoreOwner(file);
			} catch (IOException e) {
				LoggingFW.log(30000, this, unnamed.F.c("") + e.getClass().getName()
						+ unnamed.F.c("") + fileName + unnamed.F.c("") + e.getMessage());
			}
		}
		return (saveStatus);
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
	}

	/**
	 * Returns the XML tree as a string
	 * 
	 * @return
	 */

	public String savePretty(Node startNode) {

		return (savePretty(startNode, false));
	}

	/**
	 * Similar to saveDocument except its return the string rather than saving it to
	 * a file
	 * 
	 * @return The String that was generated due to the save process
	 */
	public String saveDocumentToString() {
		PrintWriter printWriter = null;
		StringWriter writer = null;

		try {

			writer = new StringWriter();
			printWriter = new PrintWriter(writer);

			try {
				new XmlWriter(printWriter).writeNode(document);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

			printWriter.close();
			writer.close();
			return (writer.toString());
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return ("");
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return ("");
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return ("");
		}
	}

	public List<Node> getChildrenNode(String nodeName) {

		Node node;
		NodeList list;
		List<Node> nodes = new ArrayList<Node>();
		if ((node = goDeepAndGetElementNode(nodeName, 20)) == null)
			return (nodes);

		list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {

			Node nd = list.item(i);
			if (nd.getNodeType() == Node.ELEMENT_NODE)
				nodes.add(nd);
		}
		return (nodes);
	}

	/**
	 * Sets an attribute
	 * 
	 * @param node
	 * @return
	 */
	protected boolean setAttributeValue(Node node, String name, String value) {

		if (node instanceof Element) {
			((Element) node).setAttribute(name, value);
			return (true);
		}
		return (false);
	}

	protected XmlConfigFile() {
	}

	protected Element addPasswordElement(Element parent, String elementName, String elementValue) {

		Element element;
		if (elementValue == null)
			elementValue = "";
		elementValue = CommonUtil.padAndEncode(elementValue, 16);

		if (elementValue.indexOf('\n') > 0)
			element = addCDATAElementWithValue(parent, elementName, elementValue);
		else
			element = addElementWithValue(parent, elementName, elementValue);
		element.setAttribute("", unnamed.F.c(""));
		return (element);
	}

	/**
	 * If a previously unsuccessful document save or some other failure leads to a
	 * backup, then try to restore previous state
	 * 
	 * @param directoryName Path of the file whose backup should be restored
	 */
	protected void restoreLastBackup(String directoryName) {

		boolean interimFilesExist;

		File srcFile = new File(directoryName + unnamed.F.c(""));
		File destFile = new File(directoryName);
		interimFilesExist = srcFile.exists();
		if (interimFilesExist) {
			LoggingFW.log(10000, this, unnamed.F.c("") + directoryName);
			// Destination file exists. If deleting fails, we'll log an error
			if (destFile.exists()) {
				if (!destFile.delete()) {
					LoggingFW.log(40000, this, unnamed.F.c(""));
					return;
				}
			}

			if (srcFile.renameTo(destFile)) {
				LoggingFW.log(20000, this, unnamed.F.c(""));
				return;
			}

			LoggingFW.log(40000, this, unnamed.F.c(""));
		}

	}

	/**
	 * Backs up the original file, saves the document and removes the backup once
	 * the save succeeded.
	 */
	public boolean saveDocumentWithBackup(String fileName) {

		boolean saveStatus;
		File srcFile;

		srcFile = backupOriginal(fileName);
		saveStatus = saveDocument(fileName);

		if (saveStatus) {
			srcFile.delete();
			LoggingFW.log(10000, this, unnamed.F.c("") + fileName);
			return (true);
		}

		LoggingFW.log(10000, this, unnamed.F.c(""));
		return (false);
	}

	/**
	 * Find out if a node has content under it
	 * 
	 * @param rootNode
	 * @param nodeName
	 * @return
	 */
	protected boolean isNodeFound(Node rootNode, String nodeName) {

		Node node = goDeepAndGetElementNode(rootNode, nodeName, 10);
		if (node == null)
			return (false);

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				return (true);
		}
		return (false);
	}

	/**
	 * Reads the XML file and loads the XML into DOM.
	 * 
	 * @return True if the read is successful
	 */
	protected boolean readConfig(InputStream inputStream) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {

			// Reject external DTDs unless they are allowed
			boolean reject = System.getProperty(unnamed.F.c(""), unnamed.F.c(""))
					.equalsIgnoreCase(unnamed.F.c(""));
			if (!allowExternalDtd && reject) {
				factory.setFeature(unnamed.F.c(""), true);
			}
			if (!allowExternalDtd) {
				// Never resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}

			builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);
		} catch (SAXParseException e) {
			String err_message = e.getMessage();
			String msg = "";
			if (err_message != null && err_message.toLowerCase().contains(unnamed.F.c("")))
				msg = unnamed.F.c("");
			LoggingFW.log(40000, this, unnamed.F.c("") + msg + err_message, e);
			lastError = e.getMessage();
			lastException = e;
			return (false);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage(), e);
			lastError = e.getMessage();
			lastException = e;
			return (false);
		}
		return (true);
	}

	protected Node goDeepAndGetElementNode(String nodeName, int maxLevel) {

		Node root = document.getDocumentElement();
		return (goDeepAndGetElementNode(root, nodeName, maxLevel));
	}

	/**
	 * Tells if a node exists under the root
	 * 
	 * @param nodeName
	 * @return
	 */
	protected boolean isNodeFound(String nodeName) {

		if (document == null)
			return (false);
		return (isNodeFound(document.getDocumentElement(), nodeName));
	}

	/**
	 * Returns the content of a node that has no subchildren
	 * 
	 * @param parentNode
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node parentNode) {

		NodeList list;
		Node nd;
		String v = null;
		list = parentNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			nd = list.item(i);
			if ((nd.getNodeType() == Node.TEXT_NODE || nd.getNodeType() == Node.CDATA_SECTION_NODE)
					&& nd.getNodeValue() != null && nd.getNodeValue().trim().length() != 0) {
				v = nd.getNodeValue();
				break;
			}
		}
		if (v == null)
			return ("");
		return (v);
	}

	/**
	 * Get value from this node as int
	 * 
	 * @param nodeName
	 * @return
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue) {
		String v = getEmbeddedNodeValue(nodeName);
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return (defaultValue);
		}
	}

	/**
	 * Returns the content of a node that has no subchildren
	 * 
	 * @param rootNode      Root of the search
	 * @param childNodeName Name of the child node to be searched
	 * @param defaultValue  A default value to return if the node is not found
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node rootNode, String childNodeName, String defaultValue) {

		String v = getEmbeddedNodeValue(rootNode, childNodeName);
		if (v == null || v.trim().length() == 0)
			return defaultValue;
		return (v);
	}

	/**
	 * Reads the XML file and loads the XML into DOM.
	 * 
	 * @return True if the read is successful
	 */
	protected boolean readConfigFile(String xmlFileName) {

		if (xmlFileName == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			return (false);
		}
		return (readConfigFile(new File(xmlFileName)));
	}

	/**
	 * Returns the content of a node that has no subchildren
	 * 
	 * @param rootNode
	 * @param childNodeName
	 * @return
	 */
	protected String getEmbeddedPassword(Node rootNode, String childNodeName) {

		Node node;
		String password;

		if ((node = goDeepAndGetElementNode(rootNode, childNodeName, 10)) == null)
			return ("");

		password = getEmbeddedNodeValue(rootNode, childNodeName);
		String isEncrypted = ((Element) node).getAttribute("");

		if (isEncrypted != null && isEncrypted.equalsIgnoreCase(unnamed.F.c(""))) {
			try {
				password = CommonUtil.trimCharsFromEnds(password, 16);
			} catch (Throwable t) {
				LoggingFW.log(30000, this, unnamed.F.c("") + childNodeName
						+ unnamed.F.c(""));
				return ("");
			}
		}

		return (password);
	}

	/**
	 * Reads the XML file and loads the XML into DOM.
	 * 
	 * @return True if the read is successful
	 */
	protected boolean readConfigFile(File xmlFile) {

		if (xmlFile == null) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
			return (false);
		}

		InputStream stream;
		try {
			stream = new BufferedInputStream(new FileInputStream(xmlFile));
			boolean status = readConfig(stream);
			try {
				stream.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			return (status);
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.F.c("") + xmlFile.getPath()
					+ unnamed.F.c(""));
		}
		return (false);
	}

	/**
	 * Returns a string representation of an available error (if the XML read/use
	 * operation failed).
	 * 
	 * @return
	 */
	public String getLastError() {
		return (lastError);
	}

	// Error Listener interface implementation

	public void fatalError(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, unnamed.F.c("") + exception.getMessageAndLocation());
	}

	/**
	 * Returns the last exception (if the XML read/use operation failed).
	 * 
	 * @return
	 */
	public Throwable getLastException() {
		return lastException;
	}

	protected Throwable lastException;

	/**
	 * Content of a node that has no subchildren
	 * 
	 * @param childNodeName
	 * @return
	 */
	protected String getEmbeddedNodeValue(String childNodeName) {

		Node nd;
		NodeList list;

		if ((nd = goDeepAndGetElementNode(childNodeName, 10)) == null)
			return ("");

		list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			nd = list.item(i);
			if (nd.getNodeType() == Node.TEXT_NODE || nd.getNodeType() == Node.CDATA_SECTION_NODE)
				return (nd.getNodeValue());
		}
		return ("");
	}

	/**
	 * Decide if we allow external Dtd in XML files
	 * 
	 * @param allowExternalDtd
	 */
	public void setAllowExternalDtd(boolean allowExternalDtd) {
		this.allowExternalDtd = allowExternalDtd;
	}

	/**
	 * Get content of a node that has no subchildren
	 * 
	 * @param childNodeName Name of the node whose content we want to get
	 * @param defaultValue  Default text to return
	 * @return Node value or the default value
	 */
	protected String getEmbeddedNodeValue(String childNodeName, String defaultValue) {

		String v = getEmbeddedNodeValue(childNodeName);
		if (v == null || v.trim().length() == 0)
			return (defaultValue);
		return (v);
	}

	/**
	 * Returns the DOM Document
	 * 
	 * @return
	 */
	public Document getDocument() {
		return (document);
	}

	/**
	 * Add a new line and enough space to align empty text/cdata sections.
	 * 
	 * @param n
	 */
	protected Node extraPadding(int n) {

		if (document == null)
			return null;
		
		// Start with a line separator, then add the padding
		int i = 0;
		StringBuffer s = new StringBuffer(512);
		s.append(CommonUtil.LINE_SEPARATOR);
		while (i < n) {
			i++;
			s.append(unnamed.F.c(""));
		}

		return (document.createTextNode(s.toString()));
	}

	/**
	 * Add XML element to the current level.
	 * 
	 * @param parent
	 * @param elementName
	 * @param elementValue
	 * @return
	 */
	protected Element addElementWithValue(Element parent, String elementName, String elementValue) {

		if (elementValue == null)
			elementValue = "";
		return (addElementWithValue(parent, elementName, elementValue, 0));
	}

	/**
	 * Returns the content of a node that has no subchildren
	 * 
	 * @param rootNode
	 * @param childNodeName
	 * @return
	 */
	public String getEmbeddedNodeValue(Node rootNode, String childNodeName) {

		Node nd;
		NodeList list;

		if ((nd = goDeepAndGetElementNode(rootNode, childNodeName, 10)) == null)
			return ("");

		list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			nd = list.item(i);
			if (nd.getNodeType() == Node.TEXT_NODE || nd.getNodeType() == Node.CDATA_SECTION_NODE)
				return (nd.getNodeValue());
		}
		return ("");
	}

	protected Document createNewDocument() {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			return (builder.newDocument());
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * Returns the attribute value
	 * 
	 * @param node
	 * @return
	 */
	public boolean getAttributeValue(Node node, String attrName, StringBuffer value) {

		if (node == null)
			return false;

		Element element = (Element) node;

		if (element.hasAttribute(attrName)) {
			value.append(element.getAttribute(attrName));
			return (true);
		}
		return (false);
	}

	/**
	 * Same as saveDocumentWithBackup except that it saves the file in pretty
	 * format.
	 */
	public boolean saveDocumentWithBackupPretty(String fileName) {

		boolean saveStatus;
		File srcFile;

		srcFile = backupOriginal(fileName);
		saveStatus = savePretty(new File(fileName));
		if (saveStatus) {
			srcFile.delete();
			LoggingFW.log(10000, this, unnamed.F.c("") + fileName);
			return (true);
		}

		LoggingFW.log(10000, this, unnamed.F.c(""));
		return (false);
	}

	protected long getEmbeddedNodeValueLong(String nodeName, int defaultValue) {
		String v = getEmbeddedNodeValue(nodeName);
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return (defaultValue);
		}
	}

	/**
	 * Adds a container element to the root node holding one child element per
	 * parameter. Encrypted parameters are stored as password elements, multi line
	 * values as CDATA.
	 */
	protected Element addParameters(Element rootNode, List<ConfigParameter> parameters) {

		Element element;
		Element tmpElement;

		element = document.createElement("");

		for (ConfigParameter parameter : parameters) {

			if (parameter.isEncrypted())
				tmpElement = addPasswordElement(element, "", parameter.getValue());
			else if (parameter.getValue().indexOf('\n') > 0)
				tmpElement = addCDATAElementWithValue(element, "", parameter.getValue());
			else
				tmpElement = addElementWithValue(element, "", parameter.getValue());

			tmpElement.setAttribute("", parameter.getName());
			element.appendChild(tmpElement);
		}
		rootNode.appendChild(element);
		return (element);
	}

	/**
	 * If a the save file fails, you can restore the original file. Use this method
	 * to back up the original file by renaming it. Returns the back up file, or
	 * null if the original could not be renamed.
	 */
	protected File backupOriginal(String fileName) {

		File backupFile;
		File srcFile = new File(fileName);

		backupFile = new File(srcFile.getAbsolutePath() + unnamed.F.c(""));
		if (backupFile.exists())
			backupFile.delete();

		if (srcFile.renameTo(backupFile) || !new File(fileName).exists()) {
			return (backupFile);
		}

		LoggingFW.log(40000, this, unnamed.F.c("") + srcFile.getAbsolutePath()
				+ unnamed.F.c(""));
		return (null);
	}

	/**
	 * Return a node with given name at most the given number of levels down from
	 * this node. Indicate 1 to search for only one level, 2 to search for two
	 * levels and so on.
	 * 
	 * @param parentNode Node to start the search from
	 * @param deeperNode Name of the node to find
	 * @param limit      Number of levels to search
	 * @return the deeper node or null if not found
	 */
	protected Node goDeepAndGetElementNode(Node parentNode, String deeperNode, int limit) {

		Node node;
		NodeList list;

		if (parentNode == null)
			return (null);
		if (limit <= 0)
			return (null);

		list = parentNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(deeperNode))
					return (node);
				else {
					if ((node = goDeepAndGetElementNode(node, deeperNode, limit - 1)) != null)
						return (node);
				}
			}
		}

		return (null);
	}

	/**
	 * Returns the decrypted content of a node that has no subchildren.
	 * 
	 * @param rootNode
	 * @return The decrypted value, or an empty string if the node has no value
	 */
	protected String getEmbeddedPassword(Node rootNode) {

		String password;
		if ((password = getEmbeddedNodeValue(rootNode)) == null) {
			return "";
		}
		return (password = CommonUtil.trimCharsFromEnds(password, 16));
	}

	/**
	 * Logs the warnings of the transformer
	 */
	public void warning(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, unnamed.F.c("") + exception.getMessageAndLocation());
	}

	/**
	 * Add a CDATA element to the document
	 * 
	 * @param parent
	 * @param elementName
	 * @param elementValue
	 * @param numberOfExtraPaddings
	 * @return
	 */
	protected Element addCDATAElementWithValue(Element parent, String elementName, String elementValue, int numberOfExtraPaddings) {

		Element element = document.createElement(elementName);
		CDATASection cdSection = document.createCDATASection(elementValue);
		element.appendChild(cdSection);
		if (numberOfExtraPaddings > 0)
			parent.appendChild(extraPadding(numberOfExtraPaddings));
		parent.appendChild(element);
		return (element);
	}

	@SuppressWarnings("unused")
	protected List<ConfigParameter> getParameters(Node rootNode) {

		List<ConfigParameter> parameters;
		String name;
		String value;
		boolean isEncrypted;
		boolean doNotShowToNewbie;

		Node nd = goDeepAndGetElementNode(rootNode, "", 2);
		if ((parameters = new ArrayList<ConfigParameter>()) != null) {
			NodeList childNoes;

			childNoes = nd.getChildNodes();
			for (int i = 0; i < childNoes.getLength(); i++) {

				Node element_n;
				element_n = childNoes.item(i);
				if (element_n.getNodeType() == Node.ELEMENT_NODE) {

					name = ((Element) element_n).getAttribute("");
					isEncrypted = ((Element) element_n).getAttribute("").equals(
							unnamed.F.c(""));
					doNotShowToNewbie = ((Element) element_n).getAttribute(unnamed.F.c(""))
							.equals(unnamed.F.c(""));

					if (isEncrypted)
						value = getEmbeddedPassword(element_n);
					else
						value = getEmbeddedNodeValue(element_n);

					if (doNotShowToNewbie)
						isEncrypted = true;
					parameters.add(new ConfigParameter(name, value, isEncrypted));
				}
			}
		}
		return (parameters);
	}

	/**
	 * Returns the DOM tree as a string
	 * 
	 * @return
	 */

	@SuppressWarnings("unused")
	public String savePretty(Node startNode, boolean omitXmlHeader_UtilForDerby) {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();

			transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			if (omitXmlHeader_UtilForDerby) {
				transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			}

			transformer.setErrorListener(this);

			try {
				transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			} catch (IllegalArgumentException e) {
				// The transformer does not support this output property
				LoggingFW.log(30000, this, unnamed.F.c("") + e.getMessage());
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(startNode), new StreamResult(baos));
			return (new String(baos.toByteArray(), StandardCharsets.UTF_8));
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		}
		return (null);
	}

	/**
	 * Returns XML snippet (a deeper non-empty part of the XML structure)
	 * 
	 * @param rootNode            Root node
	 * @param nodeToSearch        Node name to search for
	 * @param searchEvenIfRestric Passed on to savePretty
	 * @return The XML of the deeper node
	 */
	public String getDeeperXml(Node rootNode, String nodeToSearch, boolean searchEvenIfRestric) {

		Node node;

		if (rootNode == null)
			return "";

		// Search for the deeper node.
		if ((node = goDeepAndGetElementNode(rootNode, nodeToSearch, 10)) == null)
			return "";

		return (savePretty(node, searchEvenIfRestric));
	}

	public boolean savePretty(File file) {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			transformer.setErrorListener(this);

			try {
				transformer.setOutputProperty(unnamed.F.c(""), unnamed.F.c(""));
			} catch (IllegalArgumentException e) {
				// The transformer does not support this output property
				LoggingFW.log(30000, this, unnamed.F.c("") + e.getMessage());
			}

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);
			return (true);
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage());
		}
		return (false);
	}

	/**
	 * Add a CDATA element to the document
	 * 
	 * @param parent
	 * @param elementName
	 * @param elementValue
	 * @return
	 */
	protected Element addCDATAElementWithValue(Element parent, String elementName, String elementValue) {

		if (elementValue == null)
			elementValue = "";
		Element e = addCDATAElementWithValue(parent, elementName, elementValue, 0);
		return e;
	}

	/**
	 * Change file permissions on a file that has just been saved. The default
	 * implementation makes the file readable for everyone and writable for its
	 * owner. This
	 * method is protected and not final so that it can be overridden.
	 * 
	 * @param saveFile
	 */

	protected void setFilePermissions(File saveFile) {

		// Allow everyone to read the file
		saveFile.setReadable(true, false);

		// Allow only the owner to write the file
		saveFile.setWritable(false, false);
		saveFile.setWritable(true, true);
	}
}
