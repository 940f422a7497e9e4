/*
 * Keeps the in-memory list of cloud providers and mirrors it to config/CloudProviders.xml. The
 * constructor reads the file at once, so each new instance reflects the file as it stands. save
 * rebuilds the whole XML document from the list and overwrites the file. Lookup by friendly name
 * ignores case, and addUpdateProviders uses it to decide between appending and updating.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helps load/save providers to/from persistent store.
 *
 */
public class Providers extends ConfigurationAdapter {
	private static final String ROOT_NODE = "CloudProviderList";
	private static final String PROVIDER_NODE = "Provider";
	private static final String PROVIDERS_NODE = "Providers";

	/**
	 * A relative path, resolved against the process working directory.
	 */
	private String configFileName = "config/CloudProviders.xml";
	private List<Provider> providers = new ArrayList<Provider>();

	public Providers() {
		read();
	}

	/**
	 * When a provider with the same friendly name in any case exists, only its configuration
	 * parameters are replaced; its jar path and class name are kept.
	 */
	public void addUpdateProviders(Provider aNewProvider) {
		Provider candidate = getProvider(aNewProvider.getFriendlyName());
		if (candidate == null) {
			// ADD
			providers.add(aNewProvider);
		} else {
			// UPDATE
			candidate.setConfigParams(aNewProvider.getConfigParams());
		}

	}

	/**
	 * Returns the explicitly configured provider; returns NULL if the provider name is not found
	 */
	private Provider getProvider(String friendlyName) {
		for (Provider provider : providers) {
			if (provider.getFriendlyName().equalsIgnoreCase(friendlyName)) {
				return provider;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so FileCloudFactory's removals act on it directly.
	 */
	public List<Provider> getProviders() {
		return providers;
	}

	/**
	 * reads providers from configuration xml file
	 */
	private boolean read() {
		File theFile = new File(configFileName);
		// A missing file is not an error; the provider list simply stays empty.
		if (!theFile.exists()) {
			return false;
		}
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(theFile));
			if (!readConfig(input)) {
				LoggingFW.log(40000, this, "Unable to read cifs config. Cannot continue.");
				return false;
			}
			Node holdersNodes = goDeepAndGetElementNode(PROVIDERS_NODE, 2);
			if (holdersNodes != null) {
				NodeList children = holdersNodes.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node candidate = children.item(i);
					if (candidate.getNodeType() == Node.ELEMENT_NODE) {
						Provider oneHolder = new Provider();
						oneHolder.setFriendlyName(getEmbeddedNodeValue(candidate, Provider.FRIENDLY_NAME, ""));
						oneHolder.setJarFilePath(getEmbeddedNodeValue(candidate, Provider.JAR_FILE_PATH, ""));
						oneHolder.setProviderClassName(getEmbeddedNodeValue(candidate, Provider.PROVIDER_CLASS_NAME, ""));
						oneHolder.setConfigParams(getParameters(candidate));
						// Entries whose friendly name comes back empty are dropped, so they can
						// never be looked up by name.
						if (!oneHolder.getFriendlyName().isEmpty()) {
							providers.add(oneHolder);
						}
					}
				}
			}

			input.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + configFileName + ". Error: " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean save() {

		// A fresh document replaces whatever was read, so the file ends up holding only the root,
		// the Providers element and one Provider element per list entry.
		document = createNewDocument();
		Node rootNode = document.createElement(ROOT_NODE);
		document.appendChild(rootNode);
		Node aNode = document.createElement(PROVIDERS_NODE);

		for (Provider oneHolder : providers) {
			Element child = document.createElement(PROVIDER_NODE);
			addElementWithValue(child, Provider.FRIENDLY_NAME, oneHolder.getFriendlyName());
			addElementWithValue(child, Provider.JAR_FILE_PATH, oneHolder.getJarFilePath());
			addElementWithValue(child, Provider.PROVIDER_CLASS_NAME, oneHolder.getProviderClassName());
			addParameters(child, oneHolder.getConfigParams());

			aNode.appendChild(child);
		}

		rootNode.appendChild(aNode);

		// The result reports whether the pretty-printed write succeeded.
		return savePretty(new File(configFileName));
	}

}
