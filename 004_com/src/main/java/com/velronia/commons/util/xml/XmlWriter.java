/*
 * Builds a new XML document element by element. A constructor creates the root element and holds
 * it as currentElement, either as the root of a fresh document or appended under a node of an
 * existing one; every add and append method then attaches its new element directly under that
 * element, in call order. toXmlString turns the finished document into a string by way of a
 * temporary file.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XmlWriter extends XmlDocumentHelper {

	/**
	 * Set by the constructors only; all added elements become its direct children, so deeper
	 * nesting needs appendNode with a node built elsewhere.
	 */
	private Element currentElement;
	
	/**
	 * 
	 * @param itemName - the name of the main element 
	 * @param name - The name of each item in the list 
	 * @param t - items to add. 
	 */

	public void addElements(String itemName, String name, List<String> t) {
		// Items are written as text nodes, not CDATA.
		addListElements(itemName, name, t, false);
	}

	/**
	 * Works inside the caller's document: the root element is created by doc and appended under
	 * node, so node must belong to doc.
	 */
	public XmlWriter(Document doc, Node node, String rootTagName) {
		this.document 		= doc;
		this.currentElement = document.createElement(rootTagName);
		node.appendChild(currentElement);
	}
	
	public Node addPassword(String tagName, String pw) {
		if (pw == null) {
			pw = "";
		}
		return addPasswordElement(currentElement, tagName, pw);
	}
	
	public Node addTextElement(String tagName, String tagValue) {
		// A null value becomes an empty element instead of failing.
		if (tagValue == null) {
			tagValue = "";
		}
		Element e = document.createElement(tagName);
		Text textElement = document.createTextNode(tagValue);
		e.appendChild(textElement);
		currentElement.appendChild(e);	
		return e;
	}

	public XmlWriter(String rootTagName) {
		document 		= createNewDocument();
		currentElement 	= document.createElement(rootTagName);
		document.appendChild(currentElement);				
	}
	
	public Node addCDataElement(String tagName, String tagValue) {
		if (tagValue == null) {
			tagValue = "";
		}		
		Element e = document.createElement(tagName);
		e.appendChild(document.createCDATASection(tagValue));
		currentElement.appendChild(e);	
		return e;
	}
	
	public void addMapElements(String mapName, String elementTag, Map<String, String> map) {
		Element mapElement 		= document.createElement(mapName);		
		Iterator<String> iter	= map.keySet().iterator();
		while (iter.hasNext()) {
			String key 		= iter.next();
			String value 	= map.get(key);
			
			Element item = document.createElement(elementTag);
			Text text = document.createTextNode(value);
			// Each item carries its key as an attribute and its value as text; items follow the
			// iteration order of the given map.
			item.setAttribute("", key);
			item.appendChild(text);
			mapElement.appendChild(item);
		}
		currentElement.appendChild(mapElement);
	}
	
	public void appendNode(Node node) {
		currentElement.appendChild(node);
	}
	
	public String toXmlString() throws IOException {
		// savePretty writes to a file, so the string is obtained by reading that temp file back;
		// the file is deleted before returning.
		File f = File.createTempFile(unnamed.h.k(""), null);
		savePretty(f);
		String s = TGlob.getFileContents(f);
		f.delete();
		return s;		
	}
	
	public Node addBooleanElement(String name, boolean value) {
		// For example, true becomes the text "true".
		return addTextElement(name, value+"");
	}
	
	/**
	 * All items go under one new element named mailName; isCDATA picks CDATA sections, which keep
	 * characters such as < unescaped, over ordinary text nodes.
	 */
	public void addListElements(String mailName, String elementName, List<String> list, boolean isCDATA) {
		Element myRoot	= document.createElement(mailName);
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			String item = iter.next();
			Element e = document.createElement(elementName);
			if (isCDATA) {
				CDATASection cdata = document.createCDATASection(item);
				e.appendChild(cdata);
			} else {
				Text text = document.createTextNode(item);
				e.appendChild(text);				
			}
			myRoot.appendChild(e);
		}
		currentElement.appendChild(myRoot);
	}

	public Node addLongElement(String name, long value) {
		return addTextElement(name, value + "");
	}
}
