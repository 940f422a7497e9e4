/*
 * Keeps a list of additional directory-server entries and stores it in an XML file in the static
 * config folder. loadEntries clears the in-memory list and refills it from the file, reading eight
 * fields per entry element. addEntry appends to that same list and then rewrites the whole file
 * from it, so the file always matches the list as it stands in memory. The entries list is the
 * only state shared between loading and saving.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AdditionalAdConfig extends XmlConfigDocument {

	private static final String RDN_ATTR_KEY = "rdnattr";
	private static final String AD_HOST_KEY = "adHost";
	private static final String LDAP_TYPE_KEY = "ldapType";
	private static final String UO_FILTER_KEY = "uofilter";
	private static final String ADDITIONAL_AD_TAG = "AdditionalAD";
	private static final String UN_ATTR_KEY = "unattr";
	private static final String AD_DOMAIN_KEY = "adDomain";
	/**
	 * Shared by loadEntries and addEntry; loadEntries returns this same list object, not a copy,
	 * so callers see later additions.
	 */
	List<AdditionalAdEntry> entries = new ArrayList<AdditionalAdEntry>();
	private static final String BASE_DN_KEY = "baseDN";
	private static final String CONFIG_FILE_NAME = "AdditionalAD.xml";
	private static final String MEMBER_OF_KEY = "memberOf";

	static File configFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), CONFIG_FILE_NAME);
	}

	/**
	 * Builds a new DOM document from scratch, replacing the inherited document, so nothing from an
	 * earlier read is carried over. Each entry gets domain, host, base DN and memberOf child
	 * elements.
	 */
	private void saveConfig() {

		document = createNewDocument();
		Element doc = document.createElement(StringDecoder.decode(""));
		document.appendChild(doc);

		Element addADs = document.createElement(StringDecoder.decode(""));
		Element x;
		for (int z = 0; z < entries.size(); z++) {
			x = document.createElement(StringDecoder.decode(""));
			addElementWithValue(x, AD_DOMAIN_KEY, entries.get(z).adDomain);
			addElementWithValue(x, AD_HOST_KEY, entries.get(z).adHost);
			addElementWithValue(x, BASE_DN_KEY, entries.get(z).baseDn);
			// A null memberOf is written as an empty element value rather than being passed on as
			// null.
			addElementWithValue(x, MEMBER_OF_KEY, entries.get(z).memberOf == null ? "" : entries.get(z).memberOf);
			addADs.appendChild(x);
		}
		doc.appendChild(addADs);

		savePretty(configFile());

	}

	public static boolean configExists() {
		return configFile().exists();
	}

	/**
	 * Because the list is cleared first, a missing file or a failed read returns an empty list.
	 */
	public List<AdditionalAdEntry> loadEntries() {

		entries.clear();
		if (configExists()) {
			if (readConfigFile(configFile())) {
				Node d = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
				NodeList nodes = d.getChildNodes();
				Node n;
				for (int c = 0; c < nodes.getLength(); c++) {
					// Only element children become entries, so whitespace text nodes between
					// elements are skipped.
					if ((n = nodes.item(c)).getNodeType() == Node.ELEMENT_NODE) {
						AdditionalAdEntry e = new AdditionalAdEntry();
						e.adDomain = getEmbeddedNodeValue(n, AD_DOMAIN_KEY);
						e.adHost = getEmbeddedNodeValue(n, AD_HOST_KEY);
						e.baseDn = getEmbeddedNodeValue(n, BASE_DN_KEY);
						e.memberOf = getEmbeddedNodeValue(n, MEMBER_OF_KEY);
						e.ldapType = getEmbeddedNodeValue(n, LDAP_TYPE_KEY);
						e.uoFilter = getEmbeddedNodeValue(n, UO_FILTER_KEY);
						e.unAttr = getEmbeddedNodeValue(n, UN_ATTR_KEY);
						e.rdnAttr = getEmbeddedNodeValue(n, RDN_ATTR_KEY);
						entries.add(e);
						LoggingFW.log(10000, ADDITIONAL_AD_TAG, StringDecoder.decode("") + e.toString());
					}
				}
			}
		}

		return entries;
	}

	/**
	 * The file is rewritten only from the in-memory list, so calling this before loadEntries
	 * replaces any existing file with just the entries added since.
	 */
	public void addEntry(AdditionalAdEntry e) {
		entries.add(e);
		saveConfig();
	}
}
