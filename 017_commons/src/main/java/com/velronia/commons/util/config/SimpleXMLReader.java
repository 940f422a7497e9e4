package com.velronia.commons.util.config;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every constructor returns early on empty or rejected input, leaving the inherited document
 * unset, so isValid() is false and getValue returns "".
 */
public class SimpleXMLReader extends ConfigurationAdapter {

	public static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * Gets hold of a snippet
	 * 
	 * Reads a snippet such as <code>
	 * 	<one>Hello</one>
	 * </code>
	 * The snippet is wrapped in a dummy root node before it is parsed.
	 * 
	 * @param snippet snippet to read
	 */
	public static SimpleXMLReader createSnippetReader(String snippet) {
		// Wrapping lets a snippet with several top-level elements parse as one document, and the
		// test looks up "one" without naming the wrapper.
		return new SimpleXMLReader (PROLOG + "\r\n<synDummyNode>" + snippet + "</synDummyNode>");
	}

	/**
	 * Parses the given XML data.
	 * @param xmlData
	 */
	public SimpleXMLReader(String xmlData) {
		this(xmlData, false);
	}

	
	/**
	 * Parses the given XML data.
	 * @param xmlData
	 * @param failOnNoProlog if true, data without an XML prolog is rejected
	 */
	public SimpleXMLReader(String xmlData, boolean failOnNoProlog) {

		// Null or whitespace-only input leaves no document and logs nothing.
		if (xmlData == null || xmlData.trim().length() == 0){
			// The user has not supplied any data
			return;
		}
	
		// An XML declaration must be the very first thing in the data, so leading whitespace would
		// break both the startsWith checks and the parse.
		xmlData = xmlData.trim(); // The first <?xml line MUST be the first line
		if (failOnNoProlog) {
			
			// Only a comment at the very start is removed, so the prolog must follow it.
			if (xmlData.startsWith("<!--"))
				xmlData = TGlob.stripHTMLComments(xmlData, false, false); // Sometimes the xml file has a !-- style comment and remove them

			// When failOnNoProlog is false, data without a prolog is still handed to the parser.
			if (!xmlData.startsWith("<?xml")) { // this will keep the call from causing a SAXParseException
				LoggingFW.log( 40000, this, "XML prolog not found");
				return;
			}
		}
		
		// On failure the whole input is written to the log.
		if (!readConfig(TGlob.strToInputStream(xmlData))) {
			LoggingFW.log( 40000, this, "Unable to read the following XML data. " 
					+ "\r\n\r\n" + xmlData);
		}

	}

	/**
	 * Specify an open inputStream.
	 * 
	 * @param inputStream An open stream, such as one from a local file
	 */
	public SimpleXMLReader(InputStream inputStream) {
		// The stream is not closed here, so the caller keeps ownership of it.
		readConfig(inputStream);
	}

	/**
	 * 
	 * Reads the XML file and parses it. The stream opened on the file is closed
	 * after reading.
	 * 
	 * @param xmlFile
	 * @throws IOException 
	 */
	public SimpleXMLReader(File xmlFile) throws IOException {

		// This constructor opens and closes its own stream, unlike the InputStream constructor.
		InputStream inputStream = new FileInputStream(xmlFile);
		readConfig(inputStream);
		inputStream.close();

	}

	/**
	 * Use this constructor to create a reader from xml string, while specifying the
	 * character set.
	 * 
	 * @param xmlData
	 * @param encoding
	 */
	public SimpleXMLReader(String xmlData, String encoding) {

		// Unlike the other string constructors, this one always requires "<?xml " with the
		// trailing space and does not strip a leading comment. Input without it is ignored and
		// nothing is logged.
		if (xmlData == null)
			return;
		
		// Should have at least header only
		if (xmlData.trim().isEmpty())
			return;
		
		// The first <?xml line MUST be the first line
		if (!xmlData.trim().startsWith("<?xml ")){
			
			// Not XML means this isn't data for us
			return;
		}
		
		// The parser goes by the encoding declared in the prolog, so that declaration should name
		// this same encoding.
		InputStream inputStream = TGlob.strToInputStream(xmlData, encoding);
		if (!readConfig(inputStream)) {
			LoggingFW.log( 40000, this, "Unable to read the following XML data. " 
					+ "\r\n\r\n" + xmlData);
		}

	}
	/**
	 * Returns null when the lookup reports failure; otherwise it returns whatever the lookup wrote
	 * into result.
	 */
	public String getAttributeValue(String nodePath, String attrName){

		Node aNode = goDeepAndGetElementNode(nodePath, 10);
		StringBuffer result = new StringBuffer();
		if (  getAttributeValue(aNode, attrName, result))
			return result.toString();
		
		return null;
		
	}

	/**
	 * Use this to get the decrypted value of a node that's embedded in the XML such as its
	 * password
	 * 
	 * @param nodePath Path of the node
	 * 
	 * @return null if no document has been read
	 */
	public String getEncryptedValue(String nodePath) {

		// This method returns null without a document, while getValue returns "", so callers must
		// handle both cases.
		if (document == null) {
			return null;
		}
		
		// The search starts at the document's first child.
		return getEmbeddedPassword(document.getFirstChild(), nodePath);
	}
	
	/**
	 * Get the value of a node.
	 *
	 * @param nodePath Path of the node
	 * @return blank if no document has been read
	 */
	public String getValue(String nodePath) {

		if (document == null) {
			return "";
		}

		return getEmbeddedNodeValue(nodePath);

	}
	
	/**
	 * Get the value of a node.
	 *
	 * @param oneNode The node whose value is needed
	 * @return Text embedded into that node as TextValue
	 */
	public String getValue(Node oneNode) {

		// There is no document check here because the node is supplied by the caller.
		return getEmbeddedNodeValue(oneNode);

	}
	
	/**
	 * Get the child nodes as single strings from a parent node. The names of the child nodes
	 * are irrelevant.
	 * 
	 * @param parentNode
	 * @param childNodeName
	 * 
	 * @return List of all the values embedded in the parent/child structure.
	 */
	public List <String> getStringListNode (String parentNode, @SuppressWarnings("unused") String childNodeName){
		
		// Returns an empty list when the parent is not found. childNodeName is ignored, so every
		// element child counts, and text and comment children are skipped. getTextContent joins
		// the text of all descendants.
		List<String> answer = new ArrayList<String> ();
		Node papaNode = goDeepAndGetElementNode(parentNode, 100);
		if (papaNode == null)
			return answer;
		
		NodeList nodelist = papaNode.getChildNodes();
		for (int cnt=0; cnt < nodelist.getLength();cnt++){
			Node oneNode = nodelist.item(cnt);
			if (oneNode.getNodeType() == Node.ELEMENT_NODE){
				// Only proceed if this is an element node
				String oneValue = oneNode.getTextContent();
				answer.add( oneValue);
				
			}
		}
		
		return answer;
		
	}
	
	/**
	 * Get an XML Hashtable node
	 * 
	 * @param parentNode
	 * @param childNodeName
	 * @return
	 */
	public Map <String, String> getHashtableNode (String parentNode, @SuppressWarnings("unused") String childNodeName){
		
		// A child without an "id" attribute gets the key "" because getAttribute returns "" when
		// it is absent. A later child with the same id overwrites an earlier one.
		Map<String, String> answer = new Hashtable<String, String> ();
		Node papaNode = goDeepAndGetElementNode(parentNode, 100);
		if (papaNode == null)
			return answer;
		
		NodeList nodelist = papaNode.getChildNodes();
		for (int cnt=0; cnt < nodelist.getLength();cnt++){
			Node oneNode = nodelist.item(cnt);
			if (oneNode.getNodeType() == Node.ELEMENT_NODE){
				// Only proceed if this is an element node
				Element eOneNode = (Element)oneNode;
				
				String oneValue = oneNode.getTextContent();
				String oneKey =   eOneNode.getAttribute("id");
				answer.put(oneKey, oneValue);
				
			}
		}
		
		return answer;
		
	}


	/**
	 * Not really a local implementation. This routine just bubbles up the same info
	 * from the underlying doc.
	 * 
	 * @return true is document has been generated successfully
	 */
	public boolean isValid() {

		// Valid only means a document was produced; nothing about its content is checked.
		if (document != null) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Use this to test if a node by the specified name exists. It does not matter
	 * if the node has any value inside it or not.
	 * 
	 * @param nodePath
	 * @return
	 */
	public boolean isValueFound(String nodePath) {
		// This guard keeps isNodeFound from being called without a document.
		if ( ! isValid())
			return false;
		
		return isNodeFound(nodePath);
		
	}
}
