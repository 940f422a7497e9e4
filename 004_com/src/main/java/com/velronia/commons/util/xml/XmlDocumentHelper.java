package com.velronia.commons.util.xml;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;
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
 * Base class for loading, editing and saving XML documents.
 */
public class XmlDocumentHelper implements ErrorListener {
	
	/** A Convenience XML constant */
	private static final String EMPTY_STRING_1 = "";
	private static final String EMPTY_STRING_2 = "";

	
	/** The DOM docment */
	protected Document document;
	
	/** Keep track of last error */
	protected String lastError;
	
	/** Convenience XML constant */
	private static final String EMPTY_STRING_3 = "";
	
	/* Keep track of last exception */
	protected Throwable lastException;

	/** Global XML encoding */ 
	public static final String GLOBAL_XML_ENCODING = "";
	
	/** Set to <code>true</code> if external DTD should be allowed */
	protected boolean allowExternalDtd = false;
	
	/**
	 * Parse the XML read from the given stream into the document
	 * 
	 * @param is
	 * @return
	 */
	protected boolean readConfig(InputStream is){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		boolean built = false;
		try {
			boolean propertyMatches = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
			if (!allowExternalDtd && propertyMatches){
				factory.setFeature(StringDecoder.decode(""), true);
			}
			if (!allowExternalDtd){
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			DocumentBuilder parser = factory.newDocumentBuilder();
			document = parser.parse(is);
			built = true;
			
		} catch (SAXParseException e ){
			String prefix = EMPTY_STRING_3;
			String msg = e.getMessage();
			if (msg != null && msg.toLowerCase().contains(StringDecoder.decode(""))){
				prefix = StringDecoder.decode(""); 
			}
			LoggingFW.log(40000, this, StringDecoder.decode("") + prefix + msg, e);
			lastError = e.getMessage();
			lastException = e;
		} catch ( Throwable e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			lastError = e.getMessage();
			lastException = e;
		}
		return built;
	}	
	
	protected XmlDocumentHelper(){		
	}
	
	/**
	 * Invoke the setter and getter methods of the given object and print their names
	 * @param doc
	 * @param obj
	 */
	protected static void objectToXml( Document doc, Object obj ){
	   Method methlist[] = obj.getClass().getMethods();
	   
	   // loop through and print out the setter method names
	   for( int i = 0; i < methlist.length; i++ ){
	      Method m = methlist[i];
	      String name = m.getName( );
	      if( name.startsWith( StringDecoder.decode("") ) ){
	         // found a setter method
	         Class parameters[] = m.getParameterTypes();
	         Object argList[] = new Object[] { StringDecoder.decode("") };
	         String methodName = name.substring( 3 );
	         try{
	            Object results = m.invoke( obj, argList );
	            System.out.println( StringDecoder.decode("") + methodName );
	         }
	         catch( Exception e ){
	            System.out.println( StringDecoder.decode("")+
	               e.getMessage() );
	         }
	      }
	   }
	   
	   // loop through and print out the getter method names
	   for( int i = 0; i < methlist.length; i++ ){
	      Method m = methlist[i];
	      String name = m.getName( );
	      if( name.startsWith( StringDecoder.decode("") ) ){
	         // found a getter method
	         Object argList[]=null;
	         String methodName = name.substring( 3 );
	         try{
	            Object results = m.invoke( obj, argList );
	            System.out.println( methodName + StringDecoder.decode("") + results.toString() );
	         }
	         catch( Exception e ){
	            System.out.println( StringDecoder.decode("")+
	               e.getMessage() );
	         }
	      }
	   
	   }}
	
	
	/**
	 * Read configuration file pointed by the given File
	 * 
	 * @param file
	 * @return
	 */
	protected boolean readConfigFile(File file){
		if (file == null){
			LoggingFW.log(30000,this, StringDecoder.decode(""));
			return false;
		}

		InputStream is = null;
		
		try{
			is = new BufferedInputStream(new FileInputStream(file));
			boolean built = readConfig(is);
			try {
				is.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			return built;
		}catch(FileNotFoundException e){
			
			LoggingFW.log(30000, this, StringDecoder.decode("") + file.getPath() + StringDecoder.decode(""));
		}		
		
		return false;
	}
	
	protected boolean readConfigFile(String file){
		if (file == null){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		}
		return readConfigFile(new File(file));
	}

	
	/**
	 * Get the last reported exception
	 * @return
	 */
	public Throwable getLastException(){
		return lastException;
	}	
	
	/**
	 * Using PrintWriter so we can specify XML encoding on the XML file
	 * @param filename
	 * @return
	 */
	public boolean saveDocument(String filename){
		
		// Preserve old version
		File fName = new File(filename);
		File backUp = new File(filename + StringDecoder.decode("") + TGlob.getARandomInt(1000,10000));
		if (fName.exists()){
			fName.renameTo(backUp);
		}
		boolean success = true;

		PrintWriter out = null;
		try{
			File toDoc = new File(filename);
			out = new PrintWriter(toDoc, XmlPrinter.getEncoding());
			
			try{
				if (System.getProperty("") != null){
					XmlPrinter.setEncoding(System.getProperty(""));
				}
				XmlPrinter xp = new XmlPrinter(out);
				xp.writeNode(document);
				
			}catch (Exception e){
				// Restore from backup
				LoggingFW.log(40000, this, e.getMessage(), e);
				success = false;
			}
			out.close();
			setFilePermissions(toDoc);
		}catch(FileNotFoundException e){
			// Restore from backup
			LoggingFW.log(40000, this, e.getMessage(), e);
			success = false;
			return false;
		}catch (IOException e) {
			// Restore from backup
			LoggingFW.log(40000, this, e.getMessage(), e);
			success = false;
			return false;
		}catch(Exception e){
			// Restore from backup
			LoggingFW.log(40000, this, e.getMessage(), e);
			success = false;
			return false;
		}finally{
			if (success){
				backUp.delete();
			}else{
				fName.delete();
				backUp.renameTo(fName);
			}
		}
		return true;
	}
	
	protected void setFilePermissions(File file) {
		file.setReadable(true, false);
		file.setWritable(true, false);
	}

	/**
	 * Convert the document to string and return it to the caller. This can be extremely useful for
	 * storing business objects.
	 * 
	 * @return XML content.
	 */
	public String saveDocumentToString(){
		
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			
			try{
				XmlPrinter xp = new XmlPrinter(out);
				xp.writeNode(document);
			}catch (Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			out.close();
			sw.close();
			return sw.toString();
		}catch(FileNotFoundException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}catch(Exception e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return EMPTY_STRING_3;
	}
	
	/**
	 * Return the document as a string
	 * @see #saveDocument(String)
	 */
	public String printDocument(){
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		XmlPrinter xp = new XmlPrinter(out);
		xp.writeNode(document);
		out.close();
		return sw.toString();
	}	
	

	protected File backupOriginal(String filename) {
		File fName = new File(filename);
		File backUp = new File(fName.getAbsolutePath() + StringDecoder.decode(""));
		if (backUp.exists()){
			backUp.delete();
		}
		
		if (!fName.renameTo(backUp)){
			if (new File(filename).exists()){
				LoggingFW.log(40000, this, StringDecoder.decode("") + fName.getAbsolutePath() + "");
				return null;
			}
		}
		return backUp;
	}	
	
	
	protected void restoreLastBackup( String filename){
		File bak = new File(filename + StringDecoder.decode(""));
		File fName = new File(filename);
		
		if (bak.exists()){
			LoggingFW.log(10000, this, StringDecoder.decode("") + filename);
		}else{
			return;
		}
		
		if ( fName.exists()){
			if (!fName.delete()){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
		}
		
		if ( bak.renameTo(fName)){
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}else{
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}	
	
	
	/**
	 * Create a new document
	 */
	protected Document createNewDocument(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			DocumentBuilder parser = factory.newDocumentBuilder();
			doc = parser.newDocument();
		} catch (ParserConfigurationException e) {
			return null;
		}
		
		return doc;
	}
	
	
	/**
	 * Construct a List containing all the children within the configuration node
	 * @param node
	 * @return
	 */
	public List<Node> getChildrenNode(String node){
		List<Node> v = new ArrayList<Node>();
		Node e = goDeepAndGetElementNode(document, node, 20);
		if (e != null){
			NodeList n1 = e.getChildNodes();
			for (int k=0;k<n1.getLength();k++){
				Node n2 = n1.item(k);
				if (n2.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				v.add(n2);
			}
		}
		return v;
	}	
		
	/**
	 * Save the document in an XML file
	 * 
	 * @param filename
	 * @return
	 */
	public boolean saveDocumentWithBackupPretty(String filename){
		File backUp = backupOriginal(filename); 
		if (savePretty(new File(filename))){
			backUp.delete();
			LoggingFW.log(10000, this, StringDecoder.decode("") + filename);
			return true;
		}
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		return false;
	}

	/**
	 * Add PasswordElement with given value
	 * @param parent  Parent node to which the new element belongs
	 * @param name    Name of the element to be added
	 * @param value   Value of the new element
	 * @return
	 */
	protected Element addPasswordElement(Element parent, String name, String value){
		if (value == null){
			value = EMPTY_STRING_3;
		}
		Element e = null;
		if ((value = TGlob.encryptPassword(value, 16)).indexOf('\n') > 0){
			e = addCDATAElementWithValue(parent, name, value);
		}else{
			e = addElementWithValue(parent, name, value);
		}
		e.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		return e;
	}	
	
	/**
	 * Add a single element with a value
	 * @param parent  Parent node to which the new element belongs
	 * @param name    Name of the element to be added
	 * @param value   Value of the new element
	 */
	protected Element addCDATAElementWithValue(Element parent, String name, String value){
		if (value == null){
			value = EMPTY_STRING_3;
		}
		return addCDATAElementWithValue(parent, name, value, 0);
	}		

	/**
	 * Get the DOM document
	 * @return
	 */
	public Document getDocument(){
		return document;
	}

	/**
	 * Add a single element with a value
	 * @param parent  Parent node to which the new element belongs
	 * @param name    Name of the element to be added
	 * @param value   Value of the new element
	 * @param withCR  How many CR should we add
	 */
	protected Element addCDATAElementWithValue(Element parent, String name, String value, int withCR){
		Element e = document.createElement(name);
		e.appendChild(document.createCDATASection(value));
		if (withCR > 0)
			parent.appendChild(extraPadding(withCR));
		parent.appendChild(e);
		return e;		
	}	
	
	
	/**
	 * Returns the value of attribute in the given node.
	 * @param node
	 * @param attribute
	 * @param ret Attribute value will be placed here.
	 * @return
	 */
	public boolean getAttributeValue( Node node, String attribute, StringBuffer ret ){
		if (node == null) return false;
		Element e = (Element)(node);
		if (e.hasAttribute(attribute)){
			ret.append( e.getAttribute(attribute));
			return true;
		}
		return false;
	}
	
	
	/**
	 * Read the parameters using the given parent node.
	 * @param parent
	 * @return List containing parameters found
	 */
	protected List<NamedValue> getParameters( Node parent){
		parent = goDeepAndGetElementNode(parent, EMPTY_STRING_1, 2);
		List<NamedValue> v = new ArrayList<NamedValue>();
		if (v == null){
			return v;
		}
		NodeList n1 = parent.getChildNodes();
		for (int k=0;k<n1.getLength();k++){
			Node n2 = n1.item(k);
			if (n2.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = ((Element)(n2)).getAttribute( EMPTY_STRING_1);
			boolean passwdField = ((Element)(n2)).getAttribute( StringDecoder.decode("")).equals( StringDecoder.decode(""));
			boolean flag =  ((Element)(n2)).getAttribute( StringDecoder.decode("")).equals( StringDecoder.decode(""));
			String value = EMPTY_STRING_1;
			if (passwdField){
				value = getEmbeddedPassword(n2);
			}else{
				value = getEmbeddedNodeValue(n2);
			}
			if (flag) passwdField = true;
			v.add(new NamedValue( name, value, passwdField));
		}
		return v;
	}	
	
	
	/** Test Driver */
	public static void main( String args[]){
	}

	/**
	 * Get the embedded value of the given parent node. For example, if getting embedded value of <SwingApp> in
	 * <pre>
	 *     	<Application>
	 *			<SwingApp>com.velronia.lic.client.LicenseMgrSwingApp</SwingApp>
	 *		</Application>
	 * </pre> 
	 * @param appNode   The parent node under which to search for embedded node
	 * @param nodeName  Name of the node under which text should be searched
	 * @return Value found on the node if found, otherwise EMPTY_STRING
	 */
	public String getEmbeddedNodeValue(Node appNode, String nodeName){		
		// Finding a node with this entry.
		Node selectedNode = goDeepAndGetElementNode(appNode, nodeName, 10);
		if (selectedNode == null) {
			return EMPTY_STRING_1;
		}

		// Find if this element contains TEXT
		NodeList nl = selectedNode.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++) {
			Node n = nl.item(k);
			if (n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return n.getNodeValue(); // Return the value of the TEXT without
				// checking empty/null check done
			}
		}
		return EMPTY_STRING_1;		
	}
	
	/**
	 * Get the embedded value of the given parent node. For example, if getting embedded value of <SwingApp> in
	 * <pre>
	 *     	<Application>
	 *			<SwingApp>com.velronia.lic.client.LicenseMgrSwingApp</SwingApp>
	 *		</Application>
	 * </pre> 
	 * @param appNode   The parent node under which to search for embedded node
	 * @param nodeName  Name of the node under which text should be searched
	 * @param defaultX  Default value to return, in case the value on the selected node turned-out to be null
	 * @return Value found on the node if found
	 */
	protected String getEmbeddedNodeValue(Node appNode, String nodeName, String defaultX){
		String value = getEmbeddedNodeValue(appNode, nodeName);
		if ( value == null || value.trim().length() == 0){ 
			return defaultX;
		}
		return value;
	}	

	/**
	 * Get the embedded value of the given node name, searched from the document root. For example, if getting embedded value of <LicenseServer> in
	 * <pre>
	 *     	<Application>
	 *			<LicenseServer>...</LicenseServer>
	 *		</Application>
	 * </pre>
	 *  
	 * @param nodeName  Name of the node under which text should be searched
	 * @return Value found on the node if found otherwise EMPTY_STRING 
	 */
	protected String getEmbeddedNodeValue(String nodeName){		
		// Finding a node with this entry.
		Node selectedNode = goDeepAndGetElementNode(document, nodeName, 10);
		if (selectedNode == null) {
			return EMPTY_STRING_1;
		}

		// Find if this element contains TEXT
		NodeList nl = selectedNode.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++) {
			Node n = nl.item(k);
			if (n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return n.getNodeValue(); // Return the value of the TEXT without
				// checking empty/null check done
			}
		}
		
		return EMPTY_STRING_1;		
	}	

	/**
	 * Get the embedded value of the given node name, searched from the document root. For example, if getting embedded value of <LicenseServer> in
	 * <pre>
	 *     	<Application>
	 *			<LicenseServer>...</LicenseServer>
	 *		</Application>
	 * </pre>
	 *  
	 * @param nodeName  Name of the node under which text should be searched
	 * @param defaultX  Default value to return, in case the value on the selected node turned-out to be null
	 * @return Value found on the node if found, otherwise, defaultX is returned
	 */
	protected String getEmbeddedNodeValue(String nodeName, String defaultX){
		String value = getEmbeddedNodeValue(nodeName);
		if ( value == null || value.trim().length() == 0){ 
			return defaultX;
		}
		return value;
	}	

	/**
	 * Get the embedded value of the given node name, searched from the document root. For example, if getting embedded value of <LicenseServer> in
	 * <pre>
	 *     	<Application>
	 *			<LicenseServer>...</LicenseServer>
	 *		</Application>
	 * </pre>
	 *  
	 * @param nodeName  Name of the node under which text should be searched
	 * @param defaultX  Default value to return, in case the value on the selected node cannot be parsed
	 * @return Value found on the node if found, otherwise, defaultX is returned
	 */
	protected int getEmbeddedNodeValueInt(String nodeName, int defaultX){
		String value = getEmbeddedNodeValue(nodeName);
		try{
			return Integer.parseInt(value);
		}catch(NumberFormatException e){ }
		return defaultX;
	}	
	
	/**
	 * Get the embedded value of the given node name as a long, searched from the document root.
	 *  
	 * @param nodeName  Name of the node under which text should be searched
	 * @param defaultX  Default value to return, in case the value on the selected node cannot be parsed
	 * @return Value found on the node if found, otherwise, defaultX is returned
	 */
	protected long getEmbeddedNodeValueLong(String nodeName, int defaultX){
		String value = getEmbeddedNodeValue(nodeName);
		try{
			return Long.parseLong(value);
		}catch(NumberFormatException e){ }
		return defaultX;
	}	
	
	/**
	 * Get the embedded value of the given parent node. For example, if getting embedded value of <LicenseServer> in
	 * <pre>
	 *     	<Application>
	 *			<LicenseServer>...</LicenseServer>
	 *		</Application>
	 * </pre>
	 *  
	 * @param nodeName Name of the node to get VALUE of
	 * @param defaultNumber  Default value to return, in case the value on the selected node cannot be parsed
	 * @return Value parsed only if <code>nodeName</code> is found, otherwise <code>defaultNumber</code>  
	 */
	protected int getEmbeddedNodeValueInt(Node node, String nodeName, int defaultNumber){
		String age = getEmbeddedNodeValue(node, nodeName);
		try{
			return Integer.parseInt(age);
		}catch(NumberFormatException ex){ }
		return defaultNumber;
	}

	/**
	 * Get the embedded value of the given parent node. For example, if getting embedded value of <LicenseServer> in
	 * <pre>
	 *     	<Application>
	 *			<LicenseServer>...</LicenseServer>
	 *		</Application>
	 * </pre>
	 *  
	 * @param nodeName Name of the node to get VALUE of
	 * @param defaultNumber  Default value to return, in case the value on the selected node cannot be parsed
	 * @return Value parsed only if <code>nodeName</code> is found, otherwise <code>defaultNumber</code>  
	 */
	protected long getEmbeddedNodeValueLong(Node node, String nodeName, int defaultNumber){
		String age = getEmbeddedNodeValue(node, nodeName);
		try{
			return Long.parseLong(age);
		}catch(NumberFormatException ex){ }
		return defaultNumber;
	}
	



	/**
	 * Set the value of an attribute
	 */
	protected boolean setAttributeValue(Node node, String attribute, String value){
		if (node instanceof Element){
			((Element)(node)).setAttribute(attribute, value);
			return true;
		}
		return false;
	}
	
	/**
	 * Get Password embedded in the given node
	 * @param tableNode
	 * @return
	 */
	protected String getEmbeddedPassword(Node tableNode, String elementToSearch){		
		Node selectedNode = goDeepAndGetElementNode(tableNode, elementToSearch, 10);
		if ( selectedNode == null ){
			return EMPTY_STRING_1;
		}

		String text = getEmbeddedNodeValue(tableNode, elementToSearch);
		String isEncoded = ((Element)(selectedNode)).getAttribute(StringDecoder.decode("")); 
		if (isEncoded != null && isEncoded.equalsIgnoreCase(StringDecoder.decode(""))){
			try{
				text = TGlob.decryptPassword(text, 16);
			}catch(Throwable e){
				LoggingFW.log(30000, this, StringDecoder.decode("") + elementToSearch + StringDecoder.decode(""));
				return EMPTY_STRING_1;
			}
		}
		return text;
	}

	
	/**
	 * Is the given entry available in the config file?
	 * 
	 * @param element
	 * @return
	 */
	protected boolean isNodeFound(String element){
		if (document == null){
			return false;
		}
		return isNodeFound(document.getDocumentElement(), element);
	}	
	
	/**
	 * Is the given entry available in the config file?
	 * 
	 * @param element
	 * @return
	 */	
	protected boolean isNodeFound(Node parentNode, String element){
		parentNode = goDeepAndGetElementNode(parentNode, element, 10);
		if ( parentNode == null ){
			return false;
		}
		NodeList nl = parentNode.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++) {
			Node n = nl.item(k);
			if (n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE) {
				return true;
			}
		}
		
		return false;
	}	
	
	/**
	 * Add a single element with a value
	 * @param parent  Parent node to which the new element belongs
	 * @param name    Name of the element to be added
	 * @param value   Value of the new element
	 */
	protected Element addElementWithValue(Element parent, String name, String value){
		if (value == null){
			value = EMPTY_STRING_3;
		}
		return addElementWithValue(parent, name, value, 0);
	}
	
	/**
	 * Add a single element with a value
	 * @param parent  Parent node to which the new element belongs
	 * @param name    Name of the element to be added
	 * @param value   Value of the new element
	 * @param withCR  How many CR should we add
	 */
	protected Element addElementWithValue(Element parent, String name, String value, int withCR){
		Element e = document.createElement(name);
		e.appendChild(document.createTextNode(value));
		if (withCR > 0)
			parent.appendChild(extraPadding(withCR));
		parent.appendChild(e);
		return e;
	}		
	
	/**
	 * Return a node that holds a line separator followed by the given number of tabs. This is used to keep the config file pretty.
	 * @param amount How many tabs to add
	 * @return
	 */
	protected Node extraPadding(int amount){
		if (document == null) return null;
		StringBuffer sb = new StringBuffer(512);
		sb.append(TGlob.LINE_SEP);
		for (int k=0;k< amount;k++){
			sb.append(EMPTY_STRING_1+EMPTY_STRING_2+"\t");
		}
				
		return document.createTextNode(sb.toString());		
	}
	
	/**
	 * Go deep and find a given node.
	 * 
	 * @param rootNode Node to start looking from
	 * @param nodeToSearch Name of the node to search
	 * @return The first node with the given name
	 */
	protected Node goDeepAndGetElementNode(Node rootNode, String nodeToSearch, int maxLoops){
		if (rootNode == null) return null;
		if (maxLoops <= 0 ){ // Avoid infinite loops
			return null;
		}
		NodeList nl = rootNode.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++) {
			Node n = nl.item(k);

			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (n.getNodeName().equals(nodeToSearch)) {
				return n;
			}else{
				Node n2 = goDeepAndGetElementNode(n, nodeToSearch, maxLoops-1);
				if (n2 != null)
					return n2;
			}
		}

		return null;
	}

	/** As above, from the document's root */
	protected Node goDeepAndGetElementNode(String nodeToSearch, int maxLoops){
		return goDeepAndGetElementNode(document, nodeToSearch, maxLoops);
	}
	
	/**
	 * Save Document in a pretty Format.
	 * @param filename
	 * @return
	 */
	public boolean savePretty(File filename){
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
			transformer.setOutputProperty(StringDecoder.decode(""), "yes");
			transformer.setOutputProperty(StringDecoder.decode(""), "yes");
			transformer.setErrorListener(this);
			try{
				transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}catch(IllegalArgumentException e){
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			transformer.transform( new DOMSource( document ), new StreamResult( filename ) );
			return true;
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
		return false;
	}
	
	/**
	 * Save the document, keeping a backup of the original until the save succeeds.
	 * @param filename
	 * @return
	 */
	public boolean saveDocumentWithBackup(String filename){
		File backUp = backupOriginal(filename); 
		if (saveDocument(filename)){
			backUp.delete();
			LoggingFW.log(10000, this, StringDecoder.decode("") + filename);
			return true;
		}
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		return false;
	}	
	
	
	/**
	 * Save Document in a pretty Format.
	 * @param parent
	 * @return
	 */
	public String savePretty(Node parent){
		return  savePretty(parent, false);
	}	
	
	/**
	 * Save Document in a pretty Format.
	 * @param parent
	 * @param autoIndent 
	 * @return
	 */
	public String savePretty(Node parent, boolean autoIndent){
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
			transformer.setOutputProperty(StringDecoder.decode(""), "yes");
			transformer.setOutputProperty(StringDecoder.decode(""), "yes");
			if (autoIndent) {
				transformer.setOutputProperty(StringDecoder.decode(""), "yes");	
			}
			transformer.setErrorListener(this);

			try{
				transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}catch(IllegalArgumentException e){
				LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			transformer.transform( new DOMSource( parent ), new StreamResult( baos ) );
			
			return new String(baos.toByteArray() ,StandardCharsets.UTF_8);
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}		
		return null;
	}		

	
    // ---> Implementation of ErrorListener 
    /**
     * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
     */  
	@Override
	public void error(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	/**
	 * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
	 */  
	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	/**
	 * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
	 */  
	@Override
	public void warning(TransformerException exception) throws TransformerException {
		LoggingFW.log(40000, this, StringDecoder.decode("") + exception.getMessageAndLocation());
	}

	public boolean saveDocumentWithBackup(String filename, boolean backup){
		File fName = new File(filename);
		FileOperations2 fileOps = FileInfoTool.createDefault();
		boolean fileWasDeleted = false;
		
		try {
			if (fName.exists()){
				fileWasDeleted = fileOps.deleteRecursively(fName);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + filename + 
					StringDecoder.decode("") + e.getMessage());
		}

		boolean saved = saveDocument(filename);
		if (saved && fileWasDeleted){
			try {
				fileOps.createDirectory(fName);
			} catch (IOException e) {
				LoggingFW.log(30000, this,
						StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+
							filename+StringDecoder.decode("")+e.getMessage());
			}
		}
		return saved;
	}	
	
	protected Element addParameters(Element parent, List<NamedValue> parameters){
		Element parametersElem = document.createElement(EMPTY_STRING_1);
		for ( NamedValue nv : parameters ){
			Element e;
			if (nv.isFlag()){
				e = addPasswordElement(parametersElem, EMPTY_STRING_1, nv.getValue()); 
			}else{
				if (nv.getValue().indexOf('\n') > 0 ){
					e = addCDATAElementWithValue(parametersElem, EMPTY_STRING_1, nv.getValue());
				}else{
					e = addElementWithValue(parametersElem, EMPTY_STRING_1, nv.getValue());
				}
			}
			e.setAttribute(EMPTY_STRING_1, nv.getName());
			parametersElem.appendChild(e);
		}
		parent.appendChild(parametersElem);
		return parametersElem;
	}		
	
	/**
	 * Get the last error
	 * @return
	 */
	public String getLastError(){
		return lastError;
	}


	/**
	 * Get the embedded password value of the given node, decoded.
	 *  
	 * @param node Node whose text holds the encoded password
	 * @return String value, decoded
	 */
	protected String getEmbeddedPassword(Node node){
		String value = getEmbeddedNodeValue(node);
		if (value == null){
			return EMPTY_STRING_1;
		}
		return TGlob.decryptPassword(value, 16);
	}

	/**
	 * Get the first non-blank text or CDATA value directly inside the given node.
	 * 
	 * @param node Node whose children are searched
	 * @return Value found, otherwise EMPTY_STRING
	 */
	protected String getEmbeddedNodeValue(Node node){
		NodeList nl = node.getChildNodes();
		for (int k = 0; k < nl.getLength(); k++) {
			Node n = nl.item(k);
			if ((n.getNodeType() == Node.TEXT_NODE
					|| n.getNodeType() == Node.CDATA_SECTION_NODE)
					&& n.getNodeValue() != null && n.getNodeValue().trim().length() != 0) {
				return n.getNodeValue();
			}
		}
		return EMPTY_STRING_1;
	}

	
	/**
	 * Get the XML of the first node with the given name under the given parent node.
	 * @param appNode   The parent node under which to search for embedded node
	 * @param nodeName  Name of the node to search
	 * @return XML of the node if found
	 */
	public String getDeeperXml(Node appNode, String nodeName, boolean autoIndent){		
		// Finding a node with this entry.
		Node selectedNode = goDeepAndGetElementNode(appNode, nodeName, 10);
		if (selectedNode == null) {
			return EMPTY_STRING_1;
		}
		return savePretty(selectedNode, autoIndent);		
	}
	
	
	/**
	 * Get the XML of the first node with the given name in the document.
	 * @param nodeName  Name of the node to search
	 * @return XML of the node if found
	 */
	public String getDeeperXml(String nodeName, boolean autoIndent){		
		// Finding a node with this entry.
		if (document == null) {
			return EMPTY_STRING_1;
		}
		return getDeeperXml(document, nodeName, autoIndent);
	}	
	
	public void setAllowExternalDtd( boolean flag ){
		allowExternalDtd = flag;
	}
	
}
