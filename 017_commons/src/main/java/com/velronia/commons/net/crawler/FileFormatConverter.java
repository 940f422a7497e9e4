/*
 * Turns RTF and PDF streams into text. The RTF path loads the stream into a Swing styled document
 * through RTFEditorKit and returns its plain text; the PDF path parses with PDFBox and writes HTML
 * through PDFText2HTML into a string buffer. Read and parse failures are rethrown as
 * VelroniaException.
 */
package com.velronia.commons.net.crawler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFText2HTML;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * This class converts a file into some format that can be digested. We use java libraries such as pdfbox to
 * extract the data
 * 
 */
public class FileFormatConverter {
	public String getRTFData(InputStream file) throws VelroniaException {
		try {
	    	RTFEditorKit kit = new RTFEditorKit();
	    	DefaultStyledDocument doc = new DefaultStyledDocument();
	    	// Reading at offset 0 into the new empty document means getText over its full length
	    	// returns everything that was read.
	    	kit.read(file, doc, 0);
	    	String text = doc.getText(0, doc.getLength());
	    	return text;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (BadLocationException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
	
	public String getPDFData(InputStream file) throws VelroniaException {
		try {
			PDFParser parser = new PDFParser(file);
			parser.parse();
			PDDocument pddPDFDocument = parser.getPDDocument();
			PDFTextStripper tspPDFTextStripper = new PDFText2HTML("UTF-8");
			StringWriter ob = new StringWriter(100);
			try {
				tspPDFTextStripper.writeText ( pddPDFDocument, ob  );
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				return "";
			} finally {
				pddPDFDocument.close ();
			}
			return ob.toString();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
