package com.velronia.commons.util.config;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Writes out XML data.
 */
public class XmlWriter {
	/** Default enconding */
	private static String encoding = "";
	/** Tokens */
	private static String tokens[] = { 
		StringDecoder.decode(""),
		"",
		"",
		"",
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		StringDecoder.decode(""), StringDecoder.decode(""),
		"" };

	/**
	 * Prints the tokens to standard error
	 */
	public static void printTokens() {
		System.err.println(StringDecoder.decode(""));
		System.err.print(StringDecoder.decode(""));
		for (int i = 0; i < tokens.length; i++) {
			System.err.print(tokens[i] + " ");
			if (i % 7 == 0) {
				System.err.println();
				System.err.print(StringDecoder.decode(""));
			}
		}
	} // printTokens

	/** The output writer */
	protected PrintWriter writer;

	/**
	 * Escapes line breaks and writes CDATA sections, comments and entity
	 * references as plain escaped text
	 */
	protected boolean escapeAll;

	/**
	 * Creates a XML writer
	 * 
	 * @param enc Encoding to use
	 * @param esc Set to true if characters are to be escaped in text
	 * @throws UnsupportedEncodingException
	 */
	public XmlWriter(String enc, boolean esc)
			throws UnsupportedEncodingException {
		writer = new PrintWriter(new OutputStreamWriter(System.out, enc));
		escapeAll = esc;
	} // XmlWriter

	/**
	 * Creates a XML writer using the default encoding
	 * 
	 * @param esc Set to true if characters are to be escaped in text
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public XmlWriter(boolean esc) throws UnsupportedEncodingException {
		this(getEncoding(), esc);
	} // XmlWriter

	/**
	 * Creates a XML writer with the out PrintWriter as the output. In this case
	 * the escapeAll flag is set to false
	 * 
	 * @param out PrintWriter to write output to
	 */
	public XmlWriter(PrintWriter out) {
		writer = out;
		escapeAll = false;
	} // XmlWriter

	/**
	 * Returns the default encoding
	 * 
	 * @return default encoding
	 */
	public static String getEncoding() {
		return encoding == null ? "" : encoding;
	} // getEncoding

	/**
	 * Dumps the node on the output.
	 * 
	 * @param node
	 *            The node to dump
	 */
	public void writeNode(Node node) {
		if (node == null) {
			return;
		}

		int type = node.getNodeType();
		switch (type) {
		case Node.DOCUMENT_NODE: {
			if (!escapeAll) {
				String encoding = getEncoding();
				if (encoding.equalsIgnoreCase(StringDecoder.decode(""))) {
					encoding = "";
				} else if (encoding.equalsIgnoreCase("")) {
					encoding = "";
				} else {
					encoding = ConfigLookup.lookupAlias(encoding);
				} 
				writer.println(new StringBuilder(StringDecoder.decode("")).append(encoding)
						.append(StringDecoder.decode("")).toString());
			} // if (!escapeAll)
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				writeNode(children.item(i));
			} // for (int i = 0;i < children.getLength();i++)
			writer.flush();
			break;
		} // case Document: end

		case Node.ELEMENT_NODE: {
			writer.print('<');
			writer.print(node.getNodeName());

			// Sort attributes by name
			Attr attrs[] = sortAttributes(node.getAttributes());
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = attrs[i];
				writer.print(' ');
				writer.print(attr.getNodeName());
				writer.print(StringDecoder.decode(""));
				writer.print(escapeText(attr.getNodeValue()));
				writer.print('"');
			} // for (int i = 0;i < attrs.length;i++)
			writer.print('>');
			NodeList children = node.getChildNodes();
			if (children != null) {
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					writeNode(children.item(i));
				} // for (int i = 0;i < len;i++)
			} // if (children != null)
			break;
		} // case Element: end

		case Node.ENTITY_REFERENCE_NODE: {
			if (escapeAll) {
				NodeList children = node.getChildNodes();
				if (children != null) {
					int len = children.getLength();
					for (int i = 0; i < len; i++) {
						writeNode(children.item(i));
					} // for (int i = 0;i < len;i++)
				} // if (children != null)

			} // if (escapeAll)
			else {
				writer.print('&');
				writer.print(node.getNodeName());
				writer.print(';');
			} // if (escapeAll) else
			break;
		} // case EntityReference: end

		case Node.CDATA_SECTION_NODE: {
			if (escapeAll) {
				writer.print(escapeText(node.getNodeValue()));
			} // if (escapeAll)
			else {
				writer.print("");
				writer.print(node.getNodeValue());
				writer.print("");
			} // if (escapeAll) else
			break;
		} // case CDATA: end

		case Node.TEXT_NODE: {
			writer.print(escapeText(node.getNodeValue()));
			break;
		} // case Text: end

		case Node.PROCESSING_INSTRUCTION_NODE: {
			writer.print(StringDecoder.decode(""));
			writer.print(node.getNodeName());
			String text = node.getNodeValue();
			if (text != null && text.length() > 0) {
				writer.print(' ');
				writer.print(text);
			} // if (text != null && text.length() > 0)
			writer.println(StringDecoder.decode(""));
			break;
		} // case ProcessingInstruction: end

		case Node.COMMENT_NODE: {
			if (escapeAll) {
				writer.print(escapeText(node.getNodeValue()));
			} // if (escapeAll)
			else {
				writer.print(StringDecoder.decode(""));
				writer.print(node.getNodeValue());
				writer.print(StringDecoder.decode(""));
			} // if (escapeAll) else
			break;
		} // case Comment: end

		} // switch (type)

		if (type == Node.ELEMENT_NODE) {
			writer.print(StringDecoder.decode(""));
			writer.print(node.getNodeName());
			writer.print('>');
		} // if (type == Node.ELEMENT_NODE)

		writer.flush();

	} // writeNode

	/**
	 * Sets the encoding for output
	 * 
	 * @param enc
	 *            Encoding to set for output
	 */
	public static synchronized void setEncoding(String enc) {
		if (enc.equalsIgnoreCase(StringDecoder.decode("")))
			encoding = "";
		else if (enc.equalsIgnoreCase(""))
			encoding = "";
		else {
			encoding = ConfigLookup.lookupValue(enc);
			if (encoding == null)
				encoding = "";
		}
	} // setEncoding

	/**
	 * Escapes special characters in XML. Line breaks are written as numeric
	 * character references, provided the escapeAll flag is set to true
	 * 
	 * @param text
	 *            The text to escape
	 * @return The result string containing the escapes
	 */
	protected String escapeText(String text) {
		StringBuffer buffer = new StringBuffer();
		int len = (text != null) ? text.length() : 0;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				buffer.append(StringDecoder.decode(""));
				break;
			case '>':
				buffer.append(StringDecoder.decode(""));
				break;
			case '&':
				buffer.append(StringDecoder.decode(""));
				break;
			case '"':
				buffer.append(StringDecoder.decode(""));
				break;
			case '\'':
				buffer.append(StringDecoder.decode(""));
				break;

			case '\n':
			case '\r':
				if (escapeAll) {
					buffer.append(StringDecoder.decode(""));
					buffer.append(Integer.toString(c));
					buffer.append(';');
					break;
				}

			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	} // escapeText

	/**
	 * Sorts the attributes and returns the sorted list
	 * 
	 * @param attrs The attributes to sort, may be null
	 * @return The attributes sorted by name
	 */
	protected Attr[] sortAttributes(NamedNodeMap attrs) {
		// Sort attributes by name
		Attr attributes[];
		int len = (attrs != null) ? attrs.getLength() : 0;
		attributes = new Attr[len];
		for (int i = 0; i < len; i++) {
			Attr attr = (Attr) attrs.item(i);
			attributes[i] = attr;
		} // for (int i = 0;i < len;i++)

		for (int i = 0; i < len - 1; i++) {
			String name = attributes[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = attributes[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				} // if (curName.compareTo(name) < 0)
			} // for (int j = i + 1;j < len;j++)
			if (index != i) {
				Attr temp = attributes[i];
				attributes[i] = attributes[index];
				attributes[index] = temp;
			} // if (index != i)
		} // for (int i = 0;i < len - 1;i++)
		return attributes;
	} // sortAttributes
} // XmlWriter
