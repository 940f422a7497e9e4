/*
 * Checks XPathReader against a document fetched over HTTP and a local sample file, using XPath to
 * select node lists, text lists and single values. Exceptions of any kind are caught and printed,
 * so they do not fail the test.
 */
package com.velronia.commons.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import junit.framework.TestCase;

import org.w3c.dom.NodeList;

public class XPathReaderTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testXPathReader() {
		
		try {
			// The remote list is only printed; no assertion depends on its content.
			XPathReader reader = new XPathReader("http://support.content.office.net/en-us/static/O365IPAddresses.xml");
			String xPath = "/products/product[@name='o365']/addresslist[@type='IPv4']/address";
			
			try {
				List <String> list = reader.getNodesListAsStrings(xPath);
				for (String oneIP:list){
					System.out.println(oneIP);
				}
			} catch (XPathExpressionException e){
				e.printStackTrace();
			}
	
			File f = new File("test/sample.xml");
			assertTrue("Sample XML does not exist", f.exists());
			
			// The sample at test/sample.xml is expected to hold three student elements under
			// class, one with rollno 493 whose firstname is "Morwen".
			reader = new XPathReader(new FileInputStream(f));
			NodeList nodes = reader.getNodeList("/class/student");
			assertEquals (3, nodes.getLength());
			
			assertEquals ("Morwen", reader.getEmbeddedNodeValue("/class/student[@rollno='493']/firstname"));
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		
	}

}
