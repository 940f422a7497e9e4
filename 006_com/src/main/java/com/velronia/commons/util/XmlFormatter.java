/*
 * Pretty-prints an XML string. It first parses the text into a DOM with external entity and
 * external DTD loading turned off, then runs an identity Transformer with extra output properties
 * over it into an in-memory byte stream. Every failure is logged and answered by returning the
 * input unchanged, so callers always get a string back.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;

import unnamed.StringDecoder;

/**
 * Formats the input XML String
 *
 */
public class XmlFormatter {

	/**
	 * Passed to LoggingFW.log as the log source, since this static method has no instance to pass
	 * as this.
	 */
	private static final String LOGGER_NAME = "com.velronia.commons.util.i";

	/**
	 * Formats the input XML String.
	 * @param xmlString XML text to format
	 * @return the formatted XML, or the input unchanged if formatting fails
	 */
	public static String formatXml(String xmlString) {
		TransformerFactory transformFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = transformFactory.newTransformer();
			transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode("")); 

			// Each callback logs at level 40000 and returns normally, so no report is rethrown
			// from the listener.
			transformer.setErrorListener(new ErrorListener() {
				@Override
				public void warning(TransformerException exception)	throws TransformerException {
					LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + exception.getMessageAndLocation());
					
				}
				@Override
				public void fatalError(TransformerException exception)	throws TransformerException {
					LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + exception.getMessageAndLocation());				
				}
				@Override
				public void error(TransformerException exception) throws TransformerException {
					LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + exception.getMessageAndLocation());				
				}
			});
			
			// not every transformer supports this property
			try {
				// Kept in its own try so that an unsupported property, which setOutputProperty
				// rejects with IllegalArgumentException, is only logged at level 30000 and
				// formatting goes on without it.
				transformer.setOutputProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			} catch (IllegalArgumentException ex) {
				LoggingFW.log(30000, LOGGER_NAME, StringDecoder.decode("") + ex.getMessage());
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded from the input
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// If the parser rejects any of these features, the exception reaches the Throwable
			// catch and the input is returned as given.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Malformed input also ends in the Throwable catch rather than reaching the caller.
		    Document document = db.parse(IoUtil.toInputStream(xmlString));
		
			DOMSource xmlSource = new DOMSource(document);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Result result = new StreamResult(baos);
			transformer.transform(xmlSource, result);
			// The bytes are decoded with the platform default charset.
			return baos.toString();
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000, LOGGER_NAME, StringDecoder.decode("") + t.getMessage());
		}
		// Reached only after one of the catches has logged a failure.
		return xmlString;
	}

}
