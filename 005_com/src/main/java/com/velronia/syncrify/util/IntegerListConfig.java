/*
 * Loads an XML file and turns one attribute of each element child of the root into a list of
 * integers.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.config.XmlConfigFile;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class IntegerListConfig extends XmlConfigFile {
	
	public IntegerListConfig(String file) throws InvalidInputException {
		// readConfigFile reports failure by returning false, which becomes an
		// InvalidInputException, so the constructor never completes without a parsed document.
		if (! readConfigFile(file))
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		
	}
	
	public List<Integer> getIntegerList() {
		List<Integer> list = new ArrayList<Integer>();
		Node node = null;
		
		NodeList rootChildNodes = document.getFirstChild().getChildNodes();

		for (int i = 0; i < rootChildNodes.getLength(); i++) {
			node = rootChildNodes.item(i);
			// Only element children count, so text and comment nodes between them are skipped, as
			// are elements whose attribute is blank. A non-numeric value throws
			// NumberFormatException out of this method.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Get the value of the integer
				String value = ((Element)node).getAttribute(StringDecoder.xorDecode("")).trim();
				String hex = ((Element)node).getAttribute(StringDecoder.xorDecode(""));
		
				if (value.trim().length() == 0)
					continue;
				
				if (hex.equals(StringDecoder.xorDecode("")))
					list.add(new Integer(value));
				else
					list.add(new Integer("" + value));
			}
		}

		return list;
	}
	
	
}
