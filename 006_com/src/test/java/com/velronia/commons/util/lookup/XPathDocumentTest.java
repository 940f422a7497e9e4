/*
 * Exercises XPathDocument from two sources: built through the string constructor, which fetches
 * its text, it prints the texts an XPath selects; built from a file stream, it checks a node count
 * and a string result. Checked exceptions are printed rather than rethrown, while assertion
 * failures still end the test.
 */
package com.velronia.commons.util.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XPathDocumentTest extends TestCase {

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	
	public void testParsing() {

		try {
			XPathDocument d = new XPathDocument(StringDecoder.decode(""));
			String request = StringDecoder.decode("");
			try {
				// selectTexts returns the text content of each selected node, so one line is
				// printed per match.
				List<String> list = d.selectTexts(request);
				for (String val : list) {
					System.out.println(val);
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}

			// Lets try to parse a file
			File config2 = new File(StringDecoder.decode(""));
			assertTrue(StringDecoder.decode(""), config2.exists());

			InputStream is = new FileInputStream(config2);
			d = new XPathDocument(is);
			NodeList selectNodes = d.selectNodes(StringDecoder.decode(""));
			// The expression must match exactly three nodes in the file.
			assertEquals(3, selectNodes.getLength());

			// evaluate2 returns the XPath string value of the result, not a node.
			String v = d.evaluate2(StringDecoder.decode(""));
			assertEquals(StringDecoder.decode(""), v);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
