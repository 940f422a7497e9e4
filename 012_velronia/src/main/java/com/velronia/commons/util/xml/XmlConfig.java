package com.velronia.commons.util.xml;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.owner.FileOwnerPreserver;
import com.velronia.commons.util.owner.NoOpOwnerPreserver;
import com.velronia.commons.util.owner.OwnerPreserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlConfig {

	/** When specified, it represents the encoding for the XML file */
	public static final String GLOBAL_XML_ENCODING = "velronia.xml.encoding";

	public static void main(String[] args){
	}

	/**
	 * Calls every method of the object whose name starts with "setAge" with the value "40",
	 * then prints the value returned by every getter. The document is not used.
	 *
	 * @param doc - not used
	 * @param obj - the object to work on
	 */
	protected static void objectToXml( Document doc, Object obj ){

		Method[] methods = obj.getClass().getMethods();

		for ( int a = 0; a < methods.length; a++ ){
			String methodName = methods[a].getName();
			if ( methodName.startsWith( "setAge" )){
				try{
					methods[a].getParameterTypes();
					Object[] params = { "40" };
					String propertyName = methodName.substring( 3 );
					methods[a].invoke( obj, params );
					System.out.println( "New value set for " + propertyName );
				}catch (Exception e){
					System.out.println( "Error: " + e.getMessage() );
				}
			}
		}

		for ( int a = 0; a < methods.length; a++ ){
			String methodName = methods[a].getName();
			if ( methodName.startsWith( "get" )){
				try{
					String propertyName = methodName.substring( 3 );
					String value = methods[a].invoke( obj, (Object[]) null ).toString();
					System.out.println( propertyName + " = " + value );
				}catch (Exception e){
					System.out.println( "Error: " + e.getMessage() );
				}
			}
		}
	}
	
	/** Contains the entire config document */
	protected Document document;

	protected XmlConfig(){
	}

	/**
	 * Adds a new element with CDCATA text node.
	 * This is useful for saving config options where item values may contain characters
	 * like '>', '<',  etc. which MUST be enclosed in CDATA "escape blanket" 
	 * 
	 * This method should not be used while loading a config file because it writes
	 * extra line separator to the document which, over time, may affect the formatting
	 * of the saved config file
	 *  
	 * @param parent - the parent element 
	 * @param elementName - the element name
	 * @param elementValue - the element value
	 * @param extraIndentLevel - Specify extra indentation. This is to imitate the crude
	 *   indentation support provided
	 */
	protected void addCDATAElementWithValue( Element parent, String elementName, 
			String elementValue, int extraIndentLevel){

		Element elem;
		elem = document.createElement( elementName );
		elem.appendChild( document.createCDATASection( elementValue ) );  // Add the embedded element
		parent.appendChild( extraPadding( extraIndentLevel ));  // Add nextLine as well
		parent.appendChild( elem );
		
	}
	
	/**
	 * Adds a new element and its value
	 *  
	 * @param parent - the parent element 
	 * @param elementName - the element name
	 * @param elementValue - the element value
	 * @param extraIndentLevel - Specify extra indentation. This is to imitate the crude
	 *   indentation support provided
	 */
	protected void addElementWithValue( Element parent, String elementName, 
			String elementValue, int extraIndentLevel){
		Element elem;
		elem = document.createElement( elementName );
		elem.appendChild( document.createTextNode( elementValue ) );  // Add the embedded element
		parent.appendChild( extraPadding( extraIndentLevel ));  // Add nextLine as well
		parent.appendChild( elem );
	}

	/**
	 * The saveDocumentWithBackup method calls this method to backup the config file that is 
	 * about to be overwritten. This help's in case of corruption because we can do a rollback
	 * 
	 * @param fileName - the file's name
	 * @return the backup file or null in case the original file could not be backed up
	 */
	protected File backupOriginal( String fileName ){

		// Rename the file if it exists
		
		File originalFile;
		File backupFile;
		
		originalFile = new File( fileName );
		backupFile = new File( originalFile.getAbsolutePath() + "_TempBackup" );
		
		// If the backup file exists, delete it
		if ( backupFile.exists() )
			backupFile.delete();

		if ( originalFile.renameTo ( backupFile  )){
			return backupFile;
		}else{
			
			// Rename has failed; this only matters if the original file still exists
			
			if ( new File( fileName ).exists() ){
				LoggingFW.log( 40000, this, "Could not backup the original UserConfig file " + originalFile.getAbsolutePath() + "." );
				return null;
			}
			return backupFile;
		}
	}

	/**
	 * Creates a new document if one is not already loaded
	 * @return a new document or null if a new document could not be created
	 */
	protected Document createNewDocument(){

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  	
		Document document = null;

		try {
			
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			document = documentBuilder.newDocument();
		
		} catch (ParserConfigurationException e) {
			document = null;
		}
		
		return document;

	}

	/**
	 * This method can be used to insert manually added white space and gives us some 
	 * imitation of proper indentation.
	 * 
	 * @param numberOfLF - number of tabs written after the line separator
	 * @return a Node that consists of extra padding, or null if no document is loaded
	 */
	protected Node extraPadding( int numberOfLF ){

		if ( document == null )
			return null;

		StringBuffer stringBuffer = new StringBuffer( 512 );
		
		stringBuffer.append( TGlob.LINE_SEP);
		for ( int a = 0; a < numberOfLF; a++){
			stringBuffer.append( "\t" );
		}

		Node n = document.createTextNode( stringBuffer.toString() + "" );
		return n;
	}

	/**
	 * Appends the value of an attribute to the given buffer.
	 * 
	 * @param element - the element node
	 * @param attributeName - name of the attribute
	 * @param attributeValue - receives the attribute value
	 * @return true if the attribute exists, false if the node is null or has no such attribute
	 * 
	 * @see #setAttributeValue(Node, String, String)
	 */
	public boolean getAttributeValue( Node element, String attributeName, StringBuffer attributeValue){

		if ( element == null)
			return false;

		Element e;
		e = (Element) element;
		
		if ( e.hasAttribute( attributeName )){
			attributeValue.append(  e.getAttribute( attributeName ));
			return true;
		}

		return false;
	}

	/**
	 * Returns the value of the first text or CDATA child of the given node that is not blank.
	 * @return the value, or an empty string if there is none
	 */
	protected String getEmbeddedNodeValue( Node elementNode ){

		NodeList nl;
		Node n;

		nl =  elementNode.getChildNodes();
		for ( int a =0; a< nl.getLength(); a++){

			n = nl.item(a);

			if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE ){
				
				// Sometimes the elementNode has line feed and empty character before the actual value
				// We need to return a node that has the actual value (assuming that there is only
				// one value per node)
								
				if ( n.getNodeValue() != null && n.getNodeValue().trim().length() != 0 )
					return n.getNodeValue();
			}
		}

		return "";
	}

	/**
	 * Returns the embedded node value.<br>
	 * Example: &lt;emailAdress&gt;&lt;Text&gt;user@mail.example&lt;/Text&gt;&lt;/emailAdress&gt;<br>
	 * If this method is called with elementNode "emailAdress" and childNode = "Text, then it
	 * will return "user@mail.example" 
	 * @param elementNode - the parent node
	 * @param childNode - the "Text" element
	 * @return - the text value that is sitting insided the childNode
	 */
	protected String getEmbeddedNodeValue( Node elementNode, String childNode ){

		Node n;
		NodeList nl;

		// Get the node in which the embedded value is present

		n = goDeepAndGetElementNode ( elementNode, childNode, 10);
		if ( n == null )
			return "";

		nl =  n.getChildNodes();
		for ( int a =0; a< nl.getLength(); a++){
			n = nl.item(a);
			if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
				return n.getNodeValue();
		}

		return "";
	}

	/**
	 * @param elementNode
	 * @param childNode - for example: emailAdress
	 * @param defaultValue -  a default value should none exist
	 * @return - returns the text value, or if value is missing the default value
	 */
	protected String getEmbeddedNodeValue( Node elementNode, String childNode, String defaultValue ){

		String val;

		val = getEmbeddedNodeValue( elementNode, childNode );

		if ( val == null || val.trim().length() == 0)
			return defaultValue;

		return val;
	}

	/**
	 * Embedded node can be a Text or a CData Section.   
	 * Example: &lt;Description&gt;&lt;Text&gt;Keyword Assistant enables you to target ads more effectively...&lt;/Text&gt;&lt;/Description&gt;
	 * If specified a "Text", this function will return "Keyword Assistant enables you..."<br>
	 * 
	 * @param element - to desired element
	 * 
	 * @return Any text value that may be sitting inside the specified element   
	 */
	protected String getEmbeddedNodeValue( String element ){

		Node n;
		NodeList nl;

		n = goDeepAndGetElementNode ( element, 10);
		if ( n == null )
			return "";

		nl =  n.getChildNodes();
		for ( int a =0; a< nl.getLength(); a++){
			n = nl.item(a);
			if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
				return n.getNodeValue();
		}

		return "";
	}

	/**
	 * @param element - to desired element
	 * @param defaultValue - a default to return if an element cannot be found or has no value
	 * @return Any text value that may be sitting inside the specified element   
	 */
	protected String getEmbeddedNodeValue( String element, String defaultValue ){

		String val;

		val = getEmbeddedNodeValue( element );

		if ( val == null || val.trim().length() ==0)
			return defaultValue;

		return val;
	}

	/**
	 * @param elementNode
	 * @param childNode
	 * @param defaultValue
	 * @return an int value or the default value (specified) should an error occur in converting
	 * the text value to an int
	 */
	protected int getEmbeddedNodeValueInt( Node elementNode, String childNode, int defaultValue ){

		try{

			String val;
			val = getEmbeddedNodeValue( elementNode, childNode );
			return Integer.parseInt( val );

		}catch (NumberFormatException e){
			return defaultValue;
		}
	}

	/**
	 * @param element
	 * @param defaultValue
	 * @return an int value or the default value (specified) should an error occur in converting
	 * the text value to an int
	 */
	protected int getEmbeddedNodeValueInt( String element, int defaultValue ){

		try{
			String val;
			val = getEmbeddedNodeValue( element );
			return Integer.parseInt( val );

		}catch (NumberFormatException e){
			return defaultValue;
		}
	}

	/**
	 * @param elementNode
	 * @param childNode
	 * @param defaultValue
	 * @return an long value or the default value (specified) should an error occur in converting
	 * the text value to a long
	 */
	protected long getEmbeddedNodeValueLong( Node elementNode, String childNode, int defaultValue ){

		try{

			String val;
			val = getEmbeddedNodeValue( elementNode, childNode );
			return Long.parseLong( val );

		}catch (NumberFormatException e){
			return defaultValue;
		}
	}

	/**
	 * @param element
	 * @param defaultValue
	 * @return an long value or the default value (specified) should an error occur in converting
	 * the text value to a long
	 */
	protected long getEmbeddedNodeValueLong( String element, int defaultValue ){

		try{

			String val;
			val = getEmbeddedNodeValue( element );
			return Long.parseLong( val );

		}catch (NumberFormatException e){
			return defaultValue;
		}
	}

	/**
	 * Returns an element node with a specified nodeName<br> 
	 * @param elementNode - the original element node (usually the root node)
	 * @param nodeName - for example: &lt;emailAdress&gt;user@mail.example&lt;emailAdress&gt; nodeName would be emailAdress
	 * @param level - prevents a stack overflow error should the config file have corruption 
	 * @return - null - if recursion level has hit zero, or if no such node is found
	 */
	protected Node goDeepAndGetElementNode ( Node elementNode, String nodeName, int level){

		NodeList nl;
		Node n;

		if ( elementNode == null )
			return null;

		if ( level <= 0 )
			return null;

		nl =  elementNode.getChildNodes();

		for ( int a =0; a< nl.getLength(); a++){

			n = nl.item(a);

			if ( n.getNodeType() == Node.ELEMENT_NODE ){

				// This is a regular element
				if ( n.getNodeName().equals( nodeName )){
					return n;
				}else{
					// Not me, see if maybe one of my children match
					Node c = goDeepAndGetElementNode ( n, nodeName, level -1);
					if ( c != null )
						return c;
				}
				
			}
		}
		
		// Nope, not me and none of my children's children are the IT
		return null;

	}

	/**
	 * @param nodeName
	 * @return the first node matching the parameter node name.<br>
	 * Recursion is used to go deep and find the specified node<br>
	 * 
	 * Example:
	 * &lt;options&gt;
	 * 	 &lt;general&gt;
	 * 	 	&lt;proxy&gt;&lt;someproperty&gt;&lt;/someproperty&gt;&lt;/proxy&gt;
	 * 	 &lt;/general?&gt;
	 * &lt;/options&gt;
	 * This method will go deep inside these elements and extract the "proxy" element also 
	 * 
	 */
	protected Node goDeepAndGetElementNode ( String nodeName, int depth ){
		Node n;
		n = document.getDocumentElement();
		return goDeepAndGetElementNode( n, nodeName, depth );
	}


	/**
	 * @return	the document that's loaded for this config, written as XML text
	 */
	public String printDocument(){
		
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter( sw );

    	XmlWriter xmlWriter;
    	xmlWriter = new XmlWriter( pw );
    	xmlWriter.writeNode(document);

    	pw.close();
    	return sw.toString();
		
	}

	/**
	 * This method is called when we are about to write a document to the file
	 * @param file - the file
	 */
	protected void setFilePermissions(File file) {
		
		// Read/write for everyone, so non-privileged accounts can also write the config file

		file.setReadable( true, false );
		file.setWritable( true, false);

	}

	/**
	 * Reads a document object from the input stream.
	 * @param inputStream
	 * @return true on success and false on failure
	 */
	protected boolean readConfig(InputStream inputStream){

		Document doc;

		DocumentBuilderFactory dbf = null;
		DocumentBuilder documentBuilder = null;

		dbf = DocumentBuilderFactory.newInstance();

		try {

			// External entities are never resolved
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

			documentBuilder = dbf.newDocumentBuilder();
			doc = documentBuilder.parse(inputStream);		
			document = doc;
			return true;

		} catch (ParserConfigurationException e) {
			
			LoggingFW.log( 40000, this, "Error reading XML input. " + e.getMessage());
			return false;
		} catch (IOException e) {
			
			LoggingFW.log( 40000, this, "Error reading XML input. " + e.getMessage() );
			return false;
		} catch (SAXException e) {
			
			LoggingFW.log( 40000, this, "Error reading XML input. " + e.getMessage() );
			return false;
		}

	}
	

	/**
	 * Reads a document object from a file
	 * @param configFileObj - represents the config file object
	 * @return true on success and false on failure
	 */
	protected boolean readConfigFile( File configFileObj ){

		if ( configFileObj == null ){
			LoggingFW.log( 30000, this, "Config file name is null. Cannot continue reading." );
			return false;
		}
		
		try {

			FileInputStream fs = new FileInputStream( configFileObj );
			boolean success = readConfig( fs  );
			
			try {fs.close();} catch(IOException e){LoggingFW.log( 40000, this, e.getMessage(), e );}

			return success;

		} catch (FileNotFoundException e) {
			LoggingFW.log( 30000, this, "Config file " + configFileObj.getPath() + " not found. Cannot continue reading." );
			return false;
		}

	}

	/**
	 * Reads a document object from a file
	 * @param fileName
	 * @return true on success and false on failure
	 */
	protected boolean readConfigFile( String fileName ){

		if ( fileName == null ){
			LoggingFW.log( 30000, this, "Config file name is null. Cannot continue reading." );
			return false;
		}
		
		File configFileObj;
		configFileObj = new File( fileName );
		
		return readConfigFile( configFileObj );

	}

	
	/**
	 * This method looks for a backup file, and if found uses it to restore the corrupted
	 * config file.
	 * 
	 * @param userConfig - the config file in question
	 * 
	 * @see #backupOriginal(String);
	 * @see #saveDocumentWithBackup(String)
	 */
	protected void restoreLastBackup( String userConfig ){

		File backupFile;
		File corruptFile;

		backupFile = new File( userConfig + "_TempBackup" );
		corruptFile = new File( userConfig );


		// Do we have a backup file?

		if ( backupFile.exists()){

			LoggingFW.log( 10000, this, "Backup file exists for User Config " + userConfig  );

			// Delete any corrupt file

			if ( corruptFile.exists() )
				if ( corruptFile.delete() == false ){
					LoggingFW.log( 40000, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash" );
					return;
				}

			// Everything look good, let's rename the backup file
			if (backupFile.renameTo( corruptFile ))
				LoggingFW.log( 20000, this, "Successfully recovered from a previous UserConfig crash" );
			else
				LoggingFW.log( 40000, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash" );

		}
	}

	/**
	 * The document that is loaded too is written (serialized) to a file
	 * 
	 * @return false if the file could not be created. Otherwise true, also when writing the
	 * document failed and the previous file was put back.
	 * 
	 */
	public boolean saveDocument( String fileName ){

		File originalFile;
		File backupFile;
		boolean success = true;
		boolean writeFailed = false;

		// Rename the file if it exists

		originalFile = new File( fileName );
		backupFile = new File( fileName + "_B" + TGlob.getARandomInt(1000, 10000) );

		if ( originalFile.exists())
			originalFile.renameTo( backupFile);

		try {
			
			PrintWriter pw;
			File f;
			f = new File( fileName );
			pw = new PrintWriter( f, XmlWriter.getEncoding() );

			try{

				// If a system property names the encoding, pass it to the XmlWriter
				// so the written file declares that encoding

				if ( System.getProperty(GLOBAL_XML_ENCODING) != null ){
					String encoding = System.getProperty(GLOBAL_XML_ENCODING);
					XmlWriter.setEncoding( encoding );
				}
				
				XmlWriter xmlWriter;
				xmlWriter = new XmlWriter( pw );
				xmlWriter.writeNode(document);
				

			}catch (Exception e){
				
				// The previous file is put back, but the save is not reported as failed
				LoggingFW.log( 40000, this, e.getMessage(), e);
				writeFailed = true;
			}

			pw.close();
			setFilePermissions ( f );
			
		} catch (FileNotFoundException e) {
			
			LoggingFW.log( 40000, this,  e.getMessage(), e );
			success = false;
		
		}catch (IOException e) {
			
			LoggingFW.log( 40000, this,  e.getMessage(), e );
			success = false;
		
		} catch (Exception e) {
			
			LoggingFW.log( 40000, this,  e.getMessage(), e );
			success = false;
		}

		finally{
			
			if ( success == false || writeFailed ){
				
				originalFile.delete();
				backupFile.renameTo(originalFile);
			}
			else{
				
				backupFile.delete();
			}
		}

		return success;

	}

	/**
	 * Saves document to a Text String 
	 * 
	 * @return A string containing the saved document. An empty string upon failure or error.
	 * 
	 */
	public String saveDocumentToString(){

		String result = "";
		StringWriter sw;
		PrintWriter pw;
			
		try {
						
			sw = new StringWriter();
			pw = new PrintWriter( sw );
			
			
			try{
				
				XmlWriter xmlWriter;
				xmlWriter = new XmlWriter( pw );
				xmlWriter.writeNode(document);
			
			}catch (Exception e){
				LoggingFW.log( 40000, this, e.getMessage(), e);
			}

			pw.close();
			sw.close();
			result = sw.toString();
			

		} catch (FileNotFoundException e) {
			LoggingFW.log( 40000, this,  e.getMessage(), e );
		}catch (IOException e) {
			LoggingFW.log( 40000, this,  e.getMessage(), e );
		} catch (Exception e) {
			LoggingFW.log( 40000, this,  e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Writes the document to a file and keeps the owner of an existing file.
	 * 
	 * @param fileName - the file name including the extension
	 * @param overWriteBackup - not used
	 * 
	 * @return the result of {@link #saveDocument(String)}
	 * 
	 */
	public boolean saveDocumentWithBackup( String fileName, boolean overWriteBackup ){

		File f;
		f = new File( fileName );

		boolean success = true;
		boolean ownerSaved = false;
		OwnerPreserver fop;
		
		// Java 1.6 and older get an owner preserver that does nothing
		
		String javaVersion = System.getProperty( "java.specification.version");
		if ( javaVersion.equals("1.6") || javaVersion.equals("1.5")  || javaVersion.equals("1.4")  || javaVersion.equals("1.3") ){
			 fop = new NoOpOwnerPreserver(); 
		}else{
			 fop = new FileOwnerPreserver();
		}
			
		// Save the owner information
		try{
			if ( f.exists() )
				ownerSaved = fop.saveOwner( f );
		}catch (IOException e){
			LoggingFW.log( 40000, this , "Unable to read owner information for " + fileName + ". Error: "+ e.getMessage());
		}
		
		// Save the file
		if ( (success = saveDocument( fileName )) && ownerSaved ){
			// All good, lets try to restore the owner information
			try{
				fop.restoreOwner( f );
			}catch (IOException e){
				LoggingFW.log( 40000, this , "Unable to save owner information for " + fileName + ". Error: "+ e.getMessage());
			}
		}
		
		return success;
	}
	
	/**
	 * Writes the document to a file when the destination file exists.
	 * The existing file is renamed with the suffix _TempBackup and a backup is maintained in case of crashes
	 * The backup is deleted as soon as a successful save is made
	 * 
	 * @param fileName - the file name including the extension
	 * 
	 * @return true on success false on failure
	 * 
	 */
	public boolean saveDocumentWithBackup( String fileName ){

		File backup;
		boolean success = true;

		// Copy an existing copy of the document to backup before overwriting it, so
		// a crash in the middle of the save can be recovered from

		backup = backupOriginal( fileName );

		if ( saveDocument( fileName ) == true ){
			if ( backup != null )
				backup.delete();
			LoggingFW.log( 10000, this, "Successfully deleted the backup of " + fileName);
		}
		else{
			LoggingFW.log( 10000, this, "Could not save a UserConfig.");
			success = false;
		}

		return success;
	}

	/**
	 * Sets an attribute on an element node.
	 * 
	 * @param element - the element node
	 * @param attributeName - Name of the attribute (case sensitive).<br>
	 * Example: attributeName = "linkOn";
	 * @param attributeValue - Text value associated with the attribute.<br>
	 * Example: attributeValue = "true";
	 * 
	 * @return true if the operation succeeded, false if the node is null or not an element node
	 * 
	 * @see #getAttributeValue(Node, String, StringBuffer)
	 */
	protected boolean setAttributeValue( Node element, String attributeName, String attributeValue){

		if ( element instanceof Element ){
			((Element)element).setAttribute(attributeName, attributeValue );
			return true;
		}

		return false;
	}

	// The reading side that 001's callers use (joined from 004's copy)

	public static final String EMPTY_VALUE = "";

	/** Parses the XML text (not a file name). */
	public XmlConfig(String xml) {
		this(xml, false);
	}

	/** Parses the XML text; with checkRootElement, leading comments are dropped and the text must start as XML does. */
	public XmlConfig(String xml, boolean checkRootElement) {
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		xml = xml.trim();
		if (checkRootElement) {
			if (xml.startsWith(unnamed.h.k(""))) {
				xml = xml.replaceAll("(?s)<!--.*?-->", "").trim();
			}
			if (!xml.startsWith(unnamed.h.k(""))) {
				LoggingFW.log(40000, this, unnamed.h.k(""));
				return;
			}
		}
		if (!readConfig(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)))) {
			LoggingFW.log(40000, this, unnamed.h.k("") + xml);
		}
	}

	/** Parses the XML text in the given encoding. */
	public XmlConfig(String xml, String enc) {
		if (xml == null) {
			return;
		} else if (xml.trim().isEmpty() || !xml.trim().startsWith(unnamed.h.k(""))) {
			return;
		}
		try {
			if (!readConfig(new java.io.ByteArrayInputStream(xml.getBytes(enc)))) {
				LoggingFW.log(40000, this, unnamed.h.k("") + xml);
			}
		} catch (java.io.UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, e.toString());
		}
	}

	public XmlConfig(InputStream input) {
		readConfig(input);
	}

	public XmlConfig(File config) throws java.io.IOException {
		InputStream input = new java.io.FileInputStream(config);
		readConfig(input);
		input.close();
	}

	/** Whether the XML document was loaded. */
	public boolean isLoaded() {
		return document != null;
	}

	public boolean hasNode(String nodePath) {
		return isLoaded() && goDeepAndGetElementNode(nodePath, 100) != null;
	}

	public String getNodeText(Node node) {
		return getEmbeddedNodeValue(node);
	}

	/** Text of the named element, "" when no document is loaded. */
	public String getValue(String name) {
		if (document == null) {
			return EMPTY_VALUE;
		}
		return getEmbeddedNodeValue(name);
	}

	public java.util.Map<String, String> getChildMap(String firstName, String secondName) {
		java.util.Map<String, String> map = new java.util.Hashtable<String, String>();
		Node parent = goDeepAndGetElementNode(firstName, 100);
		if (parent == null) {
			return map;
		}
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) child;
				map.put(e.getAttribute(""), child.getTextContent());
			}
		}
		return map;
	}

	public java.util.List<String> getChildTexts(String firstName, String secondName) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		Node parent = goDeepAndGetElementNode(firstName, 100);
		if (parent == null) {
			return list;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				list.add(child.getTextContent());
			}
		}
		return list;
	}

	public static XmlConfig fromString(String input) {
		return new XmlConfig(unnamed.h.k("") + input + unnamed.h.k(""));
	}

	public String getAttributeText(String nodePath, String attributeName) {
		Node node = goDeepAndGetElementNode(nodePath, 10);
		StringBuffer text = new StringBuffer();
		if (getAttributeValue(node, attributeName, text)) {
			return text.toString();
		}
		return null;
	}

	/**
	 * The XML of the first element of the given name below the document's root, ending in a new
	 * line when wantNewLine is set; "" when no document is loaded or no such element stands.
	 */
	public String getDeeperXml(String nodeName, boolean wantNewLine) {
		Node node = document == null ? null : goDeepAndGetElementNode(nodeName, 10);
		if (node == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		new XmlWriter(pw).writeNode(node);
		pw.close();
		return wantNewLine ? sw.toString() + System.lineSeparator() : sw.toString();
	}

	/**
	 * Returns the password stored in the given node (scrambled as XmlWriter.addPassword writes it), or null if no
	 * document is loaded or the value cannot be read.
	 */
	public String getPassword(String nodeName) {
		if (document == null) {
			return null;
		}
		String scrambled = getEmbeddedNodeValue(document.getFirstChild(), nodeName, null);
		if (scrambled == null || scrambled.length() == 0) {
			return scrambled;
		}
		try {
			return TGlob.decryptPasswordV2(scrambled);
		} catch (com.velronia.commons.exception.VelroniaException e) {
			LoggingFW.log(30000, this, "Unable to read the value of " + nodeName);
			return null;
		}
	}
}
