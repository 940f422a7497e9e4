package com.velronia.commons.util.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Allows saving a map to a XML file and loading it back. The file has a
 * fixed structure.
 * 
 */
public class MapConfig extends XmlConfigFile {
	/** Root element */
	private static final String ROOT_ELEMENT = "SavedMap";
	/** Data element */
	private static final String DATA_ELEMENT = "Data";

	/**
	 * Saves a map into file
	 * 
	 * @param file File to save to
	 * @param map Map to save
	 * 
	 * @return true if the save was successful else false
	 */
	public boolean saveMap(File file, Map<String, String> map) {
		document = createNewDocument();
		Element root = document.createElement(ROOT_ELEMENT);
		Element data = document.createElement(DATA_ELEMENT);
		root.appendChild(data);

		List<ConfigParameter> params = new ArrayList<ConfigParameter>();
		for (String key : map.keySet()) {
			String value = (String) map.get(key);
			params.add(new ConfigParameter(key, value, false));
		}
		Node params_node = addParameters(data, params);
		data.appendChild(params_node);
		document.appendChild(root);
		return savePretty(file);
	} // saveMap

	/**
	 * Loads a map from file
	 * 
	 * @param file File to load from
	 * @param map Map to load into
	 */
	public void loadMap(File file, Map<String, String> map) {
		if (!readConfigFile(file))
			return;

		Node dataNode = goDeepAndGetElementNode(document, DATA_ELEMENT, 2);
		if (dataNode != null) {
			List<ConfigParameter> params = getParameters(dataNode);
			for (ConfigParameter entry : params) {
				String key = entry.getName();
				String value = entry.getValue();
				map.put(key, value);
			}
		} // if (dataNode != null)
	} // loadMap
} // MapConfig
