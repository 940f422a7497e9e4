package com.velronia.commons.util.config;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil;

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

public class XmlConfigReader {
	private Document document = null;
	private XPath xpath = null;

	public String evaluateStringAt(final Node node, final String path) throws XPathExpressionException {
		return (String) xpath.evaluate(path, node);
	}

	/**
	 * Create the XmlConfig object from an InputStream
	 * 
	 * @param in
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XmlConfigReader(final InputStream in) throws ParserConfigurationException, SAXException, IOException {
		parseDocument(in);
	}

	public NodeList selectNodes(final String NODE) throws XPathExpressionException {
		final XPathExpression expr = xpath.compile(NODE);
		return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
	}

	/**
	 * Mmimics the behavior of getAttribute(..) function of XML node, so that if
	 * the attribute is not found, the caller does not get NPE
	 */
	public String getAttributeOrDefault(final Node node, final String attrName, final String valIfNotFound) {
		if (node == null)
			return valIfNotFound;
		if (!node.hasAttributes())
			return valIfNotFound;
		final Node attr = node.getAttributes().getNamedItem(attrName);
		return attr != null ? attr.getNodeValue() : valIfNotFound;
	}

	/**
	 * Read the InputStream and generate an XML document. This function can be
	 * used for resetting the content of the XML document with another InputSteam
	 * 
	 * @param in
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parseDocument(final InputStream in) throws ParserConfigurationException, SAXException, IOException {
		final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are not loaded
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		document = docBuilder.parse(in);
		xpath = XPathFactory.newInstance().newXPath();

	}

	/**
	 * Create the XmlConfig object from the URL of the XML file.
	 * 
	 * @param url
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public XmlConfigReader(final String url) throws IOException, ParserConfigurationException, SAXException {
		final String XML = new HttpClient().fetchTextWithTimeout(url, 30 * 1000);
		final InputStream is = FileUtil.toInputStream(XML);
		parseDocument(is);
	}

	public String getAttribute(final Node node, final String attrName) {
		return getAttributeOrDefault(node, attrName, "");
	}

	public NodeList selectNodesFrom(final Node rootNode, final String NODE) throws XPathExpressionException {
		final XPathExpression expr = xpath.compile(NODE);
		return (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
	}

	/**
	 * Get a list of text content of all the nodes matching the expression. In
	 * case the node has no text as a child, it will be empty string ""; The XML
	 * dom will be traversed to get the text of all the child nodes along with
	 * their child nodes, which can be heavy for big documents.
	 * 
	 * @param node
	 * @param pattern
	 * @return
	 * @throws XPathExpressionException
	 */
	public List<String> selectTextsFrom(final Node node, final String pattern) throws XPathExpressionException {
		final List<String> list = new ArrayList<String>();
		final XPathExpression expr = xpath.compile(pattern);
		if (expr == null)
			return list;
		final NodeList nlist = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
		for (int j = 0; j < nlist.getLength(); j++) {
			final Node n = nlist.item(j);
			list.add(n.getTextContent());
		}
		return list;
	}

	/**
	 * Text content of the nodes matching the pattern
	 * 
	 * @param pattern
	 * @return
	 * @throws XPathExpressionException
	 */
	public List<String> selectTexts(final String pattern) throws XPathExpressionException {
		return selectTextsFrom(document, pattern);
	}

	public String evaluateString(final String path) throws XPathExpressionException {
		return (String) xpath.evaluate(path, document);
	}
}
