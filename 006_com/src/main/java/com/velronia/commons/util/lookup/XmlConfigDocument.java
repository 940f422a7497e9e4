package com.velronia.commons.util.lookup;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.FileOperationsFactory;
import com.velronia.commons.util.logging.LoggingFW;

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
import java.util.Iterator;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import unnamed.StringDecoder;

/**
 * This class provides the base implementation for managing XML configuration
 * files by implementing common class features such a reading an XML document to
 * Java DOM document. It converts a Java DOM document to a String. It saves the
 * DOM document to a specified XML file. It also provides functions to create
 * and add an element.
 */
@SuppressWarnings("ucd")
public class XmlConfigDocument implements ErrorListener
{
	/**
	 * Name of the document
	 */
	protected Document document;

	protected String lastError;

	protected Throwable lastException;

	public static final String GLOBAL_XML_ENCODING = "";

	/**
	 * Do we allow external DTDs? Set this to true to allow external DTDs
	 */
	protected boolean allowExternalDtd = false;

	/**
	 * Constructor, creates an empty document (i.e. org.w3c.dom.Document)
	 */
	protected XmlConfigDocument()
	{
	}

	/**
	 * Saves the document to a file in a pretty print format
	 * 
	 * @param file
	 * @return true if the document was successfully saved
	 */
	public boolean savePretty(File file)
	{
		TransformerFactory tf = TransformerFactory.newInstance();
		try
		{
			Transformer t = tf.newTransformer();
			t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			t.setErrorListener(this);
			try
			{
				/**
				 * This may not be available in your JVM
				 */
				t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			catch (IllegalArgumentException e)
			{
				LoggingFW.log(30000, this,
						StringDecoder.decode("")
								+ e.getMessage());
			}
			t.transform(new DOMSource(document), new StreamResult(file));
			return true;
		}
		catch (TransformerConfigurationException tce)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ tce.getMessage());
		}
		catch (TransformerException te)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ te.getMessage());
		}
		return false;
	}

	/**
	 * Saves the document to a file and ensures that a backup copy is
	 * successfully made prior to saving
	 * 
	 * @param originalFile
	 * @return true if the document was successfully saved
	 */
	public boolean saveDocumentWithBackupPretty(String originalFile)
	{
		File backFile = backupOriginal(originalFile);
		if (savePretty(new File(originalFile)))
		{
			if (backFile != null)
				backFile.delete();
			LoggingFW.log(10000, this,
					StringDecoder.decode("")
							+ originalFile);

			return true;
		}
		else
		{
			LoggingFW.log(10000, this,
					StringDecoder.decode(""));

			return false;
		}
	}

	/**
	 * Saves the specified node to a string in a pretty print format
	 * 
	 * @return String representation of the node
	 */
	public String savePretty(Node node, boolean omitXmlDeclaration)
	{
		TransformerFactory tf = TransformerFactory.newInstance();
		try
		{
			Transformer t = tf.newTransformer();
			t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (omitXmlDeclaration)
			{
				t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			t.setErrorListener(this);
			try
			{
				/**
				 * This may not be available in your JVM
				 */
				t.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			catch (IllegalArgumentException e)
			{
				LoggingFW.log(30000, this,
						StringDecoder.decode("")
								+ e.getMessage());
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			t.transform(new DOMSource(node), new StreamResult(os));
			return new String(os.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (TransformerConfigurationException tce)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ tce.getMessage());
		}
		catch (TransformerException te)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
							+ te.getMessage());
		}
		return null;
	}

	/**
	 * Saves the specified node to a string in a pretty print format
	 * 
	 * @return String representation of the node
	 */
	public String savePretty(Node node)
	{
		return savePretty(node, false);
	}

	/**
	 * Returns an empty Document object (i.e. org.w3c.dom.Document)
	 * 
	 * @return Document
	 */
	protected Document createNewDocument()
	{
		DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder db = dbf2.newDocumentBuilder();
			Document doc = db.newDocument();
			return doc;
		}
		catch (ParserConfigurationException e)
		{
			return null;
		}
	}

	/**
	 * Adds an element with the specified value to the specified parent
	 * 
	 * @param parentNode
	 * @param name
	 * @param value
	 * @return the new element
	 */
	protected Element addElementWithValue(Element parentNode, String name, String value)
	{
		if (value == null)
			value = "";
		return addElementWithValue(parentNode, name, value, 0);
	}

	/**
	 * Adds an element with the specified value to the specified parent,
	 * preceded by padding when a depth is given
	 * 
	 * @param parentNode
	 * @param name
	 * @param value
	 * @param iddd
	 * @return the new element
	 */
	protected Element addElementWithValue(Element parentNode, String name, String value, int iddd)
	{
		Element e0 = document.createElement(name);
		e0.appendChild(document.createTextNode(value));

		if (iddd > 0)
			parentNode.appendChild(extraPadding(iddd));

		parentNode.appendChild(e0);
		return e0;
	}

	/**
	 * Creates a text node with a line break followed by padding for the
	 * specified depth
	 * 
	 * @param iddd
	 * @return the padding node, or null if there is no document
	 */
	protected Node extraPadding(int iddd)
	{
		if (document == null)
			return null;

		StringBuffer sb = new StringBuffer(512);
		sb.append(FileUtils.NEW_LINE);
		for (int i = 0; i < iddd; i++)
		{
			sb.append(StringDecoder.decode(""));
		}

		return document.createTextNode(sb.toString());
	}

	/**
	 * Wraps the input value with a CDATA section
	 * 
	 * @param parentNode
	 * @param name
	 * @param value
	 * @return the new element
	 */
	protected Element addCDATAElementWithValue(Element parentNode, String name, String value)
	{
		if (value == null)
			value = "";
		return addCDATAElementWithValue(parentNode, name, value, 0);
	}

	/**
	 * Wraps the input value with a CDATA section
	 * 
	 * @param parentNode
	 * @param name
	 * @param value
	 * @param iddd
	 * @return the new element
	 */
	protected Element addCDATAElementWithValue(Element parentNode, String name, String value, int iddd)
	{
		Element e0 = document.createElement(name);
		e0.appendChild(document.createCDATASection(value));

		if (iddd > 0)
			parentNode.appendChild(extraPadding(iddd));

		parentNode.appendChild(e0);
		return e0;
	}

	/**
	 * Adds an element for password Default value is passed as null, this method
	 * replaces null with empty string
	 * 
	 * @param peeNode
	 * @param name
	 * @param value
	 * @return the new element
	 */
	protected Element addPasswordElement(Element peeNode, String name, String value)
	{
		if (value == null)
			value = "";
		value = FileUtils.encodePassword(value, 16);

		Element e;

		if (value.indexOf('\n') > 0)
		{
			e = addCDATAElementWithValue(peeNode, name, value);
		}
		else
		{
			e = addElementWithValue(peeNode, name, value);
		}

		e.setAttribute("", StringDecoder.decode(""));

		return e;
	}

	/**
	 * Adds parameters to the specified element
	 * 
	 * @param elementParent
	 * @param parameters
	 * @return the element holding the parameters
	 */
	protected Element addParameters(Element elementParent, List<Parameter2> parameters)
	{
		Element eParent = document.createElement("");
		Iterator<Parameter2> i = parameters.iterator();
		while (i.hasNext())
		{
			Element e = null;
			Parameter2 p = (Parameter2) i.next();

			if (p.isEnabled())
			{
				e = addPasswordElement(eParent, "", p.getValue());
			}
			else
			{
				//
				// Check if this contains new line then embed it in CDATA
				//
				if (p.getValue().indexOf('\n') > 0)
				{
					e = addCDATAElementWithValue(eParent, "", p.getValue());
				}
				else
				{
					e = addElementWithValue(eParent, "", p.getValue());
				}
			}

			e.setAttribute("", p.getName());
			eParent.appendChild(e);
		}

		elementParent.appendChild(eParent);
		return eParent;
	}

	/**
	 * Returns a string representation of the document
	 * 
	 * @return
	 */
	public String printDocument()
	{
		StringWriter stringOut = new StringWriter();
		PrintWriter printOut = new PrintWriter(stringOut);
		DocumentPrinter p = new DocumentPrinter(printOut);
		p.print(document);
		printOut.close();
		return stringOut.toString();
	}

	/**
	 * Checks whether the node at the specified path has text or CDATA content
	 * 
	 * @param node
	 * @return
	 */
	protected boolean isNodeFound(Node node, String goDeepAndGetElementNode)
	{
		Node child = goDeepAndGetElementNode(node, goDeepAndGetElementNode, 10);
		if (child == null)
			return false;

		NodeList nodelist = child.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node data = nodelist.item(i);
			if (data.getNodeType() == Node.TEXT_NODE || data.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets node matching the specified path and depth limit
	 * 
	 * @param goDeepAndGetElementNode
	 * @param lDepth
	 * @return
	 */
	protected Node goDeepAndGetElementNode(String goDeepAndGetElementNode, int lDepth)
	{
		return goDeepAndGetElementNode(document.getDocumentElement(), goDeepAndGetElementNode, lDepth);
	}

	/**
	 * Goes deep in the DOM tree to locate the specified node
	 * 
	 * @param node
	 * @param goDeepAndGetElementNode
	 * @return
	 */
	protected Node goDeepAndGetElementNode(Node node, String goDeepAndGetElementNode, int iddd)
	{
        Node found;
        if (node == null) return null;
        if (iddd <= 0) return null;

        // go deep in this node
        NodeList nodelist = node.getChildNodes();
        for (int i = 0; i < nodelist.getLength(); i++)
        {
            Node itemraw = nodelist.item(i);
            if (itemraw.getNodeType() == Node.ELEMENT_NODE)
            {

                if (itemraw.getNodeName().equals(goDeepAndGetElementNode))
                {
                    return itemraw;
                }
                /**
                 * This node was not found. Deep search this node
                 */
                else if ((found = goDeepAndGetElementNode(itemraw, goDeepAndGetElementNode, iddd - 1)) != null)
                {
                    return found;
                }
                /**
                 * Not found under this work, keep looking
                 */
            }
            /**
             * This is not an element node; keep looking otherwise
             */
        }

        // not found even with deep search
        return null;
	}

	/**
	 * Get xml tree for the root node
	 * 
	 * @param rootname
	 * @param omitXmlDeclaration
	 * @return
	 */
	public String getDeeperXml(String rootname, boolean omitXmlDeclaration)
	{
		if (document == null)
			return "";

		return getDeeperXml(document, rootname, omitXmlDeclaration);
	}

	/**
	 * Works on the document object directly to obtain xml tree from the root
	 * node passed in
	 * 
	 * @param pathFromRoot
	 * @param omitXmlDeclaration
	 * @return
	 */
	public String getDeeperXml(Node node, String pathFromRoot, boolean omitXmlDeclaration)
	{
		if (node == null)
			return "";

		// get node from path
		node = goDeepAndGetElementNode(node, pathFromRoot, 10);
		if (node == null)
			return "";

		return savePretty(node, omitXmlDeclaration);
	}

	/**
	 * Returns the first value of the first child Either text or CDATA
	 * 
	 * @param pathFromRoot
	 * @return
	 */
	protected String getEmbeddedNodeValue(String pathFromRoot)
	{
		Node node = goDeepAndGetElementNode(pathFromRoot, 10);
		if (node == null)
			return "";

		NodeList nodelist = node.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node data = nodelist.item(i);
			if (data.getNodeType() == Node.TEXT_NODE || data.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				return data.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Gets the first value of the first child only where the child could be
	 * text or CDATA
	 * 
	 * @param pathFromRoot
	 * @param sDefaultValue
	 * @return
	 */
	protected String getEmbeddedNodeValue(String pathFromRoot, String sDefaultValue)
	{
		String toReturn = getEmbeddedNodeValue(pathFromRoot);

		// If null was returned, then current value is the default value
		if (toReturn == null || toReturn.trim().length() == 0)
			toReturn = sDefaultValue;

		return toReturn;
	}

	/**
	 * Gets the first value of the first child only where the child could be
	 * text or CDATA
	 * 
	 * @param rootNode
	 * @param pathFromRoot
	 * @return
	 */
	public String getEmbeddedNodeValue(Node rootNode, String pathFromRoot)
	{
		Node node = goDeepAndGetElementNode(rootNode, pathFromRoot, 10);
		if (node == null)
			return "";

		NodeList nodelist = node.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node data = nodelist.item(i);
			if (data.getNodeType() == Node.TEXT_NODE || data.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				return data.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Gets the first value of the first child only where the child could be
	 * text or CDATA
	 * 
	 * @param rootNode
	 * @param pathFromRoot
	 * @param sDefaultValue
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node rootNode, String pathFromRoot, String sDefaultValue)
	{
		String toReturn = getEmbeddedNodeValue(rootNode, pathFromRoot);
		// If null was returned, then current value is the default value
		if (toReturn == null || toReturn.trim().length() == 0)
			toReturn = sDefaultValue;

		return toReturn;
	}

	/**
	 * Gets the embedded node value as long, returns default if not a number
	 * 
	 * @param pathFromRoot
	 * @param default_
	 * @return
	 */
	protected long getEmbeddedNodeValueLong(String pathFromRoot, int default_)
	{
		long lReturn = 0;
		try
		{
			lReturn = Long.parseLong(getEmbeddedNodeValue(pathFromRoot));
		}
		catch (NumberFormatException nfe)
		{
			return default_;
		}
		return lReturn;
	}

	/**
	 * Gets the embedded node value as long, returns default if not a number
	 * 
	 * @param parent
	 * @param pathFromRoot
	 * @param default_
	 * @return
	 */
	protected long getEmbeddedNodeValueLong(Node parent, String pathFromRoot, int default_)
	{
		long toReturn = 0;
		try
		{
			toReturn = Long.parseLong(getEmbeddedNodeValue(parent, pathFromRoot));
		}
		catch (NumberFormatException nfe)
		{
			return default_;
		}
		return toReturn;
	}

	/**
	 * Gets the embedded node value as int, returns default if not an integer
	 * 
	 * @param pathFromRoot
	 * @param default_
	 * @return
	 */
	protected int getEmbeddedNodeValueInt(String pathFromRoot, int default_)
	{
		int iReturn = 0;
		try
		{
			iReturn = Integer.parseInt(getEmbeddedNodeValue(pathFromRoot));
		}
		catch (NumberFormatException nfe)
		{
			return default_;
		}
		return iReturn;
	}

	/**
	 * Gets the embedded node value as int, returns default if not an integer
	 * 
	 * @param parent
	 * @param pathFromRoot
	 * @param default_
	 * @return
	 */
	protected int getEmbeddedNodeValueInt(Node parent, String pathFromRoot, int default_)
	{
		int toReturn = 0;
		try
		{
			toReturn = Integer.parseInt(getEmbeddedNodeValue(parent, pathFromRoot));
		}
		catch (NumberFormatException nfe)
		{
			return default_;
		}
		return toReturn;
	}

	/**
	 * Get the decoded password held in the specified node
	 * 
	 * @param node
	 * @return
	 */
	protected String getEmbeddedPassword(Node node)
	{
		String value = getEmbeddedNodeValue(node);
		if (value == null)
			return "";

		return FileUtils.decodePassword(value, 16);
	}

	/**
	 * Get the embedded password at the specified path relative to the parent;
	 * Unencoded passwords are also returned
	 * 
	 * @param pathFromParent
	 * @return
	 */
	protected String getEmbeddedPassword(Node parent, String pathFromParent)
	{
		Node node = goDeepAndGetElementNode(parent, pathFromParent, 10);
		if (node == null)
			return "";

		String toReturn = getEmbeddedNodeValue(parent, pathFromParent);
		String attribute = ((Element) node).getAttribute("");

		if (attribute != null && attribute.equalsIgnoreCase(StringDecoder.decode("")))
			try
			{
				toReturn = FileUtils.decodePassword(toReturn, 16);
			}
			catch (Throwable t)
			{
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + pathFromParent
								+ StringDecoder.decode(""));
				toReturn = "";
			}

		return toReturn;
	}

	/**
	 * Gets a string representation of the document
	 */
	public String saveDocumentToString()
	{
		try
		{
			StringWriter stringOut = new StringWriter();
			PrintWriter printOut = new PrintWriter(stringOut);
			DocumentPrinter p = new DocumentPrinter(printOut);
			try
			{
				p.print(document);
			}
			catch (Exception e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			printOut.close();
			stringOut.close();
			return stringOut.toString();
		}
		catch (FileNotFoundException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}

	protected void restoreLastBackup(String orgFilePath)
	{
		File backupFile = new File(orgFilePath + StringDecoder.decode(""));
		File origFile = new File(orgFilePath);
		if (backupFile.exists())
		{
			LoggingFW.log(10000, this,
					StringDecoder.decode("") + orgFilePath);
			//
			// Delete the original file
			//
			if (origFile.exists())
			{
				if (!origFile.delete())
				{
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
					return;
				}
			}

			if (backupFile.renameTo(origFile))
			{
				LoggingFW.log(20000, this,
						StringDecoder.decode(""));
			}
			else
			{
				LoggingFW.log(40000, this,
						StringDecoder.decode(""));
			}
		}
	}

	/**
	 * Saves the document to a file This function first saves a backup before
	 * saving the file The backup will be removed if the save was successful
	 * Otherwise, the backup file will remain. This function saves the document
	 * as is.
	 */
	public boolean saveDocumentWithBackup(String orgFilePath)
	{
		File backupFile = backupOriginal(orgFilePath);
		if (saveDocument(orgFilePath))
		{
			if (backupFile != null)
				backupFile.delete();
			LoggingFW.log(10000, this,
					StringDecoder.decode("")
							+ orgFilePath);
			return true;
		}

		LoggingFW.log(10000, this,
				StringDecoder.decode(""));

		return false;
	}

	/**
	 * Saves the document to a file, letting the file operations helper keep a
	 * backup of an existing file while saving
	 */
	public boolean saveDocumentWithBackup(String orgFilePath, boolean flag)
	{
		File file = new File(orgFilePath);
		FileOperations fileOps = FileOperationsFactory.getInstance();
		boolean backedUp = false;
		try
		{
			if (file.exists())
				backedUp = fileOps.createBackup(file);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + orgFilePath + StringDecoder.decode("") + e.getMessage());
		}

		boolean saved = saveDocument(orgFilePath);
		if (saved && backedUp)
		{
			try
			{
				fileOps.removeBackup(file);
			}
			catch (IOException e)
			{
				LoggingFW.log(30000, this,
						StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + orgFilePath
								+ StringDecoder.decode("") + e.getMessage());
			}
		}
		return saved;
	}

	/**
	 * Saves the document to a file This function first saves a backup before
	 * saving the file The backup will be removed if the save was successful
	 * Otherwise, the backup file will remain.
	 */
	public boolean saveDocument(String orgFilePath)
	{
		PrintWriter writer = null;

		//
		// Create a temp copy
		// Save the current file under a unique name (a random number is added
		// to the file name) so that in case the save fails, we can revert back
		// to the current file
		//
		File backup = new File(
				orgFilePath + StringDecoder.decode("") + FileUtils.randomNumber(1000, 10000));
		//
		// Only rename the file if the original exists
		//
		File file = new File(orgFilePath);
		if (file.exists())
			file.renameTo(backup);

		//
		// Normal Flow here
		//
		boolean status = true;
		try
		{
			//
			// Save the original file here
			//
			file = new File(orgFilePath);
			writer = new PrintWriter(file, DocumentPrinter.getEncoding());
			try
			{
				if (System.getProperty("") != null) {
					String enc = System.getProperty("");
					DocumentPrinter.setEncoding(enc);
				}
				DocumentPrinter p = new DocumentPrinter(writer);
				p.print(document);

			}
			catch (Exception e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
				status = false;
			}
			writer.close();
			setFilePermissions(file);
		}
		catch (FileNotFoundException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			status = false;
			return false;
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			status = false;
			return false;
		}
		catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
			status = false;
			return false;
		}
		finally
		{
			//
			// Revert back to the old file so that no matter what happens,
			// we do not leave any configuration files in bad state
			//
			if (status)
			{
				// Successful, keep the original, delete the temp
				backup.delete();
			}
			else
			{
				// Failed, delete the original, revert back to temp
				file.delete();
				backup.renameTo(file);
			}
		}

		// Also reached when writing the document failed; the previous file was restored then
		return true;
	}

	/**
	 * Renames the original file to a backup file
	 * 
	 * @return the backup file, or null if the original could not be backed up
	 */
	protected File backupOriginal(String orgFilePath)
	{
		// Save the current file
		File backup = new File(new File(orgFilePath).getAbsolutePath() + StringDecoder.decode(""));
		if (backup.exists())
		{
			backup.delete();
		}
		if (!new File(orgFilePath).renameTo(backup))
		{
			// Check the original file, if its exist then log this error.
			// Otherwise, ignore.
			if (new File(orgFilePath).exists())
			{
				LoggingFW.log(40000, this,
						StringDecoder.decode("")
								+ new File(orgFilePath).getAbsolutePath() + StringDecoder.decode(""));
				return null;
			}
		}
		return backup;
	}

	/**
	 * Gets the last error encountering during process
	 * 
	 * @return
	 */
	public String getLastError()
	{
		return lastError;
	}

	/**
	 * Gets the last exception encountering during process
	 * 
	 * @return
	 */
	public Throwable getLastException()
	{
		return lastException;
	}

	/**
	 * Gets the underlying DOM document
	 * 
	 * @return
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * Returns the element children of the node found at the specified path
	 * 
	 * @param pathFromRoot
	 * @return list of child elements, empty if the node is not found
	 */
	public List<Node> getChildrenNode(String pathFromRoot)
	{
		List<Node> children = new ArrayList<Node>();
		Node node = goDeepAndGetElementNode(pathFromRoot, 20);
		if (node != null)
		{
			NodeList nodelist = node.getChildNodes();
			for (int i = 0; i < nodelist.getLength(); i++)
			{
				Node data = nodelist.item(i);
				if (data.getNodeType() == Node.ELEMENT_NODE)
				{
					children.add(data);
				}
			}
		}
		return children;
	}

	/**
	 * Makes the file readable and writable for everyone
	 * 
	 * @param f
	 */
	protected void setFilePermissions(File f)
	{
		f.setReadable(true, false);
		f.setWritable(true, false);
	}

	/**
	 * For the specified object, invoke its matching public methods through
	 * reflection and print the results.
	 * 
	 * @param d
	 * @param anObject
	 */
	@SuppressWarnings("unused")
	protected static void objectToXml(Document d, Object anObject)
	{
		Object arguments[] = null;
		Object methodResult = null;

		Method methods[] = anObject.getClass().getMethods();

		for (int i = 0; i < methods.length; i++)
		{
			String methodName = methods[i].getName();
			if (methodName.startsWith(StringDecoder.decode("")))
			{
				try
				{
					Class<?>[] params = methods[i].getParameterTypes();
					arguments = new Object[1];
					arguments[0] = StringDecoder.decode("");

					String methodNameResult = methodName.substring(3);

					methodResult = methods[i].invoke(anObject, arguments);
					System.out.println(StringDecoder.decode("") + methodNameResult);
				}
				catch (Exception e)
				{
					System.out.println(StringDecoder.decode("") + e.getMessage());
				}
			}
		}

		for (int i = 0; i < methods.length; i++)
		{
			String methodName = methods[i].getName();
			if (methodName.startsWith(StringDecoder.decode("")))
			{
				try
				{
					arguments = null;
					String methodNameResult = methodName.substring(3);
					methodResult = methods[i].invoke(anObject, arguments);
					System.out.println(methodNameResult + StringDecoder.decode("") + methodResult.toString());
				}
				catch (Exception e)
				{
					System.out.println(StringDecoder.decode("") + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads and parses the XML configuration file with the specified name
	 * 
	 * @param cFileName
	 * @return true if the file was read successfully
	 */
	protected boolean readConfigFile(String cFileName)
	{
		if (cFileName == null)
		{
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return false;
		}
		return readConfigFile(new File(cFileName));
	}

	/**
	 * Reads and parses the specified XML configuration file
	 * 
	 * @param f
	 * @return true if the file was read successfully
	 */
	protected boolean readConfigFile(File f)
	{
		if (f == null)
		{
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return false;
		}

		try
		{
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			boolean b = readConfig(is);

			try
			{
				is.close();
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

			return b;
		}
		catch (FileNotFoundException e)
		{
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + f.getPath() + StringDecoder.decode(""));

			return false;
		}
	}

	public void setAllowExternalDtd(boolean allowExternalDtd) {
		this.allowExternalDtd = allowExternalDtd;
	}

	protected boolean readConfig(InputStream inStream)
	{
		DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
		try
		{
			String externalDtdSupport = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			boolean disableExternalDTD = externalDtdSupport.equalsIgnoreCase(StringDecoder.decode(""));

			if (!allowExternalDtd && disableExternalDTD) {
				dbf2.setFeature(StringDecoder.decode(""), true);
				// Do not resolve external entities either
				dbf2.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}

			DocumentBuilder db = dbf2.newDocumentBuilder();
			document = db.parse(inStream);
			return true;
		}
		catch (SAXParseException saxException)
		{
			String msg = saxException.getMessage();
			String hint = "";

			if (msg != null && msg.toLowerCase().contains(StringDecoder.decode("")))
			{
				hint = StringDecoder.decode("");
			}
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + hint + msg, saxException);

			lastError = saxException.getMessage();
			lastException = saxException;
		}
		catch (Throwable t)
		{
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + t.getMessage(), t);

			lastError = t.getMessage();
			lastException = t;
		}
		return false;
	}

	protected boolean setAttributeValue(Node node, String elementName, String value)
	{
		if (node instanceof Element)
		{
			Element ele = (Element) node;
			ele.setAttribute(elementName, value);
			return true;
		}
		return false;
	}

	protected List<Parameter2> getParameters(Node parent)
	{
		Node node = goDeepAndGetElementNode(parent, "", 2);
		List<Parameter2> parameters = new ArrayList<Parameter2>();
		if (node == null)
			return parameters;

		NodeList nodelist = node.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node data = nodelist.item(i);
			if (data.getNodeType() == Node.ELEMENT_NODE)
			{
				String name = ((Element) data).getAttribute("");
				boolean bIsEncoded = ((Element) data).getAttribute("").equals(StringDecoder.decode(""));
				String value = (bIsEncoded) ? getEmbeddedPassword(data) : getEmbeddedNodeValue(data);
				boolean bEnabled = ((Element) data).getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""));

				parameters.add(new Parameter2(name, value, bEnabled || bIsEncoded));
			}
		}
		return parameters;
	}

	/**
	 * Returns the first non-blank value of the children, either text or CDATA
	 * 
	 * @param parent
	 * @return
	 */
	protected String getEmbeddedNodeValue(Node parent)
	{
		NodeList nodelist = parent.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			Node data = nodelist.item(i);
			if ((data.getNodeType() == Node.TEXT_NODE || data.getNodeType() == Node.CDATA_SECTION_NODE) &&
					data.getNodeValue() != null && data.getNodeValue().trim().length() != 0)
			{
				return data.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Returns the attribute value of a node as a string buffer
	 * 
	 * @param parent
	 * @param attribute
	 * @param value
	 * @return
	 */
	public boolean getAttributeValue(Node parent, String attribute, StringBuffer value)
	{
		if (parent == null)
			return false;

		Element docEle = (Element) parent;
		if (docEle.hasAttribute(attribute))
		{
			value.append(docEle.getAttribute(attribute));
			return true;
		}
		return false;
	}

	/**
	 * Signaled at the start of detecting a warning.
	 * 
	 * If the application chooses to terminate the transformation, it signals
	 * this by throwing a TransformerException.
	 * 
	 * @exception javax.xml.transform.TransformerException
	 *                Any TransformerException from this method is ignored.
	 */
	@Override
	public void warning(TransformerException exception) throws TransformerException
	{
		LoggingFW.log(40000, this,
				StringDecoder.decode("") + exception.getMessageAndLocation());

	}

	/**
	 * Signaled at the start of detecting a recoverable error.
	 * 
	 * If the application chooses to terminate the transformation, it signals
	 * this by throwing a TransformerException.
	 * 
	 * @exception javax.xml.transform.TransformerException
	 *                Any TransformerException from this method is ignored.
	 */
	@Override
	public void error(TransformerException exception) throws TransformerException
	{
		LoggingFW.log(40000, this,
				StringDecoder.decode("") + exception.getMessageAndLocation());

	}

	/**
	 * Signaled at the start of detecting a non-recoverable error.
	 * 
	 * If the application chooses to terminate the transformation, it signals
	 * this by throwing a TransformerException.
	 * 
	 * @exception javax.xml.transform.TransformerException
	 *                Any TransformerException from this method is ignored.
	 */
	@Override
	public void fatalError(TransformerException exception) throws TransformerException
	{
		LoggingFW.log(40000, this,
				StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	public static void main(String[] args)
	{
	}

}
