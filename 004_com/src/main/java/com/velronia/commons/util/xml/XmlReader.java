/*
 * Parses a whole XML document into an in-memory DOM, either from a stream or from text fetched
 * over HTTP, and answers XPath queries against it. Both constructors end in parseDocument, which
 * sets the document and xpath fields; every query method reads them. A later parseDocument call
 * replaces the held document. The attribute helpers work on any DOM node and do not use the held
 * document.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
 * XmlReader is good when you have a relatively small xml file to parse. 
 * For large XML files you should switch to SAX. 
 */

public class XmlReader {

	private Document document;
	/**
	 * Set only after a parse finishes; because both constructors either parse or throw, a
	 * constructed reader always has it.
	 */
	private XPath xpath = null;
		
	public XmlReader(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		parseDocument(stream);
	}
	
	/**
	 * Fetches the reply body over HTTP, passing 30000 as the timeout argument, then parses that
	 * text; a failed fetch or malformed reply propagates as an exception.
	 */
	public XmlReader(String url) throws IOException, ParserConfigurationException, SAXException {
		HttpClient client 	= new HttpClient();
		String reply 		= client.fetchTextWithTimeout(url, 30000);
		parseDocument(TGlob.strToInputStream(reply));
	}
 	
	public void parseDocument(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		document = factory.newDocumentBuilder().parse(stream);
		// Runs only if the parse above returned, so a parse that throws leaves the previous
		// document and xpath in place.
		xpath = XPathFactory.newInstance().newXPath();
	}
	
	public String evaluateString(String path) throws XPathExpressionException {
		return xpath.evaluate(path, document);
	}

	/**
	 * The search is evaluated relative to child, so a path without a leading slash starts from
	 * that node, not from the document root.
	 */
	public String evaluate2(Node child, String search) throws XPathExpressionException {
		return xpath.evaluate(search, child);
	}
	
	/**
	 * Falls back to defaultVal in three cases: a null node, a node with no attributes, or no
	 * attribute named prop; otherwise returns the attribute's value, which may itself be empty.
	 */
	public String getAttributeOrDefault(Node node, String prop, String defaultVal) {
		if (node == null) {
			return defaultVal;
		}
		
		if (!node.hasAttributes()) {
			return defaultVal;
		}
		
		Node attribute = node.getAttributes().getNamedItem(prop);
		
		if (attribute != null) {
			return attribute.getNodeValue();
		} else {
			return defaultVal;
		}
		
	}
	
	public String getAttribute(Node node, String prop) {
		return getAttributeOrDefault(node, prop, "");
	}
	
	public List<String> getDocumentTextValues(String pathToNode) throws XPathExpressionException {
		return selectTextValues(document, pathToNode);
	}

	/**
	 * Each matching node adds its full text content, descendants included, in document order; no
	 * match gives an empty list, and an invalid path throws XPathExpressionException from compile.
	 */
	public List<String> selectTextValues(Node node, String pathToNode) throws XPathExpressionException {
		List<String> list = new ArrayList<String>();
		
		XPathExpression expr = xpath.compile(pathToNode);
		if (expr == null) {
			return list;
		}
		
		NodeList nodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		for (int i=0; i < nodes.getLength(); i++) {
			Node item 	= nodes.item(i);
			String text = item.getTextContent();
			list.add(text);
		}
		
		return list;
	}
	
	/**
	 * The path is compiled again on every call.
	 */
	public NodeList selectNodes(Node node, String pathToNode) throws XPathExpressionException {
		XPathExpression expr = xpath.compile(pathToNode);
		NodeList nodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		return nodes;
	}

	public NodeList selectDocumentNodes(String pathToNodes) throws XPathExpressionException {
		return selectNodes(document, pathToNodes);
	}
}
