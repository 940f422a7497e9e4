package com.velronia.commons.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

import junit.framework.TestCase;

/**
 * Reads one document from a URL and prints its text values, then parses a local file and checks a
 * node count and an XPath string.
 */
public class XmlReaderTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testReadXml() {
		try {
			XmlReader reader = new XmlReader(unnamed.h.k(""));
			
			String tagPath = unnamed.h.k("");
			try {
				List<String> list = reader.getDocumentTextValues(tagPath);
				Iterator<String> iter = list.iterator();
				while (iter.hasNext()) {
					String item = iter.next();
					System.out.println(item);					
				}
			} catch (XPathExpressionException e) {
				// A bad path is only printed, so the file checks below still run.
				e.printStackTrace();
			}
			
			File file = new File(unnamed.h.k(""));
			assertTrue(unnamed.h.k(""), file.exists());
			FileInputStream fis = new FileInputStream(file);			
			reader = new XmlReader(fis);
			NodeList list = reader.selectDocumentNodes(unnamed.h.k(""));
			// The file must hold exactly 3 nodes matching the path.
			assertEquals(3, list.getLength());
			
			String actual = reader.evaluateString(unnamed.h.k(""));
			assertEquals(unnamed.h.k(""), actual); 
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception x) {
			// Assertion failures are Errors, not Exceptions, so they pass this clause and still
			// fail the test.
			x.printStackTrace();
		}
	}
}
