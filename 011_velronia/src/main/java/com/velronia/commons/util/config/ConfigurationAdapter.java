package com.velronia.commons.util.config;

import com.velronia.commons.ip2country.CountryCodeHolder;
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
import java.lang.reflect.Method;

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
 * Holds one DOM configuration document and finds elements in it by name. It reads the document
 * from a stream or file and writes it back to disk, keeping a backup copy that is put back if the
 * write fails.
 */
public class ConfigurationAdapter
{
	/** Root node of the Configuration */
	protected Document					document;

	/**
	 * Appends a new element holding a text value to the supplied parent, preceded by a
	 * line break and the given number of tabs.
	 */
	protected void addElementWithValue( Element parent, String elementName, String value,
			int tabs )
	{
		// <CountryCode>
		Element childEle = document.createElement( elementName );
		childEle.appendChild( document.createTextNode( value ) );
		// <CountryCode>US</CountryCode>
		parent.appendChild( extraPadding( tabs ) );
		parent.appendChild( childEle );
		// <Dom><CountryCode>US</CountryCode></Dom>
	} // End of addElementWithValue

	/**
	 * The document stays null until readConfig succeeds or a subclass assigns it. The lookups that
	 * take only a node name start from its root element, so they need it set first.
	 */
	protected ConfigurationAdapter()
	{
	}

	/**
	 * Backs up the original UserConfig.xml. We want to work on the file but in case
	 * something goes wrong like App crash while writing preferences, server may not be
	 * able to come up. In anticipation to mishap, we get a backup copy in case of any
	 * error. <br>
	 * <br>
	 * This method (1) deletes an old backup file and then (2) (re)names the original file
	 * to backup file. It does not delete the backup file. It simply renames so that we
	 * have a file to work on. Hard work is only when data should be safely stored on the
	 * disk, that is, in {@link ConfigurationAdapter#saveDocument} method.
	 * 
	 * @return File that holds a backup of the original file, or null if the original
	 *         exists but could not be renamed.
	 */
	protected File backupOriginal( String originalFileName )
	{
		// UserConfig.xml
		File tempFile = new File( originalFileName );

		// UserConfig.xml_TempBackup
		File backupFile = new File( tempFile.getAbsolutePath() + "_TempBackup" );
		// On some platforms File.renameTo fails when the target already exists, so a stale backup
		// is removed before the rename.
		if( backupFile.exists() )
		{
			backupFile.delete();
		}

		// Failing to rename only matters if the original file does exist
		if( !tempFile.renameTo( backupFile ) && ( new File( originalFileName ).exists() ) )
		{
			LoggingFW.log( 40000, this,
					"Could not backup the original UserConfig file "
							+ tempFile.getAbsolutePath() + "." );
			// The caller treats null as "no backup to clean up" and goes on with the save.
			return null;
		}
		return backupFile;
	}

	protected Document createNewDocument()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();

			// The new empty document is returned and not assigned to the field. It is null if no
			// builder could be configured.
			return builder.newDocument();
		}
		catch( javax.xml.parsers.ParserConfigurationException pce )
		{
			return null;
		}
	} // End of createNewDocument

	protected Node extraPadding( int tabCount )
	{
		if( document == null )
		{
			return null;
		} // document does not exist

		// Produces a line separator followed by tabCount tabs; on a "\n" platform 2 gives
		// "\n\t\t". Zero or a negative count gives only the line separator.
		StringBuffer textNode = new StringBuffer( 512 );
		textNode.append( TGlob.LINE_SEP );
		for( int i = 0; i < tabCount; i++ )
		{
			textNode.append( "\t" );
		}
		return document.createTextNode( textNode.toString() );
	}

	/**
	 * <pre>
	 * 	We would like to find this:
	 * 
	 * 		<FactoryProps>
	 * 			<Factory-ClassName>YYYY</Factory-ClassName>
	 * 		</FactoryProps>
	 * 
	 * 	Searches the tree below <code>startingNode</code> for the element with the name. 
	 * 	It will go upto 10 levels.
	 * </pre>
	 * 
	 * @param nodeName
	 * @param defaultValue The default to use if the current value is blank
	 * @return The value associated with the indicated node, if found. The default value,
	 *         if could not find or blank.
	 */
	protected String getEmbeddedNodeValue( Node startingNode, String nodeName,
			String defaultValue )
	{
		// Whitespace-only text counts as blank, so "   " gives the default.
		String answer = getEmbeddedNodeValue( startingNode, nodeName );
		if( answer == null || answer.trim().length() == 0 )
		{
			return defaultValue;
		}
		return answer;
	}

	/**
	 * <pre>
	 * 	We would like to find this:
	 * 
	 * 		<FactoryProps>
	 * 			<Factory-ClassName>YYYY</Factory-ClassName>
	 * 		</FactoryProps>
	 * 
	 * 	Searches the tree below <code>startingNode</code> for the element with the name. 
	 * 	It will go upto 10 levels.
	 * </pre>
	 * 
	 * @param nodeName
	 * @return The value associated with the indicated node, if found. Empty string, if
	 *         could not find.
	 */
	protected String getEmbeddedNodeValue( Node startingNode, String nodeName )
	{
		// A depth of 10 searches the starting node's children as level 1, down to level 10.
		// Elements deeper than that are reported as not found.
		Node node = goDeepAndGetElementNode( startingNode, nodeName, 10 );

		if( node == null )
		{
			return "";
		}

		NodeList children = node.getChildNodes();

		// Takes the first text or CDATA child even if it is only whitespace. So indentation before
		// a CDATA section is returned instead of the CDATA content.
		for( int i = 0; i < children.getLength(); i++ )
		{
			Node child = children.item( i );

			// Try any text or cdata nodes
			if( child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE )
			{
				return child.getNodeValue();
			}
		}
		return "";
	} // End of getEmbeddedNodeValue

	/**
	 * Parses the value of the named node as an integer.
	 * 
	 * @return The parsed value, or the default value if it is not a valid integer
	 */
	protected int getEmbeddedNodeValueInt( String nodeName, int defaultValue )
	{
		try
		{
			// No trimming is done. A missing node gives "", which fails to parse, and so does "
			// 5"; both return the default.
			return Integer.parseInt( getEmbeddedNodeValue( nodeName ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	} // End of getEmbeddedNodeValueInt

	/**
	 * Parses the value of the named node below the starting node as an integer.
	 * 
	 * @return The parsed value, or the default value if it is not a valid integer
	 */
	protected int getEmbeddedNodeValueInt( Node startingNode, String nodeName,
			int defaultValue )
	{
		try
		{
			return Integer.parseInt( getEmbeddedNodeValue( startingNode, nodeName ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	} // End of getEmbeddedNodeValueInt

	/**
	 * <pre>
	 * 	We would like to find this:
	 * 
	 * 		<FactoryProps>
	 * 			<Factory-ClassName>YYYY</Factory-ClassName>
	 * 		</FactoryProps>
	 * 
	 * 	We search the whole documet tree for the supplied element name. 
	 * 	It will go upto 10 levels deep.
	 * 
	 * </pre>
	 * 
	 * @param nodeName
	 * @return The value associated with the indicated node, if found. Empty string, if
	 *         could not find.
	 */
	protected String getEmbeddedNodeValue( String nodeName )
	{
		// Starts from the root element of the field document, which must not be null.
		Node node = goDeepAndGetElementNode( nodeName, 10 );

		if( node == null )
		{
			return "";
		}

		NodeList children = node.getChildNodes();

		for( int i = 0; i < children.getLength(); i++ )
		{
			Node child = children.item( i );

			// Try any text or cdata nodes
			if( child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE )
			{
				return child.getNodeValue();
			}
		}
		return "";
	} // End of getEmbeddedNodeValue

	/**
	 * <pre>
	 * 	We would like to find this:
	 * 
	 * 		<FactoryProps>
	 * 			<Factory-ClassName>YYYY</Factory-ClassName>
	 * 		</FactoryProps>
	 * 
	 * 	We search the whole documet tree for the element with the name <code>nodeName</code>. 
	 * 	It will go upto 10 levels.
	 * </pre>
	 * 
	 * @param nodeName The node whose value we are trying to access
	 * @param defaultValue The default value to use if the current value is not available
	 * @return The value associated with the indicated node, if found. The default value,
	 *         if could not find or if the current value is empty or null.
	 */
	protected String getEmbeddedNodeValue( String nodeName, String defaultValue )
	{
		String answer = getEmbeddedNodeValue( nodeName );
		if( answer == null || answer.trim().length() == 0 )
		{
			return defaultValue;
		}
		return answer;
	}

	/**
	 * Parses the value of the named node as a long, or returns the default value.
	 */
	protected long getEmbeddedNodeValueLong( String nodeName, int defaultValue )
	{
		try
		{
			return Long.parseLong( getEmbeddedNodeValue( nodeName ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	}

	/**
	 * Appends the value of the node's attribute to value and returns true, or false if the node
	 * is null or lacks the attribute.
	 */
	protected boolean getAttributeValue( Node node, String attribute, StringBuffer value )
	{
		if( node == null ) return false;
		org.w3c.dom.Element e = (org.w3c.dom.Element) node;
		if( e.hasAttribute( attribute ) )
		{
			value.append( e.getAttribute( attribute ) );
			return true;
		}
		return false;
	}

	/**
	 * Gets the first non-blank Text or CData Node value from the supplied node
	 * 
	 * @return The value, or an empty string if there is none
	 */
	protected String getEmbeddedNodeValue( Node node )
	{
		NodeList children = node.getChildNodes();

		for( int i = 0; i < children.getLength(); i++ )
		{
			Node child = children.item( i );

			// Try any text or cdata nodes
			if( child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE )
			{
				// Blank text children are skipped. With children "\n  " and then "US", "US" is
				// returned, untrimmed.
				if( child.getNodeValue() != null && child.getNodeValue().trim().length() != 0 )
				{
					return child.getNodeValue();
				}
			}
		}
		return "";
	} // End of getEmbeddedNodeValue

	/**
	 * @param nodeName Nodename that we would like to find
	 * @return the first instance of the node (thru a recurive search thru all children)
	 */
	protected Node goDeepAndGetElementNode( String nodeName, int deepLevel )
	{
		return goDeepAndGetElementNode( document.getDocumentElement(), nodeName, deepLevel );
	}

	/**
	 * @param nodeName The Node that we would like to find
	 * @return the first instance of the node (thru a recurive search thru all children)
	 */
	protected Node goDeepAndGetElementNode( Node startingNode, String nodeName,
			int deepLevel )
	{
		// The search is depth first. A match inside an earlier sibling's subtree wins over a
		// shallower match in a later sibling.
		if( startingNode == null )
		{
			return null;
		}

		// Do not go deeper than the allowed level
		if( deepLevel <= 0 )
		{
			return null;
		}

		NodeList children = startingNode.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ )
		{
			Node child = children.item( i );
			if( child.getNodeType() == Node.ELEMENT_NODE )
			{
				// Names are compared exactly, case sensitive, including any namespace prefix.
				if( child.getNodeName().equals( nodeName ) )
				{
					return child;
				}

				// Time to go deep and find the element
				child = goDeepAndGetElementNode( child, nodeName, deepLevel - 1 );

				if( child != null )
				{
					return child;
				}
			}
		}
		return null;
	}

	/** This method demostrates what a reader should do */
	public static void main( String[] arg )
	{
		CountryCodeHolder oneSample = new CountryCodeHolder( "US", "United States" );
		// objectToXml never reads the document argument, so null is accepted here.
		objectToXml( null, oneSample );
	} // End of main

	/**
	 * Goes thru the methods of an object, calls its "setAge" setters with a sample value
	 * and prints the values of all its getters.
	 */
	protected static void objectToXml( Document parent, Object candidate )
	{
		// getMethods also returns inherited public methods. The getter loop therefore also calls
		// getClass and prints it as "Class".
		Method[] methods = candidate.getClass().getMethods();

		// Set all Setters
		for( int i = 0; i < methods.length; i++ )
		{
			String methodName = methods[ i ].getName();
			// Only methods starting with "setAge" are called, always with the String "40". A
			// setter taking a non-String parameter fails in invoke and only the message is
			// printed.
			if( methodName.startsWith( "setAge" ) )
			{
				try
				{
					methods[ i ].getParameterTypes();

					Object[] params = { "40" };
					String name = methodName.substring( 3 );
					methods[ i ].invoke( candidate, params );
					System.out.println( "New value set for " + name );
				}
				catch( Exception e )
				{
					// If any exception goes off before calling a method
					// or while accessing them, just continue to the next method
					System.out.println( "Error: " + e.getMessage() );
				}
			}
		}

		// Display all properties
		for( int i = 0; i < methods.length; i++ )
		{
			String methodName = methods[ i ].getName();
			if( methodName.startsWith( "get" ) )
			{
				try
				{
					Object[] params = (Object[]) null;
					String name = methodName.substring( 3 );
					// A getter that needs parameters fails in invoke. A getter returning null
					// fails at toString. Both are only printed, and the loop continues.
					String value = methods[ i ].invoke( candidate, params ).toString();
					System.out.println( name + " = " + value );
				}
				catch( Exception e )
				{
					// If any exception goes off before calling a method
					// or while accessing them, just continue to the next method
					System.out.println( "Error: " + e.getMessage() );
				}
			}
		}
	} // End of objectToXml

	/**
	 * @return Xml Document in the form of a string that represents the underlying DOM.
	 */
	public String printDocument()
	{
		StringWriter sWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter( sWriter );
		com.velronia.commons.util.config.DOMWriter domWriter = new com.velronia.commons.util.config.DOMWriter(
				printWriter );
		domWriter.print( document );

		// Closing the PrintWriter also closes the StringWriter. The collected text is still
		// available from toString.
		printWriter.close();
		return sWriter.toString();
	} // End printDocument

	/**
	 * Reads the xml (the InputStream) and creates an internal document representing the
	 * xml. Parser errors are logged.
	 * 
	 * @return true if parsing is successful, false if not
	 */
	protected boolean readConfig( InputStream input )
	{
		// setFeature throws ParserConfigurationException if the parser implementation does not
		// recognise a feature. Nothing is parsed in that case and false is returned.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// Keep external entities out of the parsed configuration
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The field changes only on a successful parse. After any failure the previous
			// document stays in place.
			document = builder.parse( input );
			return true;
		}
		catch( ParserConfigurationException ex )
		{
			LoggingFW.log( 40000, this, "Error reading XML input. "
					+ ex.getMessage() );
		}
		catch( IOException ex )
		{
			LoggingFW.log( 40000, this, "Error reading XML input. "
					+ ex.getMessage() );
		}
		catch( SAXException ex )
		{
			LoggingFW.log( 40000, this, "Error reading XML input. "
					+ ex.getMessage() );
		}
		return false;
	} // End of readConfig

	/**
	 * Reads the xml file and creates an internal document representing the xml.
	 * 
	 * @return true if parsing is successfull, false if not
	 */
	protected boolean readConfigFile( String fileName )
	{
		if( fileName == null )
		{
			LoggingFW.log( 30000, this,
					"Config file name is null. Cannot continue reading." );
			return false;
		}
		try
		{
			return readConfig( new FileInputStream( fileName ) );
		}
		catch( FileNotFoundException ex )
		{
			LoggingFW.log( 30000, this, "Config file " + fileName
					+ " not found. Cannot continue reading." );
			return false;
		}
	} // End of readConfigFile

	/**
	 * Restores the .xml file from a backup file copy. This exists in case we are unable
	 * to write new configuration values. In such a case, a possibility exists that the
	 * underlying configuration file was corrupt (maybe it was empty). When restoring the
	 * UserConfig, .xml_TempBackup ...If this file exists, it represents the UserConfig
	 * file before UserConfig was changed, if at all. Let's restore that copy.
	 * 
	 * @param userConfigFileName The name of the configuration file to restore
	 */
	protected void restoreLastBackup( String userConfigFileName )
	{
		// Recover only if a backup file exists
		File backupFile = new File( userConfigFileName + "_TempBackup" );
		// The backup name must match the one made by backupOriginal (file name plus
		// "_TempBackup"). A relative name resolves against the same working directory in both
		// places.
		File pFile = new File( userConfigFileName );
		if( backupFile.exists() )
		{
			LoggingFW.log( 10000, this,
					"Backup file exists for User Config " + userConfigFileName );
			if( pFile.exists() )
			{
				// The damaged file is removed first because the rename may not replace an existing
				// target. If the delete fails, both files are left as they are.
				if( !pFile.delete() )
				{
					LoggingFW
							.log(
									40000,
									this,
									"Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash" );
					return;
				}
			}
			if( backupFile.renameTo( pFile ) )
			{
				LoggingFW.log( 20000, this,
						"Successfully recovered from a previous UserConfig crash" );
			}

			else
			{
				LoggingFW
						.log(
								40000,
								this,
								"Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash" );
			}
		}
	} // End of restoreLastBackup

	/**
	 * <pre>
	 * 
	 * Writes the Xml Document to the specified file
	 * 
	 * 	1) Rename the last known file, if it exists, to a file with a suffix of _B (for backup)
	 *  2) Write the new file
	 *  3) 	a) In all successful attempts, delete the backup file and live happily ever after
	 *   	b) In case of a write exception or any danger to the file being corrupt, delete
	 *   		the new file and restore the backup file
	 * 
	 * </pre>
	 * 
	 * <u>Important:</u> After an unsuccessfull attempt to write the document to the
	 * specified file name, checkl ogs for more information. It is important to know if
	 * the xml file for configuration was corrupted before changing any configuration
	 * parameters
	 * 
	 * @param xmlFileName The full name of the file to which the internal DOM document
	 *            should be written to
	 * @return true on success or false on failure
	 */
	public boolean saveDocument( String xmlFileName )
	{
		File lastGoodFile = new File( xmlFileName );
		// The random suffix keeps this backup from colliding with a leftover one, e.g.
		// "UserConfig.xml_B4821".
		File backupFile = new File( xmlFileName + "_B" + TGlob.getARandomInt( 1000, 10000 ) );
		if( lastGoodFile.exists() )
		{
			// Backup the last known good copy
			lastGoodFile.renameTo( backupFile );

		}

		boolean errorOccurred = false;
		try
		{
			FileOutputStream fStream = new FileOutputStream( xmlFileName );
			PrintWriter printWriter = new PrintWriter( fStream );
			try
			{
				DOMWriter domWriter = new DOMWriter( printWriter );

				domWriter.print( document );
			}
			catch( Exception e ) // So that if the domWriter thing goes bust
			{
				LoggingFW.log( 40000, this, e.getMessage(), e );
				errorOccurred = true;
			}

			printWriter.close();
			fStream.close();
		}
		catch( FileNotFoundException fnfe )
		{
			LoggingFW.log( 40000, this, fnfe.getMessage(), fnfe );
			errorOccurred = true;
			return false;
		}

		catch( IOException ioe )
		{
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe );
			errorOccurred = true;
			return false;
		}

		catch( Exception e ) // So that if the domWriter thing goes bust
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			errorOccurred = true;
			return false;
		}
		finally
		{
			// If error occurred, return the backup file and delete the corrupt file
			if( errorOccurred )
			{
				lastGoodFile.delete();
				backupFile.renameTo( lastGoodFile );
			}
			else
			{
				// If the last copy and the writing of current file were successful
				// then remove the last known good copy
				backupFile.delete();
			}
		}

		return true;
	} // End of saveDocument

	/**
	 * Writes the Xml Document to a String
	 * 
	 * @return String representing the content of the <code>document</code>
	 */
	public String saveDocumentToString()
	{
		try
		{
			StringWriter fStream = new StringWriter();
			PrintWriter printWriter = new PrintWriter( fStream );
			// If printing fails part way, the exception is logged and whatever text was written so
			// far is returned.
			try
			{
				DOMWriter domWriter = new DOMWriter( printWriter );

				domWriter.print( document );
			}
			catch( Exception e ) // So that if the domWriter thing goes bust
			{
				LoggingFW.log( 40000, this, e.getMessage(), e );
			}

			printWriter.close();
			fStream.close();
			return fStream.toString();
		}
		catch( FileNotFoundException fnfe )
		{
			LoggingFW.log( 40000, this, fnfe.getMessage(), fnfe );
			return "";
		}

		catch( IOException ioe )
		{
			LoggingFW.log( 40000, this, ioe.getMessage(), ioe );
			return "";
		}

		catch( Exception e ) // So that if the domWriter thing goes bust
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			return "";
		}

	} // End of saveDocumentToString

	/**
	 * Save the document with a backup. If it blows up during the attempt, the machine
	 * should recover from it before any other call to <code>UserConfig</code> methods
	 * are made. In case of corrupt config, the memory copy is still fine but disk file
	 * certainly is corrupt thus causing a disaster after reboot.
	 * 
	 * @return true on success or false on failure
	 */
	public boolean saveDocumentWithBackup( String xmlFileName )
	{
		// Renaming the original to "_TempBackup" leaves no file at xmlFileName. saveDocument
		// therefore makes no "_B" copy of its own, and recovery after a failed or interrupted
		// write depends on restoreLastBackup finding the "_TempBackup" file.
		File backupFile = backupOriginal( xmlFileName );
		if( saveDocument( xmlFileName ) )
		{
			if( backupFile != null )
			{
				// The "_TempBackup" file is removed only after a successful save. On failure it
				// stays for restoreLastBackup.
				backupFile.delete();
			}
			LoggingFW.log( 10000, this,
					"Successfully deleted the backup of UserConfig.xml" );
			return true;
		}
		else
		{
			LoggingFW.log( 10000, this,
					"Could not save a UserConfig." );
			return false;
		}
	} // End of saveDocumentWithBackup

	protected long getEmbeddedNodeValueLong( Node startingNode, String nodeName, long defaultValue )
	{
		try
		{
			return Long.parseLong( getEmbeddedNodeValue( startingNode, nodeName ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	} // End of saveDocumentWithBackup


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

	// ---- members the callers of 017_commons use ----

	protected void addElementWithValue(Element parent, String elementName, String value) {
		addElementWithValue(parent, elementName, value, 1);
	}

	/** Adds an element whose value is the password, scrambled (TGlob.encryptPasswordV2) */
	protected Node addPasswordElement(Element parent, String elementName, String clearText) {
		Element child = document.createElement(elementName);
		try {
			child.appendChild(document.createTextNode(TGlob.encryptPasswordV2(clearText)));
		} catch (com.velronia.commons.exception.VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to store the value of " + elementName + ". " + e.getMessage());
		}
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
		} catch (RuntimeException | com.velronia.commons.exception.VelroniaException e) {
			LoggingFW.log(30000, this, "Unable to read the value of " + nodeName);
			return null;
		}
	}

	protected boolean isNodeFound(String nodePath) {
		return document != null && goDeepAndGetElementNode(nodePath, 10) != null;
	}

	protected long getEmbeddedNodeValueLong(String nodeName, long defaultValue) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	protected boolean readConfigFile(File file) {
		return readConfigFile(file == null ? null : file.getAbsolutePath());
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

	/** @return the value of the node, or "" when it is missing */
	public String getValueOrEmpty(String nodeName) {
		return getEmbeddedNodeValue(nodeName, "");
	}

	/** @return true once a document was read or created */
	public boolean hasDocument() {
		return document != null;
	}

	/** Reads the XML document from the stream (hasDocument tells whether it parsed). */
	public ConfigurationAdapter(InputStream input) {
		readConfig(input);
	}

	/** Reads the XML document from the given text (hasDocument tells whether it parsed). */
	public ConfigurationAdapter(String xml) {
		this(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/** Reads the XML document from the given text in the given encoding (hasDocument tells whether it parsed). */
	public ConfigurationAdapter(String xml, String encoding) {
		this(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.Charset.forName(encoding))));
	}
	/** @return the texts of the child elements named childName under the element named parentName, in order */
	public java.util.List<String> getChildTextList(String parentName, String childName) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		Node parent = goDeepAndGetElementNode(parentName, 100);
		if (parent == null) {
			return list;
		}
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(childName)) {
				list.add(node.getTextContent());
			}
		}
		return list;
	}
} // End of ConfigurationAdapter
