package com.velronia.commons.publicsuffix;

import com.velronia.commons.util.logging.LoggingFW;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Responsible for looking up a host name and returns the domain name registered against the TLD, based on the list of
 * effective TLDs
 */
public class EffectiveTldLookup {
	private static final String RESOURCE_PATH = "/com/velronia/commons/etld/effectiveTLDs.xml";
	private static EffectiveTldLookup instance = null;

	private HashMap<String, HashMap> rules;
	private boolean ready;

	/**
	 * Prints the registered domain of the host given as the first argument
	 * @param args The host to look up
	 * @throws Exception Runtime exceptions
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println(unnamed.I.C(""));
			return;
		}
		EffectiveTldLookup eLUp = new EffectiveTldLookup();

		String rd = eLUp.getRegisteredDomain(args[0]);
		System.out.println(rd);
	}

	/**
	 * Looks up a host and returns the domain name registered against the TLD, based on the list of effective TLDs
	 * @param host The host for which domain should be looked up
	 * @return Registered domain, or null if no match or the rules are not loaded.
	 */
	public String getRegisteredDomain(String host) {
		if (!ready)
			return null;

		// The algorithm below does not work if there are any caps in the host
		host = host.toLowerCase();

		// Split the host into its labels
		List<String> group = Arrays.asList(host.split(unnamed.I.C("")));

		// The algorithm below requires a LinkedList rather than ArrayList because of the nature of removeLast which is O(1)
		LinkedList<String> labels = new LinkedList<String>(group);

		String tld = findRegisteredDomain(labels, rules);

		return tld;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	private String findRegisteredDomain(LinkedList<String> labels, HashMap<String, HashMap> tldMap) {
		if (labels.size() == 0)
			return null;

		String label = labels.removeLast();
		HashMap subMap;
		String result = null;
		String subResult = null;

		if (tldMap.get(unnamed.I.C("")) != null)
			return "";

		if (tldMap.get(label) != null) {
			subMap = tldMap.get(label);
			result = findRegisteredDomain(labels, subMap);
			subResult = result;
		} else if (tldMap.get(unnamed.I.C("")) != null) {
			subMap = tldMap.get(unnamed.I.C(""));
			result = findRegisteredDomain(labels, subMap);
			subResult = result;
		} else {
			return label;
		}

		if (result == null) {
			return null;
		}

		if (subResult.equals(""))
			return label;

		return subResult + unnamed.I.C("") + label;
	}

	@SuppressWarnings("unchecked")
	private void loadRules() throws IOException {
		try {
			URL url = this.getClass().getResource(RESOURCE_PATH);
			InputStream is = url.openStream();
			XMLDecoder dec = new XMLDecoder(new BufferedInputStream(is));
			rules = (HashMap<String, HashMap>) dec.readObject();
			ready = true;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
	}

	private EffectiveTldLookup() {
		try {
			loadRules();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.I.C(""));
		}
	}

	public static EffectiveTldLookup getInstance() {
		if (instance == null) {
			instance = new EffectiveTldLookup();
		}
		return instance;
	}
}
