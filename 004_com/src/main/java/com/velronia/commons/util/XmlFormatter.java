/*
 * Pretty-prints an XML string in memory. The text is parsed into a DOM with external entity and
 * DTD loading turned off, then passed through an identity Transformer whose output properties are
 * set first, and the result is returned as a string. Every failure is logged, and the input text
 * is returned unchanged, so callers always get a string back.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;

public class XmlFormatter {

	private static final String logSource = "com.velronia.commons.util.y";
	
	/**
	 * Returns a pretty printed version of the xml file.
	 * 
	 * @param inputXml
	 *            xml to be formatted
	 * @return returns the pretty printed version of the xml file
	 */
	public static String prettyPrint(final String inputXml) {
		TransformerFactory transFactory = TransformerFactory.newInstance();
		try {
			// Instantiate the Transformer.
			// Set the pretty print options.
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(unnamed.h.k(""), "yes");
			transformer.setOutputProperty(unnamed.h.k(""), "yes");
			// Each callback only logs the message with its location and returns without
			// rethrowing.
			transformer.setErrorListener(new ErrorListener() {
				public void fatalError(TransformerException arg0)
						throws TransformerException {
					LoggingFW.log(40000, logSource, unnamed.h.k("") + arg0.getMessageAndLocation());
				}

				public void warning(TransformerException arg0)
						throws TransformerException {
					LoggingFW
							.log(40000,
									logSource, unnamed.h.k("") + arg0.getMessageAndLocation());
				}

				public void error(TransformerException arg0)
						throws TransformerException {
					LoggingFW
							.log(40000,
									
									logSource, unnamed.h.k("") + arg0.getMessageAndLocation());
				}
			});

			// This property is set in its own try block. A transformer that rejects it with
			// IllegalArgumentException only logs a warning, and formatting goes on with the
			// properties already set.
			try {
				transformer.setOutputProperty(
						unnamed.h.k(""), unnamed.h.k(""));
			} catch (IllegalArgumentException iax) {
				LoggingFW.log(30000, logSource,
						unnamed.h.k("") + iax.getMessage());
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A parse failure here throws SAXException or IOException rather than
			// TransformerException, so it reaches the Throwable handler below.
			Document doc = dBuilder.parse(TGlob.strToInputStream(inputXml));

			// Pretty Printers to use the dom document as input
			DOMSource domSource = new DOMSource(doc);

			// Write the result to an in-memory stream
			org.apache.commons.io.output.ByteArrayOutputStream os = 
					new org.apache.commons.io.output.ByteArrayOutputStream();
			StreamResult result = new StreamResult(os);
			transformer.transform(domSource, result);

			// The commons-io stream's no-argument toString decodes the bytes with the platform
			// default charset.
			return os.toString();
		} catch (javax.xml.transform.TransformerConfigurationException tcx) {
			LoggingFW.log(40000, logSource, unnamed.h.k("") + tcx.getMessage());
			return inputXml;
		} catch (javax.xml.transform.TransformerException tx) {
			LoggingFW.log(40000, logSource, unnamed.h.k("") + tx.getMessage());
			return inputXml;
		} catch (Throwable t) {
			LoggingFW.log(40000, logSource, unnamed.h.k("") + t.getMessage());
			return inputXml;
		}
	}
}
