/*
 * Keeps one shared list of DNS provider entries, loaded from an XML file at configPath when
 * getInstance first builds the registry and written back by saveConfig. loadConfig walks each
 * provider element, reads its config params and domains, picks the concrete provider class by
 * matching the stored provider name against the three name constants, and keeps it only if it
 * reports itself configured. saveConfig rebuilds the document from scratch out of the in-memory
 * list, with secret params either encrypted or replaced by the prompt marker. createProvider and
 * removeProvider change only the list; nothing reaches disk until saveConfig runs.
 */
package com.velronia.dnsapi;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DnsProviderRegistry extends XmlDocumentHelper {

	private static final String PROVIDER_NAME_KEY = "providerName";
	private static final String DOMAINS_KEY = "domains";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static DnsProviderRegistry instance = null;

	/**
	 * loadConfig and createProvider add only providers that report isConfigured; getProviders
	 * returns this list itself, so callers that change it change the registry.
	 */
	List<DnsProvider> providers = new ArrayList<DnsProvider> ();

	private static final String CONFIG_PARAMS_KEY = "configParams";
	private static final String FRIENDLY_NAME_KEY = "friendlyName";
	
	public static final String GODADDY_NAME = "GoDaddy";
	private static final String PROVIDERS_KEY = "providers";
	private static final String DOMAIN_KEY = "domain";
	public static final String CLOUDFLARE_NAME = "Cloudflare";
	private static final String ROOT_ELEMENT = "dnsapi";
	public static final String ROUTE53_NAME = "AWS Route 53";
	
	/**
	 * Not final so tests can point the registry at another file; it must be set before the first
	 * getInstance call, because the file is read only in the constructor, while saveConfig reads
	 * it at call time.
	 */
	static String configPath = "config" + TGlob.FILE_SEP + StringDecoder.decode("");
	private static final String PARAM_KEY = "param";
	private static final String EMPTY_VALUE = "";
	private static final String PROVIDER_KEY = "provider";
	
	// Remove a provider given its id.
	public boolean removeProvider(long id) {
		// Returning right after providers.remove keeps the loop from calling next on a changed
		// list, which would throw ConcurrentModificationException; if two entries share an id only
		// the first is removed.
		Iterator it = providers.iterator();
		while (it.hasNext()) {
			DnsProvider dnsp = (DnsProvider)it.next();
			if (dnsp.id == id) {
				providers.remove(dnsp);
				return true;
			}
		}
		return false;
	}
	
	private DnsProviderRegistry () {
		loadConfig ();
	}

	/** Writes the parameters of a provider to the file. If writeEncryptedSecret is true, it 
	 *  writes the secret of the provider in encrypted format otherwise, writes a message saying that
	 *  user must be prompted at runtime for the secret. 
	 */
	private void writeConfigParams(DnsProvider provider, Element parentElem, boolean writeEncryptedSecret) {		
		// One configParams element collects the provider's params; each param becomes a param
		// element with a name attribute and a flag attribute recording whether its text was
		// encrypted.
		Element elem = document.createElement(CONFIG_PARAMS_KEY);
		Iterator it = provider.getParams().iterator();
		while (it.hasNext()) {
			ConfigParam param = (ConfigParam) it.next();
			String value = param.value;
			boolean encrypted = false;
			// Only params the provider marks as secret are transformed; all others are written as
			// they are.
			if (provider.isSecretKey(param.name)) {
				try {
					if (writeEncryptedSecret) {
						// Encrypts first, then Base64-encodes the UTF-8 bytes of the result;
						// readConfigParams undoes this in reverse order, Base64 decode and then
						// decrypt.
						value = new String (Base64FileUtils.encode(TGlob.encryptPasswordV2(value).getBytes(StandardCharsets.UTF_8)));
						encrypted = true;
					} else {
						// In this branch the secret itself is not written; the prompt marker is
						// stored instead, and ConfigParam.isPromptAtRuntime recognises it after
						// reload.
						value = ConfigParam.PROMPT_VALUE;
					}
				} catch (VelroniaException se) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
				}
			}
			Element paramElem = addElementWithValue (elem, PARAM_KEY, value); 
			setAttributeValue(paramElem, "name", param.name);
			setAttributeValue(paramElem, StringDecoder.decode(""), encrypted + EMPTY_VALUE);
			// Appending the same node on each pass leaves a single configParams child, since DOM
			// appendChild first detaches a node already in the tree; a provider with no params
			// gets no configParams element at all.
			parentElem.appendChild (elem);
		}	
	}

	/**
	 * Loads the configuration from the config file
	 */
	private void loadConfig () {
		File file = new File (configPath);
		// A missing file is not an error: the registry simply starts empty.
		if (!file.exists())
			return;

		try {
			InputStream fis = new FileInputStream (file);
			readConfig (fis);
			Element elem = (Element) goDeepAndGetElementNode (PROVIDERS_KEY, 3);
			NodeList nl = elem.getChildNodes();
			// Only element children are processed, so whitespace text nodes from the
			// pretty-printed file are skipped.
			for (int i=0; i<nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String friendlyName = getEmbeddedNodeValue (node, FRIENDLY_NAME_KEY);
					String providerName = getEmbeddedNodeValue (node, PROVIDER_NAME_KEY);
					// With the default 0 passed here, an id read as 0 is replaced below by the
					// current time in milliseconds.
					long id = getEmbeddedNodeValueLong (node, EMPTY_VALUE, 0);
					List<ConfigParam> configParamList = readConfigParams (node);
					List<String> domains = readDomains (node);
					DnsProvider dnsprovider = null;
					// An unrecognised provider name leaves dnsprovider null, and that entry is
					// dropped without logging.
					if (providerName.equals(GODADDY_NAME)) {
						dnsprovider = new GoDaddyProvider(configParamList); 
					}
					else if (providerName.equals(ROUTE53_NAME)) {
						dnsprovider = new Route53Provider(configParamList); 
					}
					else if (providerName.equals(CLOUDFLARE_NAME)) {
						dnsprovider = new CloudflareProvider(configParamList); 
					}
						
					if (dnsprovider != null) {
						dnsprovider.setDomains (domains);
						dnsprovider.setFriendlyName(friendlyName);
						dnsprovider.setId(id == 0 ? System.currentTimeMillis() : id);
						dnsprovider.resetLabels();
						
						// Entries that are not fully configured are dropped, so the next
						// saveConfig leaves them out of the file.
						if (dnsprovider.isConfigured()) {
							providers.add(dnsprovider);
						}
					}
				}
			}
			fis.close();
		} catch (IOException e) {
			// A read failure is logged, and providers added before it stay in the list.
			LoggingFW.log (40000, this, StringDecoder.decode("") + DnsProviderRegistry.configPath + StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Reads config parameters from the file
	 */
	private List<ConfigParam> readConfigParams(Node dnsElem1) {
		List<ConfigParam> configParamList = new ArrayList<ConfigParam> ();
		Element elem = (Element) goDeepAndGetElementNode(dnsElem1, CONFIG_PARAMS_KEY, 2);
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = null;
				String value = getEmbeddedNodeValue (node); 
				
				boolean encrypted = false;
				String type = "";
				StringBuffer sbuf = new StringBuffer ();
				// A param without a name attribute is still read but is discarded below.
				if (getAttributeValue(node, "name", sbuf))
					name = sbuf.toString();

				sbuf.setLength(0);
				// The flag attribute written by writeConfigParams decides whether the text needs
				// decoding; when it is absent the value is taken as plain text.
				if (getAttributeValue(node, StringDecoder.decode(""), sbuf)) {
					type = sbuf.toString();
					encrypted = type.equals(StringDecoder.decode(""));
				}
				
				if (encrypted) {					
					try {
						// Reverses writeConfigParams: Base64 text to a UTF-8 string, then decrypt.
						// If a step fails, the error is logged and value keeps what it held after
						// the last step that succeeded.
						value = new String (Base64FileUtils.decode(value.toCharArray()), "UTF-8");
						value = TGlob.decryptPasswordV2(value);
					} catch (UnsupportedEncodingException e1) {
						LoggingFW.log (40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + e1.getMessage());						
					} catch (VelroniaException e1) {
						LoggingFW.log (40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + e1.getMessage());
					}
				}
				
				// If the parameter name is not set, skip this parameter
				if (name != null) {
					// Every param is rebuilt with the two-argument constructor, so type is "1" and
					// extra is empty; labels are not read from the file.
					configParamList.add(new ConfigParam(name, value));
				}
			}
		}
		return configParamList;	
	}

	/**
	 * Reads associated domains from the file
	 */
	private List<String> readDomains(Node dnsElem1) {
		List<String> domains = new ArrayList<String> ();
		Element elem = (Element) goDeepAndGetElementNode(dnsElem1, DOMAINS_KEY, 2);
		NodeList nl = elem.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Each element child adds its text in file order; duplicates are kept.
				String domain = getEmbeddedNodeValue (node); 
				domains.add(domain);
			}
		}
		return domains;
	}

	public List<DnsProvider> getProviders() {
		return providers;
	}

	public String getProviderString(String name) {
		if (name.equals(GODADDY_NAME))
			return StringDecoder.decode("");
		else if (name.equals(ROUTE53_NAME))
			return StringDecoder.decode("");
		else if (name.equals(CLOUDFLARE_NAME))
			return StringDecoder.decode("");
		else
			return StringDecoder.decode("");
	}

	public void saveConfig (boolean passwordEncrypted) {
		// Starts a fresh document each time, so providers removed from the list vanish from the
		// file and nothing from the loaded file carries over.
		document = createNewDocument ();
		Node rootElem = document.createElement(ROOT_ELEMENT);
		document.appendChild(rootElem);
		Element dnslist = document.createElement(PROVIDERS_KEY);
		rootElem.appendChild(dnslist);
		
		Iterator it = providers.iterator();
		while (it.hasNext()) {
			DnsProvider dnsProvider = (DnsProvider) it.next();
			Element dnsProviderElem = document.createElement(PROVIDER_KEY);
			long id = dnsProvider.id;
			// The replacement id goes only into the file; the provider object still holds 0 after
			// saving.
			if (id == 0)
				id = System.currentTimeMillis();
			addElementWithValue (dnsProviderElem, FRIENDLY_NAME_KEY, dnsProvider.friendlyName);
			addElementWithValue (dnsProviderElem, PROVIDER_NAME_KEY, dnsProvider.getProviderName());
			addElementWithValue (dnsProviderElem, EMPTY_VALUE, "" + id);
			// passwordEncrypted chooses between storing secrets encrypted and storing the prompt
			// marker in their place.
			writeConfigParams(dnsProvider, dnsProviderElem, passwordEncrypted);
			writeDomains(dnsProvider, dnsProviderElem);
			dnslist.appendChild (dnsProviderElem);
		}
		savePretty (new File(configPath));		
	}
	
	/** Find a provider given the friendly name */
	public DnsProvider findProvider(String friendlyName) {
		Iterator it = providers.iterator();
		while (it.hasNext()) {
			DnsProvider dnsp = (DnsProvider)it.next();
			// Returns the first provider in list order whose matchesName accepts the name, or null
			// when none does.
			if (dnsp.matchesName(friendlyName)) {
				return dnsp;
			}
		}
		return null;
	}
	
	public DnsProvider findProviderById(long id) {
		Iterator it = providers.iterator();
		while (it.hasNext()) {
			DnsProvider dnsp = (DnsProvider) it.next();
			// Linear scan by id; null when no entry has it.
			if (dnsp.id == id) {
				return dnsp;
			}
		}
		return null;

	}
	
	/**
	 * Writes domain names to the file
	 */
	private void writeDomains(DnsProvider dnsProvider, Element parentElem) {
		Element domains = document.createElement(DOMAINS_KEY);
		Iterator it = dnsProvider.getDomains().iterator();
		while (it.hasNext()) {
			String domain = (String) it.next();
			addElementWithValue (domains, DOMAIN_KEY, domain);
		}
		// Unlike configParams, the domains element is appended even for an empty list, so every
		// saved provider has one.
		parentElem.appendChild(domains);
	}
	
	public List<String> getProviderNames() {
		List<String> columns = new ArrayList<String> ();
		columns.add(ROUTE53_NAME);
		columns.add(GODADDY_NAME);
		columns.add(CLOUDFLARE_NAME);
		// A new list is built per call and sorted in natural String order, giving ROUTE53_NAME,
		// CLOUDFLARE_NAME, GODADDY_NAME with the current values.
		Collections.sort(columns);
		return columns;
	}
	
	public DnsProvider createProvider (String which, String friendlyName, List<ConfigParam> params) {
		DnsProvider newProvider = null;
		if (which.equals(GODADDY_NAME)) {
			newProvider = new GoDaddyProvider(params);
			// In the GoDaddyProvider branch only, a friendly name starting with a fixed prefix
			// turns on setOte.
			if (friendlyName.startsWith(StringDecoder.decode("")))
				newProvider.setOte(true);
		} else if (which.equals(CLOUDFLARE_NAME)) {
			newProvider = new CloudflareProvider(params);
		} else if (which.equals(ROUTE53_NAME)) {
			newProvider = new Route53Provider(params);
		}

		if (newProvider != null) {
			newProvider.setFriendlyName(friendlyName);
			// The id is the current time in milliseconds, so two providers created in the same
			// millisecond share it.
			newProvider.setId(System.currentTimeMillis());
			// An unconfigured provider is still returned but not registered; an unknown provider
			// name returns null.
			if (newProvider.isConfigured()) {
				providers.add(newProvider);
			}
		}
		
		return newProvider;
	}
	
	public static DnsProviderRegistry getInstance () {
		// The first call reads the file at the current configPath; later calls return the same
		// object even if configPath changes.
		if (instance == null) {
			instance = new DnsProviderRegistry ();
		}
		return instance;
	}
	
	public List<ConfigParam> getDefaultParams(String selectedProvider) {
		// A throwaway provider of the chosen kind supplies its default params; an unrecognised
		// name returns null.
		if (selectedProvider.equals(GODADDY_NAME)) {
			return (new GoDaddyProvider ()).getDefaultParams();
		} 
		else if (selectedProvider.equals(ROUTE53_NAME)) {
			return (new Route53Provider ()).getDefaultParams();
		}
		else if (selectedProvider.equals(CLOUDFLARE_NAME)) {
			return (new CloudflareProvider ()).getDefaultParams();
		}
		return null;
	}

}
