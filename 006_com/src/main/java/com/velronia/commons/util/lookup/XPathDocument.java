package com.velronia.commons.util.lookup;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;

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
 * This class handles XPath functionality on a document
 * 
 */
public class XPathDocument {

	/**
	 * The XML document on which we do the lookup. This element is initialized by the {@link #parse2(InputStream)} method
	 */
	private Document document;

	private XPath xpath = null;

	/**
	 * Constructor only parses the XML document at the moment
	 * 
	 * @param inputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XPathDocument(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		parse2(inputStream);
	}

	/**
	 * Run the x-path expression and get the node list returned
	 * 
	 * @param xpathExpression
	 * @return
	 * @throws XPathExpressionException
	 */
	public NodeList selectNodes(String xpathExpression) throws XPathExpressionException {
		XPathExpression expr = xpath.compile(xpathExpression); // An XPath expression

		Object evaluated = expr.evaluate(document, XPathConstants.NODESET);
		NodeList nodeList = (NodeList) evaluated;
		return nodeList;
	}

	public String evaluate2(String xpathExpression) throws XPathExpressionException {
		
		return xpath.evaluate(xpathExpression, document);
	}

	public String getAttributeOr(Node node, String attributeName, String defaultValue) {
		if (node == null) {
			return defaultValue;
		}
		if (!node.hasAttributes()) {
			return defaultValue;
		}
		Node attr = node.getAttributes().getNamedItem(attributeName);
		if (attr != null) {
			return attr.getNodeValue();
		} else {
			return defaultValue;
		}
	}

	public NodeList selectNodesFrom(Node node, String xpathExpression) throws XPathExpressionException {
		XPathExpression expr = xpath.compile(xpathExpression); // An XPath expression

		Object evaluated = expr.evaluate(node, XPathConstants.NODESET);
		NodeList nodeList = (NodeList) evaluated;
		return nodeList;
	}

	public String getAttributeOrEmpty(Node node, String attributeName) {
		
		return getAttributeOr(node, attributeName, XmlConfig.EMPTY);
	}

	/**
	 * This is the workhorse function of the class. This method parses the XML provided and initializes the xPath variable
	 * 
	 * @param inputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse2(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {

		// Read and parse the XML file
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(inputStream);

		// Create an XPath object
		XPathFactory xpathFactory = XPathFactory.newInstance();
		xpath = xpathFactory.newXPath();
	}

	/**
	 * Select and get a list of <b>text</b> values given an XPath
	 * 
	 * @param xpathExpression
	 * @return
	 * @throws XPathExpressionException
	 */
	public List<String> selectTexts(String xpathExpression) throws XPathExpressionException {
		return selectTextsFrom(document, xpathExpression);

	}

	/**
	 * Fetch the XML from the given location and parse it.
	 * 
	 * @param filenameOrXml
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public XPathDocument(String filenameOrXml) throws IOException, ParserConfigurationException, SAXException {

		String s = new HttpClient().fetchTextWithTimeout(filenameOrXml, 30 * 1000);
		InputStream is = CommonUtil.toInputStream(s);

		parse2(is);
	}

	public String evaluateFrom(Node node, String xpathExpression) throws XPathExpressionException {
		return xpath.evaluate(xpathExpression, node);
	}

	public List<String> selectTextsFrom(Node node, String xpathExpression) throws XPathExpressionException {

		List<String> foundList = new ArrayList<String>();
		XPathExpression expr = xpath.compile(xpathExpression); // An XPath expression
		
		if (expr == null)
		{
			return foundList;
		}

		Object evaluated = expr.evaluate(node, XPathConstants.NODESET);
		NodeList nodeList = (NodeList) evaluated;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			foundList.add(n.getTextContent());
		}

		return foundList;
	}

}
