/*
 * Loads an XML file when constructed and returns integers read from attributes of the root's child
 * elements. The constructor throws InvalidInputException when readConfig rejects the file text, so
 * any instance that exists holds a parsed document for getIntegers to walk.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.lookup.XmlConfigDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegerListConfig extends XmlConfigDocument {
	
	public IntegerListConfig(String path) throws InvalidInputException{
		super();
		
		// Load the content of the file
		String xmlContent = FileUtils.readFileText(path);
		
		if ( !readConfig( xmlContent)) {
			throw new InvalidInputException(unnamed.I.d(""));
		}
	}

	public List<Integer> getIntegers() {
		List<Integer> ret = new ArrayList<Integer>();
		
		// This expects the document's first child to be the root element that holds the entries.
		NodeList roots = document.getFirstChild().getChildNodes();
		// loop into each root mapping
		for ( int i = 0; i < roots.getLength(); i++) {
			Node root = roots.item(i);
			// Text and comment nodes between elements are skipped, so only element children are
			// read.
			if ( root.getNodeType() != Node.ELEMENT_NODE ) continue; 
			String value = ((Element)root).getAttribute(unnamed.I.d("")).trim();
			String type = ((Element)root).getAttribute(unnamed.I.d(""));
			// A blank value is skipped, but a non-numeric value makes the Integer constructor
			// throw NumberFormatException out of this method.
			if ( value.trim().length() == 0 ) { continue;}
			
			// Both branches parse the value the same way, as a decimal integer.
			if ( type.equals(unnamed.I.d(""))) { 
				ret.add(new Integer(value));
			} else {
				ret.add(new Integer("" + value));
			}
		}
		return ret;	
	}
}
