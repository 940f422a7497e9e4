/*
 * Holds the cloud provider entries, reads them from an XML file when constructed and writes the
 * whole list back on save. addUpdateProviders adds or updates entries in memory, keyed on the
 * friendly name with case ignored, and nothing reaches the file until save is called.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.XmlConfigFile;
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

import unnamed.StringDecoder;

/**
 * Reads and writes the list of cloud providers kept in config/CloudProviders.xml.
 */
public class Providers extends XmlConfigFile {

	/**
	 * This is a relative path, so it resolves against the process's working directory.
	 */
	private String configPath = "config/CloudProviders.xml";
	private static final String PROVIDERS_TAG = "Providers";
	private static final String ROOT_TAG = "CloudProviderList";
	private static final String PROVIDER_TAG = "Provider";
	private List<Provider> providers = new ArrayList<Provider>();

	public Providers() {
		loadFromConfig();
	}

	public void addUpdateProviders(Provider provider) {
		Provider p = findByName(provider.getFriendlyName()) ;
		
		if( p == null ) {
			providers.add(provider);  
		}
		else {
			// An existing entry keeps its jar path and class name; only its configuration
			// parameters are replaced.
			p.setConfigParams(provider.getConfigParams()) ;
		}
		return;
	}

	public List<Provider> getProviders() {
		return providers;
	}

	/**
	 * Finds the provider with the given friendly name, ignoring case, in the internal list.
	 */
	private Provider findByName(String friendlyName) {
		for(Provider p: providers) {
			if( p.getFriendlyName().equalsIgnoreCase(friendlyName)) {
				return p ;
			}
		}
		return null;
	}
	
	private boolean loadFromConfig() {
		File file = new File(configPath);
		// A missing file leaves the list empty without logging anything, and the constructor
		// ignores the returned flag.
		if (file.exists() == false) {
			return false;
		}

		Node nd;
		InputStream isReader;
		try {
			isReader = new BufferedInputStream(new FileInputStream(file));

			if( readConfig(isReader) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return false;
			}

			if( (nd = goDeepAndGetElementNode(PROVIDERS_TAG, 2)) != null ) {
				NodeList list = nd.getChildNodes();
				for(int i=0; i<list.getLength(); i++) {
				    Node n = list.item(i) ;
				    // Child nodes include the whitespace text between elements, so only element
				    // nodes are read as providers.
				    if( n.getNodeType() != Node.ELEMENT_NODE ) {
				    	continue;
				    }
					Provider provider = new Provider() ;
					provider.setFriendlyName(getEmbeddedNodeValue(n, "friendlyName", ""));
					provider.setJarFilePath(getEmbeddedNodeValue(n, "jarFilePath", ""));
					provider.setProviderClassName(getEmbeddedNodeValue(n, "providerClassName", ""));
					provider.setConfigParams(getParameters(n)) ;
					// Entries without a friendly name are dropped, since lookups depend on that
					// name.
					if( provider.getFriendlyName().isEmpty() == false) {
						providers.add(provider );
					}
				}
			}

			isReader.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + configPath + StringDecoder.decode("") + ex.getMessage());
			return false;
		}
		
		return true;
	}

	public boolean save() {
		Element element;
		
		// Each save builds a new document, so the file matches the current list exactly, including
		// any removals made through the list that getProviders returns.
		document = createNewDocument() ;
		Node root = document.createElement(ROOT_TAG);
		document.appendChild(root) ;
		Node providerList = document.createElement(PROVIDERS_TAG);
		for(Provider provider: providers) {
			element = document.createElement(PROVIDER_TAG) ;
			addElementWithValue(element, "friendlyName", provider.getFriendlyName()) ;
			addElementWithValue(element, "jarFilePath", provider.getJarFilePath()) ;
			addElementWithValue(element, "providerClassName", provider.getProviderClassName()) ;
			addParameters(element, provider.getConfigParams()) ;
			providerList.appendChild(element) ;
		}
		root.appendChild(providerList ) ;
		return savePretty(new File(configPath)) ;
	}
}
