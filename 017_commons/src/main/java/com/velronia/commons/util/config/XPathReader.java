package com.velronia.commons.util.config;

import com.velronia.commons.net.HttpPostAndGetRoutines;
import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Use this reader to read XML files. You can then selectively extract pieces from them
 * get value of a node, or list of nodes, or value of an attribute of a node.
 * 
 * 
 *
 */
public class XPathReader {

	/**
	 * read() sets both xPath and xmlDocument. Both constructors call it, and if read throws, the
	 * constructor throws too.
	 */
	private XPath xPath = null;
	private Document xmlDocument;

	/**
	 * Create an instance of the reader and pass it a stream to read.
	 * 
	 */
	public XPathReader(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		read (inputStream);
	}

	/**
	 * Create an instance of the reader and pass it a URL read. 
	 * 
	 */
	public XPathReader(String url) throws IOException, ParserConfigurationException, SAXException {
		
		HttpPostAndGetRoutines poster = new HttpPostAndGetRoutines ();
		// The fetched body is parsed as it comes, and parse errors surface from read as
		// SAXException.
		String xmlData = poster.getUrlAsString(url, 30000);
		
		read (TGlob.strToInputStream(xmlData));
		
	}
	
	/**
	 * Return the attribute value of the specified node.
	 * 
	 * @param theNode Node whose attribute is needed
	 * @param attrName Name of the attribute
	 * @return	Value of the attribute, or blank string if the node is null or no attribute called attrName exists
	 */
	public String getAttribute(Node theNode, String attrName){
		// Returns "" for a null node or a missing attribute.
		return getAttribute(theNode, attrName, "");
	}

	/**
	 * Return the attribute value of the specified node.
	 * 
	 * @param theNode Node whose attribute is needed
	 * @param attrName Name of the attribute
	 * @param defaultValue A value to return if no such attribute is found
	 * @return	Value of the attribute, or defaultValue if the node is null or no attribute called attrName exists
	 */
	public String getAttribute(Node theNode, String attrName, String defaultValue){
		
		if (theNode == null)
			return defaultValue;
		
		// hasAttributes is true only for elements that have attributes, so text and other node
		// kinds get the default.
		if (!theNode.hasAttributes())
			return defaultValue;
		
		// getNamedItem matches the attribute's full node name, prefix included.
		Node attrNode = theNode.getAttributes().getNamedItem(attrName);
		if (attrNode != null)
			return attrNode.getNodeValue();
		else 
			return defaultValue;
	}

	/**
	 * Returns the value of the node embedded into a larger structure, such as
	 * the XML file.<br>The following is an example xml file: 
	 * <code>
	 * <br>&lt;?xml version="1.0" ?><br>
	 * &lt;testfile>Bonjour&lt;/testfile><br>
	 * <br>
	 * </code>
	 * The <code>testfile</code> element has a text value of "Bonjour" which 
	 * is available as emdeddeNodeValue. 
	 *  
	 * @return
	 * @throws XPathExpressionException 
	 */
	public String getEmbeddedNodeValue(Node oneNode, String xPathStr) throws XPathExpressionException {

		// With no return type given, the result is the string value of the first match in document
		// order, or "" when nothing matches. For example, "/testfile" on the example above gives
		// "Bonjour".
		String answer = xPath.evaluate( xPathStr, oneNode);
		return answer;

	}
	
	/**
	 * Returns the value of the node embedded into a larger structure, such as
	 * the XML file.<br>The following is an example xml file: 
	 * <code>
	 * <br>&lt;?xml version="1.0" ?><br>
	 * &lt;testfile>Bonjour&lt;/testfile><br>
	 * <br>
	 * </code>
	 * The <code>testfile</code> element has a text value of "Bonjour" which 
	 * is available as emdeddeNodeValue. 
	 *  
	 * @return
	 * @throws XPathExpressionException 
	 */
	public String getEmbeddedNodeValue(String xPathStr) throws XPathExpressionException {

		String answer = xPath.evaluate( xPathStr, xmlDocument);
		return answer;

	}

	/**
	 * Return all the list of nodes for the specified xpath
	 * 
	 * @param startingNode from which the search starts
	 * @param xPathStr to evaluate
	 * @return
	 * @throws XPathExpressionException 
	 */
	public NodeList getNodeList(Node startingNode, String xPathStr) throws XPathExpressionException{
		// The expression is compiled on every call, and an invalid one throws
		// XPathExpressionException. No match gives an empty NodeList.
		return (NodeList) xPath.compile(xPathStr).evaluate(startingNode, XPathConstants.NODESET);
	}
	
	/**
	 * Return all the list of nodes for the specified xpath, starting at the document
	 * 
	 * @param xPathStr to evaluate
	 * @return
	 * @throws XPathExpressionException 
	 */
	public NodeList getNodeList(String xPathStr) throws XPathExpressionException{
		return (NodeList) xPath.compile(xPathStr).evaluate(xmlDocument, XPathConstants.NODESET);
	}
	
	/**
	 * Returns all the text embedded in a node
	 * 
	 * @param startingNode
	 * @param xPathStr
	 * @return
	 * @throws XPathExpressionException 
	 */
	public List<String> getNodesListAsStrings(Node startingNode, String xPathStr) throws XPathExpressionException {
		
		List <String> answer = new ArrayList<>();
		
		XPathExpression xPathExpression = xPath.compile(xPathStr);
		if (xPathExpression == null)
			return answer;
		
		NodeList nodeList = (NodeList) xPathExpression.evaluate(startingNode, XPathConstants.NODESET);
		
		for (int cnt=0; cnt < nodeList.getLength();cnt++){
			Node oneNode = nodeList.item(cnt);
			// For an element, getTextContent joins the text of all its descendants; for an
			// attribute node, it returns the attribute's value.
			answer.add (oneNode.getTextContent());
		}
		
		return answer;
	}
	
	/**
	 * Returns all the text embedded in a node, starting at the document
	 * 
	 * @param xPathStr
	 * @return
	 * @throws XPathExpressionException 
	 */
	public List<String> getNodesListAsStrings(String xPathStr) throws XPathExpressionException {
		return getNodesListAsStrings(xmlDocument, xPathStr);
	}
	
	/**
	 * Read the XML File pointed to by <code>inputStream</code> in preparation for
	 * later usage.
	 * 
	 * @param inputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void read(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
	
		// Prepare the tools to read xml files and xpaths
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities and DTDs from being resolved
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// These settings stop external general entities, parameter entities and DTDs from being
		// loaded. setFeature throws ParserConfigurationException when the parser lacks a feature,
		// so read then fails outright.
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;

		builder = builderFactory.newDocumentBuilder();
		// Calling read again replaces the earlier document.
		xmlDocument = builder.parse(inputStream);
		// A new XPath object is made on each read, and XPath objects are not thread-safe.
		xPath = XPathFactory.newInstance().newXPath();
	}

}
