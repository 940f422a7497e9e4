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
 * Writes a DOM node as XML text to a PrintWriter, as it stands (the white-space nodes the
 * document holds give its layout).
 */
public class DOMWriter {
	private final PrintWriter out;

	public DOMWriter(PrintWriter out) {
		this.out = out;
	}

	public void print(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(node), new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
