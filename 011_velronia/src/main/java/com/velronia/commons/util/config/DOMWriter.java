package com.velronia.commons.util.config;

import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node (a whole document or one element) as XML text to a PrintWriter. The
 * node's own whitespace text is kept as it is; nothing is indented.
 */
public class DOMWriter {

	private final PrintWriter out;

	public DOMWriter(PrintWriter out) {
		this.out = out;
	}

	public void print(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException ex) {
			throw new IllegalStateException("Cannot write the XML document. " + ex.getMessage(), ex);
		}
		out.flush();
	}
}
