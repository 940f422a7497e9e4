package com.velronia.commons.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlMapStore extends XmlDocumentHelper {

	private static final String ROOT_TAG = "SavedMap";
	private static final String DATA_TAG = "Data";
	
	/**
	 * Load a map from an XML file and store it in a Map. If the method fails
	 * to load the map, data in the input Map is not disturbed.
	 * 
	 * @param fileName
	 * @param map Map to populate 
	 */

	public void loadMap(File fileName, Map<String, String> map) {
		if (!readConfigFile(fileName)) {
			return;
		}
		
		Node data = goDeepAndGetElementNode(document, DATA_TAG, 2);
		if (data == null) {
			return;
		}
		List<NamedValue> list = getParameters(data);
		Iterator<NamedValue> iter = list.iterator();
		while (iter.hasNext()) {
			NamedValue nv = iter.next();
			map.put(nv.getName(), nv.getValue());
		}		
	}

	/**
	 * Save a Map into an XML file.
	 * 
	 * @param fileName
	 * @param data
	 */

	public boolean saveMap(File fileName, Map<String, String> data) {

		document = createNewDocument();
		Element rootElement = document.createElement(ROOT_TAG);
		Element dataElement = document.createElement(DATA_TAG);
		rootElement.appendChild(dataElement);

		Iterator<String> iter = data.keySet().iterator();
		List<NamedValue> list = new ArrayList<NamedValue>();

		while (iter.hasNext()) {
			String key = iter.next();
			String value = data.get(key);
			NamedValue nv = new NamedValue(key, value, false);
			list.add(nv);
		}
		
		dataElement.appendChild(addParameters(dataElement, list));		
		
		document.appendChild(rootElement);
		return savePretty(fileName); 
	}
}
