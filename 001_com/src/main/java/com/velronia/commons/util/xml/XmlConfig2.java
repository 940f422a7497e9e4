package com.velronia.commons.util.xml;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.fileio.FileSystemApi;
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

import javax.xml.XMLConstants;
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
 * <p>
 * This class aims to reduce the common tasks in dealing with XML based configuration 
 * files.
 * </p>
 * <p>
 * There are two different types of XML data that can appear inside a tag: (1) the plain text 
 * and (2) the CDATA section. Values that contain new lines are written as CDATA sections,
 * other values as plain text. When reading, both kinds are accepted.
 * </p>
 * <p>
 * This class implements an ErrorListener, a feature by javax.xml.transform
 * to get the exceptions from the transformer.
 * </p>
 * 
 * @see ErrorListener
 * @see LoggingFW
 */
public class XmlConfig2 implements ErrorListener {

	public static final String GLOBAL_XML_ENCODING = "";
	
	/**
	 * <p>When false, readConfig may set an additional parser feature depending on a
	 * system property. When true, that feature is never set.
	 * </p>
	 */
	protected boolean allowExternalDtd = false; 

	private static final String EMPTY_KEY    = "";
	private static final String EMPTY_NAME   = "";
	private static final String EMPTY_VALUE  = "";
	
	/**
	 * <p>
	 * The document is used internally to reference the root object of the tree structure.
	 * </p>
	 */
	protected Document document;
	
	/*
	 * The value of the last error
	 */
	protected String lastError;
	
	/*
	 * Last exception
	 */
	protected Throwable lastException;
	
	protected XmlConfig2() {
	}
	
	public void setAllowExternalDtd(boolean allow) {
		allowExternalDtd = allow;
	}
	
	/**
	 * <p>
	 * This method takes a path and moves the file pointed to by that path to a temporary name. Then it
	 * creates a new file and stores current content of the document object into newly created file. On
	 * error the temporary file is moved back, otherwise it is deleted.
	 * </p>
	 * 
	 * @param path
	 * @return true if the task is accomplished successfully.
	 */
	public boolean saveDocument(String path) {
		
		File originalFile = new File(path);
		File tempFile = new File(path + StringDecoder.decode("") + FileUtil.randomInt(1000, 10000));

		boolean error = false;
		
		if (originalFile.exists()) {
			originalFile.renameTo(tempFile);
		}
	
		try {
			
			File file = new File(path);
			PrintWriter printWriter = new PrintWriter(file, XmlWriter.getDefaultEncoding());
			
			try {
				
				if (null != System.getProperty("")) { XmlWriter.setDefaultEncoding(System.getProperty("")); }
				XmlWriter xmlWriter = new XmlWriter(printWriter);
				xmlWriter.write(document);
				
			} catch (Exception e){
				
				LoggingFW.log(40000, this, e.getMessage(), e);
				error = true;
				
			}
	
			printWriter.close();
			setFilePermissions(file);
	
		} catch (FileNotFoundException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			error = true;
			
		} catch (IOException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			error = true;
			
		} catch (Exception e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			error = true;
			
		} finally {
			if (error) {
				originalFile.delete();
				tempFile.renameTo(originalFile);
			} else {
				tempFile.delete();
			}
		}
		
		return ! error;
		
	}
	
	public static void main(String[] args) {
	}
	
	/**
	 * <p>
	 * Backs up the original file, writes the document with savePretty and deletes
	 * the backup when the document was written.
	 * </p>
	 * 
	 * @param path
	 * @return true if the file was written.
	 */
	public boolean saveDocumentWithBackupPretty(String path) {

		File fBackup = backupOriginal(path);
		if (savePretty(new File(path))) {
			fBackup.delete();
			LoggingFW.log(10000, this, StringDecoder.decode("") + path);
			return true; 
		} else {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return false; 
		}

	}
	
	/**
	 * @param node
	 * @param attrbuteName
	 * @param res
	 * @return true if the attribute exists; its value is then appended to res.
	 */
	public boolean getAttributeValue(Node node, String attrbuteName, StringBuffer res) {
		
		if (null == node)           { return false; }
		Element e = (Element) node;
		if (e.hasAttribute(attrbuteName)) {
			res.append(e.getAttribute(attrbuteName));
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * <p>
	 * Write the document into a string.
	 * </p>
	 * 
	 * @return String object with the document, or an empty string on error.
	 */
	public String saveDocumentToString() {
		
		try {
			
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			
			try {
				
				XmlWriter xmlWriter = new XmlWriter(printWriter);
				xmlWriter.write(document);
				
			} catch (Exception e){
				
				LoggingFW.log(40000, this, e.getMessage(), e);
				
			}
			
			printWriter.close();
			stringWriter.close();
			
			return stringWriter.toString();
			
		} catch (FileNotFoundException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			
		} catch (IOException e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			
		} catch (Exception e) {
			
			LoggingFW.log(40000, this, e.getMessage(), e);
			
		} 
		
		return EMPTY_VALUE;
		
	}
	
	/**
	 * <p>
	 * Go deep in the XML tree and find the Node with the nodeName. This
	 * is overloaded and uses the document root as the first node. 
	 * </p>
	 * 
	 * @param nodeName Name of the node.
	 * @param depth depth to search for.
	 * @return Node object.
	 */
	protected Node goDeepAndGetElementNode(String nodeName, int depth) {
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}

	/**
	 * <p>
	 * While building XML tree, we often need to insert a tag with a value. This method
	 * is helpful in keeping things simple. Clients are required to
	 * use the CDATA as applicable since this method makes no assumption.
	 * </p>
	 * <p>
	 * For example: <T>value</T> where T is the "tag" and value is the "value". 
	 * </p>
	 * 
	 * @param parentNode
	 * @param tag
	 * @param value
	 * @param padding
	 * @return Element
	 */
	protected Element addElementWithValue(Element parentNode, String tag, String value, int padding) {
		
		Element theElement  = document.createElement(tag);  
		Node    theTextNode = document.createTextNode(value);
		theElement.appendChild(theTextNode);
		if (padding > 0) { parentNode.appendChild(extraPadding(padding)); }
		parentNode.appendChild(theElement);
		return theElement;
		
	}
	
	/**
	 * <p>
	 * Get deeper xml contents.
	 * </p>
	 * 
	 * @param nodeName Name of the xml node to go deep into to find the contents.
	 * @param wantNewLine flag passed on to savePretty.
	 * @return String object.
	 */
	public String getDeeperXml(String nodeName, boolean wantNewLine) {

		if (null == document) {
			return "";
		} else {
			return getDeeperXml(document, nodeName, wantNewLine);
		}

	}
	
	/**
	 * <p>
	 * Get the xml contents of the node with the given name below the given node.
	 * </p>
	 * 
	 * @param root node to start from.
	 * @param nodeName Name of the xml node to find.
	 * @param wantNewLine flag passed on to savePretty.
	 * @return String object, empty when nothing was found.
	 */
	public String getDeeperXml(Node root, String nodeName, boolean wantNewLine) {
		
		if (null == root) {
			return "";
		}
		Node goodNode = goDeepAndGetElementNode(root, nodeName, 10);
		if (null == goodNode) {
			return "";
		}
		return savePretty(goodNode, wantNewLine);
		
	}
	
	/**
	 * <p>
	 * This method is used to add little padding before the XML node where it is inserted.
	 * Main intention of this method is to make the document more readable. It adds the
	 * base padding and one more unit per indent level.
	 * </p>
	 * 
	 * @param indent
	 * @return text node with the padding, or null without a document.
	 */
	protected Node extraPadding(int indent) {
		if (null == document) { return null; }
		StringBuffer sb = new StringBuffer(512);
		sb.append(FileUtil.PADDING); 
		for (int i = 0; i < indent; i++) {
			sb.append(StringDecoder.decode(""));
		}
		return document.createTextNode(sb.toString());
	}

	/**
	 * <p>
	 * Add an attribute to any node, as long as node is an instance of an Element. 
	 * </p>
	 * 
	 * @param node an Element object.
	 * @param attrib it name of the attribute.
	 * @param value value of the attribute.
	 * @return true if the action was performed otherwise false.
	 */
	protected boolean setAttributeValue(Node node, String attrib, String value) {
		
		if (node instanceof Element) {
			
			Element element = (Element) node;
			element.setAttribute(attrib, value);
			return true;
			
		} else {
							
			return false;
			
		}
		
	}

	/**
	 * <p>
	 * Generic method to add an element with a cdata section. 
	 * </p>
	 * 
	 * @param parentNode parent node
	 * @param tag name of the tag
	 * @param value value of the tag
	 * @param padding to be used.
	 * @return Element object that has been added.
	 */
	protected Element addCDATAElementWithValue(Element parentNode, String tag, String value, int padding) {
		
		Element theElement  = document.createElement(tag);
		Node    theTextNode = document.createCDATASection(value);
	    theElement.appendChild(theTextNode);
	    if (padding > 0) { parentNode.appendChild(this.extraPadding(padding)); }
	    parentNode.appendChild(theElement);
	    return theElement;
	
	}
	
	/**
	 * <p>
	 * A special case when a password is encrypted inside the XML file. The value is
	 * encrypted and the element is marked with an attribute so that it can be
	 * recognized when reading. 
	 * </p>
	 * 
	 * @param parentNode
	 * @param tag
	 * @param value
	 * @return element that has been added.
	 */
	protected Element addPasswordElement(Element parentNode, String tag, String value) {
		
		Element theElement;
		Node theTextNode;
		value = value == null ? "" : value;
		String enc = FileUtil.encrypt(value, 16);
	    
	    int indexOfNewLine = enc.indexOf('\n');
	    if (indexOfNewLine > 0) {
	    	theElement = this.addCDATAElementWithValue(parentNode, tag, enc);
	    } else {
	    	theElement  = document.createElement(tag);
			theTextNode = document.createTextNode(enc);
		    theElement.appendChild(theTextNode);		    
    		parentNode.appendChild(theElement);
		    
	    }

        // Add the attribute
	    theElement.setAttribute(EMPTY_NAME, StringDecoder.decode(""));
	    return theElement;
	    
	}

	/**
	 * <p>
	 * Saves the document. When the file existed as a symbolic link, the file system
	 * is queried for it again after saving. The wantBackup flag is not used.
	 * </p>
	 * 
	 * @param path Path to the file
	 * @param wantBackup not used
	 * @return the result of saveDocument.
	 */
	public boolean saveDocumentWithBackup(String path, boolean wantBackup) {

		File fOriginal = new File(path);
		FileSystemApi fs = FileInspector.createFileSystem();
		boolean wasSymlink = false;
		try {
			if (fOriginal.exists()) {
				wasSymlink = fs.isSymlink(fOriginal);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + e.getMessage());
		}
		
		boolean saved = saveDocument(path);

		// If the original was a symbolic link
		if (saved && wasSymlink) {
			
			try {
				fs.isSymbolicLink(fOriginal);
			} catch (IOException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")+ path + StringDecoder.decode("") + e.getMessage());
			}
			
		}

		return saved;
		
	}
	
	/**
	 * <p>This functionality goes deep inside to find and value of an embedded node as
	 * shown below. An example could be: <N>value</N> where N is name of the node
	 * and value is value embedded within it. 
	 * </p>
	 * 
	 * @param nodeName name of the node.
	 * @return embedded node's value otherwise empty string.
	 */
	protected String getEmbeddedNodeValue(String nodeName) {

		Node goodNode; 

		if ((goodNode = goDeepAndGetElementNode(nodeName, 10))== null) {
			return EMPTY_VALUE;
		}

		Node temp; 
		String nodeValue; 

		NodeList children = goodNode.getChildNodes();
		for(int j = 0; j < children.getLength(); j ++) {
			if((children.item(j).getNodeType() == Node.TEXT_NODE) || (children.item(j).getNodeType() == Node.CDATA_SECTION_NODE)){ 
				temp = children.item(j);
				nodeValue = temp.getNodeValue();
				return nodeValue;
			}
		}

		return EMPTY_VALUE;

	}
	
	/**
	 * <p>
	 * Same as getEmbeddedNodeValue(String), but returns the default value when the
	 * node value is missing or blank.
	 * </p>
	 * 
	 * @param nodeName name of the node.
	 * @param defaultValue value returned when nothing was found.
	 * @return String object
	 */
	protected String getEmbeddedNodeValue(String nodeName, String defaultValue) {
		
		String value = getEmbeddedNodeValue(nodeName);
		if (null != value && value.trim().length() != 0) {
			return value;
		}
		return defaultValue;
		
	}
	
	/**
	 * </p>
	 * Overloaded method which defaults to false for the optional output setting.
	 * </p>
	 * 
	 * @param node an xml node
	 * @return a string representation.
	 */
	public String savePretty(Node node) {
		return savePretty(node, false);
	}
	
	/**
	 * <p>
	 * While building XML tree, we often need to insert a CDATA section with a value. 
	 * This method is helpful in keeping things simple. 
	 * Clients are required to use the CDATA as 
	 * applicable since this method makes no assumption. 
	 * </p>
	 * 
	 * @param parentNode
	 * @param tag
	 * @param value
	 * @return element that has been added.
	 */
	protected Element addCDATAElementWithValue(Element parentNode, String tag, String value) {
		if (null == value) { value = EMPTY_VALUE; }
		return addCDATAElementWithValue(parentNode, tag, value, 0);
	}
	
	/**
	 * <p>
	 * Generic method to convert a node into a string.
	 * </p>
	 * 
	 * @param node node that needs to be converted.
	 * @param wantNewLines flag to set one more output property on the transformer.
	 * @return if successful xml contents are returned or else null. 
	 * @see ErrorListener 
	 * @see TransformerFactory 
	 */
	public String savePretty(Node node, boolean wantNewLines) {
		TransformerFactory factory = TransformerFactory.newInstance(); 
		try {
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (wantNewLines) { transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode("")); }
			transformer.setErrorListener(this);
			
			// Not every transformer supports this property
			try {
				transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			} catch (IllegalArgumentException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(node), new StreamResult(outputStream));
			return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
		} catch (TransformerConfigurationException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (TransformerException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return null;

	}

	/**
	 * <p>
	 * This method will do most of the work in parsing the xml file and creating and 
	 * maintaining the xml in DOM form. All the other methods are helper routines to 
	 * helps in parsing various nodes when needed. 
	 * </p>
	 * 
	 * @param in input stream where contents of the xml are located.
	 * @return true when the config file was read properly otherwise false
	 * @see DocumentBuilderFactory
	 */
	protected boolean readConfig(InputStream in) {

		String expandedDtdReference = "";
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			
			if (!allowExternalDtd && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
				factory.setFeature(StringDecoder.decode(""), true);
			}
			
			// External general and parameter entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (!allowExternalDtd) {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(in);
            return true;
            
		} catch (SAXParseException e) {
			
			String xmlMessage = e.getMessage();
			if (null != xmlMessage && xmlMessage.toLowerCase().contains(StringDecoder.decode(""))) {
				expandedDtdReference = StringDecoder.decode("");
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + expandedDtdReference + xmlMessage, e);
			lastError = e.getMessage();
			lastException = e;
			
        } catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			lastError = e.getMessage();
			lastException = e;
		}

		return false;

	}

	/**
	 * <p>
	 * This method looks for the parameter container below the node specified as the
	 * argument (at most two levels deep) and gathers all the ConfigParameter 
	 * objects in it. It returns the parameters in a list. 
	 * </p>
	 * 
	 * @param node starting node
	 * @return List object
	 */
	protected List<ConfigParameter> getParameters(Node node) {
		
		List<ConfigParameter> criteria = null;
		Node goodNode = null; 
		
		goodNode = this.goDeepAndGetElementNode(node, EMPTY_KEY, 2);
		
		if (null == (criteria = new ArrayList<ConfigParameter>())) {
			return criteria;
		}

		Node child;
		
		NodeList children = goodNode.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			if((children.item(i).getNodeType() == Node.ELEMENT_NODE)){
				child = children.item(i);
				String name = ((Element)child).getAttribute(EMPTY_NAME);
				
				// Password
				String value;
				boolean isPassword = ((Element)child).getAttribute(EMPTY_KEY).equals(StringDecoder.decode(""));
				boolean isSystemProperty = ((Element)child).getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""));
				
				if (isPassword) {
					value = this.getEmbeddedPassword(child);
				} else {
					value = this.getEmbeddedNodeValue(child);
				}
				
				if (isSystemProperty) { isPassword = true; } 
				criteria.add(new ConfigParameter(name, value, isPassword));
				
			}
		}

		return criteria;
		
	}
	
	/**
	 * <p>
	 * Goes deep (up to ten levels) and fetches the embedded 
	 * password. It is decrypted when the node's marker attribute says so. 
	 * </p>
	 * 
	 * @param root root node
	 * @param nodeName name node
	 * @return the password otherwise empty string.
	 */
	protected String getEmbeddedPassword(Node root, String nodeName) {
		
		String value, attribute; 
		
		Node goodNode = goDeepAndGetElementNode(root, nodeName, 10);
		if (null == goodNode) {
			return EMPTY_VALUE;
		}
		
		value = getEmbeddedNodeValue(root, nodeName);
		
		// If this is encrypted, decrypt it
		attribute = ((Element)goodNode).getAttribute(EMPTY_KEY);
		if (null != attribute && attribute.equalsIgnoreCase(StringDecoder.decode(""))) {
			value = FileUtil.decrypt(value, 16);
		}
		
		return value;
	
	}
	
	/**
	 * <p>
	 * This method is used to read the embedded password from a config file.
	 * The value of the node is always decrypted with the decrypt() method of
	 * the FileUtil class. 
	 * </p>
	 * 
	 * @param root node holding the password
	 * @return decrypted password otherwise empty string.
	 */
	protected String getEmbeddedPassword(Node root) {

		String value = getEmbeddedNodeValue(root);
		if (null == value) {
			return EMPTY_VALUE;
		} else {
			return FileUtil.decrypt(value, 16);
		}
	
	}
	
	/**
	 * <p>
	 * Read the contents of a XML structured config file. 
	 * </p>
	 * 
	 * @param path path of the file to be read
	 * @return true when the config file was read properly otherwise false
	 */
	protected boolean readConfigFile(String path) {
		
		if (null == path) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}
		return readConfigFile(new File(path));
		
	}
	
	/**
	 * <p>
	 * Read the contents of a XML structured config file. 
	 * </p>
	 * 
	 * @param file file object to be read
	 * @return true when the config file was read properly otherwise false
	 */
	protected boolean readConfigFile(File file) {

		InputStream in = null;
		if (null == file) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			boolean val = readConfig(in);
			try {
				in.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			in = null;
			return val;

		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + file.getPath() + StringDecoder.decode(""));
		}

		return false;

	}
			
	/**
	 * <p>
	 * This method reflectively invokes the matching methods of the object, first
	 * with one argument and then without arguments, and prints the outcome to
	 * standard output. The document argument is not used.
	 * </p>
	 * 
	 * @param doc
	 * @param object
	 */
	protected static void objectToXml(Document doc, Object object) {

		Method[] methods = object.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            String methodName = methods[i].getName();
            if (methodName.startsWith(StringDecoder.decode(""))) {
                try {
                    Class<?>[] parameters = methods[i].getParameterTypes();
                    Object[] passwd = {StringDecoder.decode("")};
                    String attribName = methodName.substring(3);
                    methods[i].invoke(object, (Object[])passwd);
                    System.out.println(StringDecoder.decode("") + attribName);
                } catch (Exception e) {
                    System.out.println(StringDecoder.decode("") + e.getMessage());
                }
            }
        }
        
		for (int i = 0; i < methods.length; i++) {
            String methodName = methods[i].getName();
            if (methodName.startsWith(StringDecoder.decode(""))) {
                try {
                    Object[] objs = null;
                    String attribName = methodName.substring(3);
                    String value = methods[i].invoke(object, (Object[])objs).toString();
                    System.out.println(attribName + StringDecoder.decode("") + value);
                    
                } catch (Exception e) {
                    System.out.println(StringDecoder.decode("") + e.getMessage());
                }
            }
        }

	}

	/**
	 * <p>
	 * Add the parameters to an XML document below a new container element. Encrypted
	 * parameters are written with addPasswordElement(), values with new lines as
	 * CDATA sections and the rest as plain text. 
	 * </p>
	 * 
	 * @param parentNode
	 * @param parameters
	 * @return the container element.
	 */
	protected Element addParameters(Element parentNode, List<ConfigParameter> parameters)  {
		
		String name;
		String value;
		boolean isPassword;
		
		Element thePassword = document.createElement(EMPTY_KEY);
		
		Element anEntry;
		Iterator<ConfigParameter> iterator = parameters.iterator();
		while(iterator.hasNext()) {
			
			ConfigParameter current = iterator.next();
			isPassword = current.isEncrypted();
			if (isPassword) {
				anEntry = addPasswordElement(thePassword, EMPTY_KEY, current.getValue());
			} else if (current.getValue().indexOf('\n') > 0) {
				anEntry = addCDATAElementWithValue(thePassword, EMPTY_KEY, current.getValue());
			} else {
				anEntry = addElementWithValue(thePassword, EMPTY_KEY, current.getValue());
			}
			anEntry.setAttribute(EMPTY_NAME, current.getName());
			thePassword.appendChild(anEntry);
			
		}
		parentNode.appendChild(thePassword);
		return thePassword;
		
	}
	
	/**
	 * <p>
	 * This functionality goes deep inside to find and value of an embedded node as shown
	 * below. An example could be: <N>value</N> where N is name of the node and value is 
	 * value embedded within it. 
	 * </p>
	 * 
	 * @param root root node to scan.
	 * @param nodeName name of the node.
	 * @return embedded node's value otherwise empty string.
	 */
	protected String getEmbeddedNodeValue(Node root, String nodeName) {

		Node goodNode = goDeepAndGetElementNode(root, nodeName, 10);
		if (null == goodNode) {
			return EMPTY_VALUE;
		}

		Node temp; 
		String nodeValue; 

		NodeList children = goodNode.getChildNodes();
		for(int j = 0; j < children.getLength(); j ++) {
			if((children.item(j).getNodeType() == Node.TEXT_NODE) || (children.item(j).getNodeType() == Node.CDATA_SECTION_NODE)){
				temp = children.item(j);
				nodeValue = temp.getNodeValue();
				return nodeValue;
			}
		}

		return EMPTY_VALUE;
		
	}
	
	/**
	 * <p>
	 * This method takes a node object and reads the embedded value from the node. 
	 * It returns the first text or CDATA child that is not blank. 
	 * </p>
	 *  
	 * @param root node
	 * @return String object of embedded node's value
	 */
	protected String getEmbeddedNodeValue(Node root) {

		Node temp; 
		String nodeValue; 
		NodeList children = root.getChildNodes();

		for(int j = 0; j < children.getLength(); j ++) {
			if((children.item(j).getNodeType() == Node.TEXT_NODE) || (children.item(j).getNodeType() == Node.CDATA_SECTION_NODE)){
				temp = children.item(j);
				nodeValue = temp.getNodeValue();
				if (null != nodeValue && nodeValue.trim().length() != 0) { return nodeValue; }
			}
		}

		return EMPTY_VALUE;

	}

	/**
	 * <p>
	 * Convenience method to find of an node is present or not. If an empty node is
	 * found then it is deemed as not found. 
	 * </p>
	 * 
	 * @param nodeName name of the node to look for.
	 * @return true if the node is found, otherwise false.
	 */
	protected boolean isNodeFound(Node root, String nodeName) {

		// Get the outer node
		Node goodNode = goDeepAndGetElementNode(root, nodeName, 10);
		if (null == goodNode) {
			return false;
		}
		
		// Now check for the inner value
		NodeList children = goodNode.getChildNodes(); 
		for(int j = 0; j < children.getLength(); j ++) { 
			if((children.item(j).getNodeType() == Node.TEXT_NODE) || (children.item(j).getNodeType() == Node.CDATA_SECTION_NODE)){
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * <p>
	 * Backs up the original file, writes the document with saveDocument and deletes
	 * the backup when the document was written.
	 * </p>
	 *  
	 * @param path file to be created
	 * @return boolean true if success, otherwise false
	 */
	public boolean saveDocumentWithBackup(String path) {

		File fBackup = backupOriginal(path);
		if (saveDocument(path)) {
			fBackup.delete();
            LoggingFW.log(10000, this, StringDecoder.decode("") + path);
			return true; 
		} else {
            LoggingFW.log(10000, this, StringDecoder.decode(""));
			return false; 
		}
		
	}
	
	/**
	 * <p>
	 * A shortcut method to read integer from the document. 
	 * </p>
	 * 
	 * @param nodeName
	 * @param defaultValue
	 * @return the value, or defaultValue when it is not a number
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultValue) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * <p>
	 * A shortcut method to read integer below a node. 
	 * </p>
	 * 
	 * @param root
	 * @param nodeName
	 * @param defaultValue
	 * @return the value, or defaultValue when it is not a number
	 */
	protected int getEmbeddedNodeValueInt(Node root, String nodeName, int defaultValue) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(root, nodeName));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * <p>
	 * A shortcut method to read long from the document. 
	 * </p>
	 * 
	 * @param nodeName
	 * @param defaultValue
	 * @return the value, or defaultValue when it is not a number
	 */
	protected long getEmbeddedNodeValueLong(String nodeName, int defaultValue) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * <p>
	 * A shortcut method to read long below a node. 
	 * </p>
	 * 
	 * @param root
	 * @param nodeName
	 * @param defaultValue
	 * @return the value, or defaultValue when it is not a number
	 */
	protected long getEmbeddedNodeValueLong(Node root, String nodeName, int defaultValue) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(root, nodeName));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * <p>
	 * Generic convenience method when a software is not clear that a value is mandatory 
	 * or not in a configuration file. Where such is the case, a default value should be 
	 * provided.
	 * </p>
	 * 
	 * @param root the xml node to start from
	 * @param nodeName name of the node
	 * @param defaultValue is some default we want to provide.
	 * @return String object
	 */
	protected String getEmbeddedNodeValue(Node root, String nodeName, String defaultValue) {

		String value = getEmbeddedNodeValue(root, nodeName);
		if (null == value || value.trim().length() == 0) {
			return defaultValue;
		} else {
			return value;
		}

	}
	
	/**
	 * <p>
	 * Move the original file to a backup file next to it. An older backup is deleted first.
	 * </p>
	 * 
	 * @param fileName name of the file to backup
	 * @return backup file, or null when the file could not be moved
	 */
	protected File backupOriginal(String fileName) {
		File fOriginal = new File(fileName);
		File fBackup = new File(fOriginal.getAbsolutePath() + StringDecoder.decode(""));
		if (fBackup.exists()) {
			fBackup.delete();
		}
		
		if (!fOriginal.renameTo(fBackup)) {
			if (new File(fileName).exists()) {
	            LoggingFW.log(40000, this, StringDecoder.decode("") + fOriginal.getAbsolutePath() + StringDecoder.decode(""));
				return null;
			}
		}
		return fBackup;
	}
	
	/**
	 * <p>
	 * Get the current document. 
	 * </p>
	 * 
	 * @return Document object.
	 */
	public Document getDocument() {
		return document;
	}
	
	/**
	 * <p>While saving the document, we use this method to make the file readable and
	 * writable for all users so that all the affected users are able to access the
	 * configuration files. 
	 * </p>
	 * 
	 * @param theFile file for which the permissions would be set.
	 */
	protected void setFilePermissions(File theFile) {
		theFile.setReadable(true, false);
		theFile.setWritable(true, false);
    }
	
	/**
	 * <p>
	 * Logs a fatal error reported by the transformer. 
	 * </p>
	 * 
	 * @param exception
	 */
	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	/**
	 * <p>
	 * Logs an error reported by the transformer. 
	 * </p>
	 * 
	 * @param exception
	 */
	@Override
	public void error(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	/**
	 * <p>
	 * Logs a warning reported by the transformer. 
	 * </p>
	 * 
	 * @param exception
	 */
	@Override
	public void warning(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	/**
	 * <p>
	 * Create and return a fresh instance of the Document object. 
	 * </p>
	 * 
	 * @return Document object, or null when no builder could be created
	 */
	protected Document createNewDocument() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			return db.newDocument();
		} catch (ParserConfigurationException e) {
		}	
		return null;
	}

	/**
	 * <p>
	 * Generic method to add an element and a value, e.g. <T>value</T> where T is the "tag" 
	 * and value is the "value". 
	 * </p>
	 * 
	 * @param parentNode
	 * @param tag
	 * @param value
	 * @return element added to the XML DOM.
	 */
	protected Element addElementWithValue(Element parentNode, String tag, String value) {
		if (null == value) { value = EMPTY_VALUE; }
		return addElementWithValue(parentNode, tag, value, 0);
	}
	
	/**
	 * <p>
	 * Generic method to write the document into a file. 
	 * </p>
	 * 
	 * @param contentFile file to write to
	 * @return true if the document was written ok, otherwise false.
	 */
	public boolean savePretty(File contentFile) {

        TransformerFactory transFactory = TransformerFactory.newInstance(); 
		Transformer transformer;
		try {
			
			transformer = transFactory.newTransformer();
			transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            transformer.setErrorListener(this);
            
			// Not every transformer supports this property
			try {
				transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			} catch (IllegalArgumentException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			
			transformer.transform(new DOMSource(document), new StreamResult(contentFile));
			return true;
			
        } catch (TransformerConfigurationException e) {
        	
        	LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        	
        } catch (TransformerException e) {
        	
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        	
        }
		
		return false;

	}
	
	/**
	 * <p>
	 * This method returns the last exception in the event that the
	 * configuration file was not properly loaded.
	 * </p>
	 * 
	 * @return the last exception
	 */
	public Throwable getLastException() {
		return lastException;
	}

	/**
	 * <p>
	 * This method is used to restore the configuration file from its backup. 
	 * </p>
	 * 
	 * @param path
	 */
	protected void restoreLastBackup(String path) {
		File fOriginal;
		File fBackup = new File(path + StringDecoder.decode(""));
		fOriginal = new File(path);
		if (fBackup.exists()) {
            LoggingFW.log(10000, this, StringDecoder.decode("") + path);
			if (fOriginal.exists()) {
				if (!fOriginal.delete()) {
		            LoggingFW.log(40000, this, StringDecoder.decode(""));
					return;
				}
			}
			if (fBackup.renameTo(fOriginal)) {
	            LoggingFW.log(20000, this, StringDecoder.decode(""));
			} else {
	            LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
	}

	/**
	 * <p>
	 * This method returns the message of the last error while reading.
	 * </p>
	 * 
	 * @return the last error message
	 */
	public String getLastError() {
		return lastError;
	}
	
	/**
	 * <p>
	 * Searches the children of the source node, depth first, for the first element
	 * with the given name, going down at most allowedLevels levels.
	 * </p>
	 * 
	 * @param source
	 * @param nodeName
	 * @param allowedLevels
	 * @return the element found, otherwise null
	 */
	protected Node goDeepAndGetElementNode(Node source, String nodeName, int allowedLevels) {

		if (null == source) { return null; }
		if (allowedLevels <= 0) { return null; }

		Node thisNode;

		NodeList children = source.getChildNodes();
		for(int index = 0; index < children.getLength(); index ++) { 
			if((children.item(index).getNodeType() == Node.ELEMENT_NODE)){ 
				thisNode = children.item(index);
				if (thisNode.getNodeName().equals(nodeName)) { 
					return thisNode;
				} else if (null != (thisNode = goDeepAndGetElementNode(thisNode, nodeName, allowedLevels - 1))) { 
					return thisNode;
				}
			}
		}

		return null;

	}
	
	/**
	 * <p>
	 * Write the document into a string.
	 * </p>
	 * 
	 * @return String object with the document.
	 */
	public String printDocument() {
		
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		new XmlWriter(printWriter).write(document);
		printWriter.close();
		return stringWriter.toString();
		
	}
	
}
