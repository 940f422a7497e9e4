package com.velronia.commons.util.lookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class helps in saving and restoring a Map to and from an XML file.
 * 
 */
public class XmlMapStore extends XmlConfigDocument {
	
	private static final String ROOT_TAG = "SavedMap";
	private static final String DATA_TAG = "Data";
	
	/**
	 * Load the content from the given file and set it to the given map
	 * 
	 * @param fileName
	 * @param map
	 */
	public void load(File fileName, Map<String, String> map) {
		if (!readConfigFile(fileName)) {
			return;
		}
		Node dataNode = goDeepAndGetElementNode(document, DATA_TAG, 2);
		if (dataNode != null) {
			for (Parameter2 parameter : getParameters(dataNode)) {
				map.put(parameter.getName(), parameter.getValue());
			}
		}
	}

	/**
	 * Save the contents of the given map to the given file.
	 * 
	 * @param fileName
	 * @param map
	 */
	public boolean save(File fileName, Map<String, String> map) {

		document = createNewDocument();
		Element rootElement = document.createElement(ROOT_TAG);
		Element dataNode = document.createElement(DATA_TAG);
		rootElement.appendChild(dataNode);
		List<Parameter2> vars = new ArrayList<Parameter2>();
		for (String key : map.keySet()) {
			String value = map.get(key);
			vars.add(new Parameter2(key, value, false));
		}
		dataNode.appendChild(addParameters(dataNode, vars));

		document.appendChild(rootElement);

		boolean success = savePretty(fileName);
		return success;

	}

}
