/*
 * Loads an XML file and turns the attribute values of the root node's child elements into a list
 * of Integers. Non-element nodes and blank values are skipped.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegerListXmlReader extends XmlDocumentHelper
{
	public IntegerListXmlReader(String file) throws InvalidInputException
	{
		super();
		 // A failed read throws InvalidInputException, so the constructor only returns after
		 // readConfigFile reports success.
		 if ( !super.readConfigFile( FileUtil.resolvePath(file) ) )
		 {
			  throw new InvalidInputException(unnamed.I.C(""));
		 }
	}
	
	public List<Integer> readIntegers()
	{
		List<Integer> list = new ArrayList<Integer>();
		Node nd = document.getFirstChild();
		NodeList nl = nd.getChildNodes();
		
		for(int i = 0; i < nl.getLength(); i++)
		{
			nd = nl.item(i);
			if (nd.getNodeType() != Node.ELEMENT_NODE) 
				continue;

			// Example: an attribute value of " 42 " trims to "42" and becomes 42. Non-numeric text
			// makes new Integer throw NumberFormatException.
			String val = ((Element) nd).getAttribute(unnamed.I.C("")).trim() ;
			String type = ((Element) nd).getAttribute(unnamed.I.C(""));
			
			if (val.trim().length() == 0)
				continue;
			
			if (type.equals(unnamed.I.C("")))
				list.add(new Integer( val ));
			else
				list.add(new Integer( "" + val ));
		}
		
		return list;
	}
  
}
