/*
 * Parses XML into a DOM document and answers XPath queries on the whole document or on nodes
 * within it. Both constructors end in parse2, which builds the document with external entities and
 * external DTD loading turned off and creates the XPath evaluator. Every query method relies on
 * those two fields. The URL constructor fetches the text over HTTP, passing 30000 as the timeout
 * argument, and parses it the same way. The attribute helpers fall back to a default when an
 * attribute is absent.
 */
package com.velronia.xml;

import com.velronia.http.HttpClient;
import com.velronia.util.FileUtils;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDocument {
	private Document doc;
	private XPath     xPath = null;
	
	/**
	 * Compiles the expression on each call and evaluates it against the whole document, returning
	 * the matching nodes.
	 */
	public NodeList selectDocumentNodes(String strSelectExpression) throws XPathExpressionException {
		XPathExpression	expr	= xPath.compile(strSelectExpression);
		return (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
	}
	
	/**
	 * Same as selectDocumentNodes but evaluated against the given node, so relative paths start at
	 * item.
	 */
	public NodeList selectNodes(Node item, String strSelectExpression) throws XPathExpressionException {
		XPathExpression	expr	= xPath.compile(strSelectExpression);
		return (NodeList)expr.evaluate(item, XPathConstants.NODESET);
	}
	
	/**
	 * Returns defaultValue when the node is null, has no attributes or lacks the named attribute,
	 * and otherwise returns that attribute's value.
	 */
	public String getAttribute(Node item, String name, String defaultValue) {
		if(item == null) {
			return defaultValue;
		}
		
		Node childNode	= null;
		if (!item.hasAttributes()) {
			return defaultValue;
		}
		
		NamedNodeMap attrMap = item.getAttributes();
		childNode	= attrMap.getNamedItem(name);
		if (childNode != null) {
			return childNode.getNodeValue();
		} else {
			return defaultValue;
		}	
	}
	
	/**
	 * Uses the empty string as the default, so a missing attribute and an empty one give the same
	 * result.
	 */
	public String getAttributeValue(Node item, String name) {
		return getAttribute(item, name, "");
	}
	
	public List<String> selectTexts(Node item, final String xPathQuery) throws XPathExpressionException {
		List<String> result = new ArrayList<String>();
		XPathExpression expr;
		expr = xPath.compile(xPathQuery);
		if(expr == null){
			return result;
		}
			
		// getTextContent joins the text of all descendants, so selecting a in <a>x<b>y</b></a>
		// adds "xy".
		NodeList nodes = (NodeList) expr.evaluate(item, XPathConstants.NODESET);
		for(int i=0; i<nodes.getLength(); i++){
			result.add(nodes.item(i).getTextContent());
		}
			
		return result;
	}

	public List<String> selectDocumentTexts(final String xPathQuery) throws XPathExpressionException {
		return selectTexts(doc, xPathQuery);
	}
	
	/**
	 * Returns the expression's XPath string value: for a node-set this is the text of its first
	 * node in document order, or an empty string when nothing matches.
	 */
	public String evaluateString(Node item, String  strSelectExpression) throws XPathExpressionException {
		return xPath.evaluate(strSelectExpression, item );
	}

	public String evaluateDocumentString(String  strSelectExpression) throws XPathExpressionException {
		return xPath.evaluate(strSelectExpression, doc);
	}
	
	/**
	 * Each call replaces doc and xPath, so calling it again re-parses and discards the earlier
	 * document.
	 */
	public void parse2(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		 doc = dBuilder.parse(inputStream);		
		 // The evaluator is created only after parsing succeeds, so a parse failure throws before
		 // xPath is set.
		 xPath =  XPathFactory.newInstance().newXPath();
	}
	
	public XmlDocument(InputStream inputStream ) throws ParserConfigurationException, SAXException, IOException{
		parse2(inputStream);
	}
	
	public XmlDocument(String url) throws IOException, ParserConfigurationException, SAXException  {
		// The fetched text is turned back into a stream so both constructors share parse2.
		String content = new HttpClient().fetchTextWithTimeout(url, 30000);
		InputStream bis = FileUtils.toInputStream(content);
		parse2(bis);
	}
}
