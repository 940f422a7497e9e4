package com.velronia.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Base of the XML-backed settings: loads a document, finds elements and their text, builds and saves a document.
 * Written from the members its subclasses call; the many names they use for one operation share one body here.
 */
public class XmlConfigBase {

	protected Document document;

	// ---- loading

	public boolean load(InputStream in) {
		try (InputStream is = in) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			document = f.newDocumentBuilder().parse(is);
			return true;
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Cannot read XML: " + e);
			return false;
		}
	}

	public boolean load(byte[] data) {
		return data != null && load(new ByteArrayInputStream(data));
	}

	public boolean loadDocument(File file) {
		if (file == null || !file.isFile()) return false;
		try {
			return load(new FileInputStream(file));
		} catch (IOException e) {
			return false;
		}
	}

	public boolean loadDocument(String path) {
		return loadDocument(new File(path));
	}

	public boolean loadDocument(InputStream in) {
		return load(in);
	}

	public boolean loadXml(File file) {
		return loadDocument(file);
	}

	public boolean loadFile(File file) {
		return loadDocument(file);
	}

	public boolean loadFile(String path) {
		return loadDocument(path);
	}

	public boolean parseFile(File file) {
		return loadDocument(file);
	}

	public boolean parseFile(String path) {
		return loadDocument(path);
	}

	public boolean parse(InputStream in) {
		return load(in);
	}

	/** True when the file exists and holds well-formed XML (the current document is left as it was). */
	public boolean validate(String path) {
		Document keep = document;
		boolean ok = loadDocument(path);
		document = keep;
		return ok;
	}

	/** Makes sure the file's folder exists. */
	public void prepareFile(String path) {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
	}

	// ---- saving

	public boolean saveDocument(File file) {
		if (document == null) return false;
		prepareFile(file.getPath());
		try (OutputStream out = new FileOutputStream(file)) {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(document), new StreamResult(out));
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot write " + file + ": " + e);
			return false;
		}
	}

	/** The XML text of the document's element of that name (the whole document when there is none), indented when asked. */
	public String serialize(String elementName, boolean indent) {
		if (document == null) return "";
		Node node = findNode(elementName, 2);
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node == null ? "no" : "yes");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			java.io.StringWriter sw = new java.io.StringWriter();
			t.transform(new DOMSource(node == null ? document : node), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot write " + elementName + ": " + e);
			return "";
		}
	}

	public boolean saveXml(String path) {
		return saveDocument(new File(path));
	}

	public boolean saveFile(String path) {
		return saveDocument(new File(path));
	}

	public boolean save(File file) {
		return saveDocument(file);
	}

	public boolean saveTo(File file) {
		return saveDocument(file);
	}

	public boolean writeDocument(File file) {
		return saveDocument(file);
	}

	public boolean writeFile(String path) {
		return saveDocument(new File(path));
	}

	public boolean writeTo(String path) {
		return saveDocument(new File(path));
	}

	// ---- building

	public Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Document newDocument() {
		return createDocument();
	}

	/** A line break followed by the given number of tabs. */
	public Node whitespace(int tabs) {
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < tabs; i++) sb.append('\t');
		return document.createTextNode(sb.toString());
	}

	public Node indent(int tabs) {
		return whitespace(tabs);
	}

	public Node createIndent(int tabs) {
		return whitespace(tabs);
	}

	/** Appends an indented child element holding the text. */
	public Element appendTextElement(Element parent, String name, String value, int tabs) {
		Element e = document.createElement(name);
		e.appendChild(document.createTextNode(value == null ? "" : value));
		parent.appendChild(whitespace(tabs));
		parent.appendChild(e);
		return e;
	}

	public Element addChildElement(Element parent, String name, String value) {
		Element e = document.createElement(name);
		e.appendChild(document.createTextNode(value == null ? "" : value));
		parent.appendChild(e);
		return e;
	}

	/** Sets the text of the parent's child element, adding the child when it is missing. */
	public void setValue(Element parent, String name, String value) {
		Element child = childElement(parent, name);
		if (child == null) {
			addChildElement(parent, name, value);
			return;
		}
		while (child.getFirstChild() != null) child.removeChild(child.getFirstChild());
		child.appendChild(document.createTextNode(value == null ? "" : value));
	}

	/** Stores a value Base64-encoded, so that it does not stand as plain text in the file. */
	public void setSecureValue(Element parent, String name, String value) {
		setValue(parent, name, value == null ? "" : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
	}

	public String getSecureValue(Node parent, String name) {
		String v = getText(parent, name);
		if (v.length() == 0) return v;
		try {
			return new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	// ---- finding

	private static Element childElement(Node parent, String name) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) return (Element) n;
		return null;
	}

	/** The first element with this name at most depth levels below the start node (the document when null). */
	public Element findElement(Node start, String name, int depth) {
		Node from = start == null ? document : start;
		if (from == null || depth < 0) return null;
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			if (n.getNodeName().equals(name)) return (Element) n;
		}
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = findElement(n, name, depth - 1);
			if (e != null) return e;
		}
		return null;
	}

	public Element findElement(String name, int depth) {
		return findElement(null, name, depth);
	}

	public Node findNode(String name, int depth) {
		return findElement(null, name, depth);
	}

	public Node findChild(String name, int depth) {
		return findElement(null, name, depth);
	}

	public Node findChildNode(String name, int depth) {
		return findElement(null, name, depth);
	}

	public Node getElement(String name, int depth) {
		return findElement(null, name, depth);
	}

	/** The text of a node (its CDATA or text children), "" when null. */
	public String readNodeText(Node node) {
		if (node == null) return "";
		StringBuilder sb = new StringBuilder();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
		return sb.toString().trim();
	}

	/** The text of the first element with this name below the node, "" when there is none. */
	public String getText(Node parent, String name) {
		return getValue(parent, name, "");
	}

	public String getValue(Node parent, String name, String def) {
		Element e = findElement(parent, name, 10);
		return e == null ? def : readNodeText(e);
	}

	public String getValue(Node parent, String name) {
		return getText(parent, name);
	}

	public String getTextOr(Node parent, String name, String def) {
		return getValue(parent, name, def);
	}

	public String getTextValue(Node parent, String name) {
		return getText(parent, name);
	}

	public String getChildText(Node parent, String name) {
		return getText(parent, name);
	}

	public String getNodeText(Node parent, String name) {
		return getText(parent, name);
	}

	/** The text, trimmed or as it stands. */
	public String getNodeText(Node parent, String name, boolean raw) {
		if (!raw) return getText(parent, name);
		Element e = findElement(parent, name, 10);
		if (e == null) return "";
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
		return sb.toString();
	}

	public String readField(Node parent, String name) {
		return getText(parent, name);
	}

	public int getNodeInt(Node parent, String name, int def) {
		try {
			return Integer.parseInt(getText(parent, name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLongValue(Node parent, String name, int def) {
		try {
			return Long.parseLong(getText(parent, name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String getText(String name) {
		return getText((Node) null, name);
	}

	public String getText(String name, String def) {
		return getValue((Node) null, name, def);
	}

	public String getValue(String name, String def) {
		return getValue((Node) null, name, def);
	}

	public String readText(String name) {
		return getText((Node) null, name);
	}

	public String readValue(String name) {
		return getText((Node) null, name);
	}

	public String readString(String name, String def) {
		return getValue((Node) null, name, def);
	}

	public String getElementText(String name) {
		return getText((Node) null, name);
	}

	public String getElementTextOrDefault(String name, String def) {
		return getValue((Node) null, name, def);
	}

	public int readInt(String name, int def) {
		return getNodeInt((Node) null, name, def);
	}

	public long getElementLong(String name, int def) {
		return getLongValue((Node) null, name, def);
	}

	// ---- attributes

	public String getAttribute(Node node, String name) {
		return getStringAttribute(node, name, "");
	}

	public String getStringAttribute(Node node, String name, String def) {
		NamedNodeMap attrs = node == null ? null : node.getAttributes();
		Node a = attrs == null ? null : attrs.getNamedItem(name);
		return a == null ? def : a.getNodeValue();
	}

	public int getIntAttribute(Node node, String name, int def) {
		try {
			return Integer.parseInt(getStringAttribute(node, name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
