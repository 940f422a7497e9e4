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
 * Extracts the values of a given attribute from all occurrences of a given
 * tag in HTML text.
 */
public class HtmlAttributeExtractor {

	public static void main(String[] args) {
		String str1 = StringDecoder.decode("");

		String ele = StringDecoder.decode("");
		String attrib = StringDecoder.decode("");
		HtmlAttributeExtractor tb = new HtmlAttributeExtractor();
		try {
			List<String> links = tb.getAttributeValues(str1, ele, attrib);
			if (links == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(IoUtil.listToString(links));
			}

			// And again!
			str1 += "\r\n" + str1;
			links = tb.getAttributeValues(str1, ele, attrib);
			if (links == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(IoUtil.listToString(links));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the values of the given attribute found on the given tag in the
	 * input string.
	 * 
	 * @param input HTML text to parse
	 * @param tag tag name, compared without regard to case
	 * @param attribute attribute name, compared without regard to case
	 * @return the attribute values found
	 * @throws VelroniaException if reading the input fails
	 */
	public List<String> getAttributeValues(final String input, final String tag, final String attribute) throws VelroniaException {
		ParserDelegator delegator = new ParserDelegator();

		StringReader in = new StringReader(input);

		// Anonymous class
		var callBack = new HTMLEditorKit.ParserCallback() {
			String tagName = tag;
			String attributeName = attribute;
			List<String> values = new ArrayList<String>(10);

			private void collectAttributeValues(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (!t.toString().equalsIgnoreCase(tagName)) {
					return;
				}

				if (a.getAttributeCount() > 0) {
					Object obj;
					for (Enumeration<?> names = a.getAttributeNames(); names.hasMoreElements();) {
						obj = names.nextElement();
						if (obj instanceof HTML.Attribute) {
							HTML.Attribute attribute_a = (HTML.Attribute) obj;

							if (attribute_a.toString().equalsIgnoreCase(attributeName)) {
								values.add(a.getAttribute(attribute_a).toString());
							}
						}
					}
				}
			}

			/**
			 * This gets called when a self closing tag is encountered. For
			 * example, <br/> or <img/>
			 */
			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				collectAttributeValues(t, a, pos);
			}

			/**
			 * Gets called when a start tag is encountered. For example, <a href="#links"> would cause this method to get invoked.
			 */
			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				collectAttributeValues(t, a, pos);
			}
		};

		// Call the parser
		try {
			delegator.parse(in, callBack, false);
			return callBack.values;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + tag + StringDecoder.decode("") + attribute + StringDecoder.decode("") + input);
			return new ArrayList<String>(1);// Parsing failed, returning an
											// empty list.
		}
	}
}
