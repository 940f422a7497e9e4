/*
 * Exercises XmlDocument by building one from a string and one from a file, then running XPath
 * queries on each. The first query's results are only printed; the file-based part asserts a node
 * count and a string result. Exceptions are caught and printed, so only assertion failures make
 * the test fail.
 */
package com.velronia.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class XPathQueryTest extends TestCase {
	public void testXPathQueries() {

		try {
			XmlDocument testDoc = new XmlDocument(StringDecoder.decode(""));
			
			String xpathQuery = StringDecoder.decode("");
			try {
				// A raw List is returned; the String cast below throws ClassCastException for any
				// other element type, which reaches the outer catch of Exception.
				List data = testDoc.selectDocumentTexts(xpathQuery);
				for (Iterator iter = data.iterator(); iter.hasNext();) {
					String element = (String)iter.next();
					System.out.println(element);
				}
			} catch (XPathExpressionException xpe) {
				xpe.printStackTrace();
			}

			File fileTestDoc = new File(StringDecoder.decode(""));
			// The message is shown only when the file is missing, which stops the test before
			// FileInputStream is opened.
			assertTrue(StringDecoder.decode(""), fileTestDoc.exists());
			XmlDocument xmlDoc = new XmlDocument (new FileInputStream (fileTestDoc));
			// The query must select exactly 3 nodes.
			assertEquals (3, xmlDoc.selectDocumentNodes(StringDecoder.decode("")).getLength());
			assertEquals (StringDecoder.decode(""), xmlDoc.evaluateDocumentString(StringDecoder.decode("")));
			
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (Exception xpe) {
			xpe.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
