/*
 * Parses an HTML string with Swing's HTML parser and collects, in document order, every value of
 * one attribute on every occurrence of one tag. Tag and attribute names are compared ignoring
 * case.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import unnamed.StringDecoder;

/**
 * Collects the values of one attribute from all occurrences of one tag in an HTML string.
 */
public class HtmlAttributeExtractor {

	/**
	 * An IOException from the parser is rethrown as VelroniaException. Any other failure is logged
	 * and yields an empty list, never null.
	 */
	public List<String> extractAttributeValues(String htmlString, final String sTagName, final String sAttrName) 
			throws VelroniaException {
		ParserDelegator 	pd 		= new ParserDelegator();
		StringReader		reader	= new StringReader(htmlString);
		
		final List<String> lToReturn = new ArrayList<String>(10);
		
		// The callback writes into lToReturn, which stays empty if nothing matches.
		HTMLEditorKit.ParserCallback cb = new HTMLEditorKit.ParserCallback() {
			
			String tagName		= sTagName;
			String attrName		= sAttrName;
			
			// Both start tags and simple tags go through the same check. End tags are not handled,
			// so each element is seen once.
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet aset, int pos) {
				collectAttribute(t, aset, pos);
			}
			
			public void handleStartTag(HTML.Tag t, MutableAttributeSet aset, int pos) {
				collectAttribute(t, aset, pos);
			}

			/**
			 * @param t
			 * @param aset
			 * @param pos
			 */
			private void collectAttribute(HTML.Tag t, MutableAttributeSet aset, int pos) {
				// HTML.Tag.toString gives the tag's name, so sTagName is matched against plain
				// names such as "img".
				if (!t.toString().equalsIgnoreCase(tagName)) return;
				
				if (aset.getAttributeCount() > 0) {
					Enumeration e = aset.getAttributeNames();
					Object tmp = null;
		
					while (e.hasMoreElements()) {
						tmp = e.nextElement();
		
						// Attribute names that are not HTML.Attribute instances are skipped, so
						// only attributes the parser recognises can be collected.
						if (tmp instanceof HTML.Attribute) {
							HTML.Attribute a = (HTML.Attribute) tmp;
							
							if (a.toString().equalsIgnoreCase(attrName)) {
								lToReturn.add(aset.getAttribute(a).toString());
							}
						}
					}
				}
				
			}
			
		};
		
		try {
			// false tells the parser not to ignore a charset declaration in the document.
			pd.parse(reader, cb, false);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + sTagName + 
					StringDecoder.decode("") + sAttrName + StringDecoder.decode("") + htmlString);
			
			return new ArrayList<String>(1);
		}

		return lToReturn;

	}
	
	/**
	 * Runs the extractor on a built-in sample and prints the values.
	 */
	public static void main(String[] args) {
		String sHtml = StringDecoder.decode("");
		
		HtmlAttributeExtractor e = new HtmlAttributeExtractor();
		
		List<String> l;
		try {
			l = e.extractAttributeValues(sHtml, StringDecoder.decode(""), StringDecoder.decode(""));
			
			if (l == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(FileUtil.listToString(l));
			}
			
			
			// Parses the sample twice, joined by a line break, so values from both copies appear
			// in the list.
			l = e.extractAttributeValues(sHtml + "\r\n" + sHtml, StringDecoder.decode(""), StringDecoder.decode(""));

			if (l == null) {
				System.out.println(StringDecoder.decode(""));
				return;
			} else {
				System.out.println(FileUtil.listToString(l));
			}
		} catch (VelroniaException e1) {
			e1.printStackTrace();
		}
		
	}
	
}
