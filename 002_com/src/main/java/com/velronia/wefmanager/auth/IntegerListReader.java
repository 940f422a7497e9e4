/*
 * Loads an XML file into the inherited document and collects one integer per element child of the
 * root. The constructor must succeed first, because readIntegers reads the document it loaded.
 */
package com.velronia.wefmanager.auth;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.xml.XmlConfigBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class IntegerListReader extends XmlConfigBase {

	public IntegerListReader(String source) throws AppCheckedException{
		if (!load(FileUtils.readFile(source))){
			// Thrown when load reports that the file text could not be parsed.
			throw new AppCheckedException(StringDecoder.decode(""));
		}
		
	}
	
	/**
	 * Reads the integer values of the element children of the root node.
	 */
	public List<Integer> readIntegers() {

		List<Integer> al= new ArrayList<Integer>();

		Node root= document.getFirstChild();

		NodeList list= root.getChildNodes();

		Node node;
		Element element;
		int returnedValue= 0x00;

		for (int i=0; i< list.getLength(); i++) {

			node= list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {

				element= (Element) node;

				String strValue= element.getAttribute(StringDecoder.decode("")).trim();
				String kind=element.getAttribute(StringDecoder.decode(""));

				// getAttribute returns an empty string for a missing attribute, so elements
				// without a value are skipped rather than failing.
				if (strValue.trim().length()== 0) {
					continue;
				}

				// Both branches parse the same trimmed text as a decimal int; a value such as
				// "abc" throws NumberFormatException out of the method.
				if (kind.equals(StringDecoder.decode(""))) {
					returnedValue= (new Integer(strValue)).intValue();
					al.add(new Integer(returnedValue));
				} else {
					al.add(new Integer(""+strValue));
				}
			}
		}
		return al;
	}
	
	
}
