package com.velronia.commons.publicsuffix;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.TempFiles;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds the serialized map of effective TLDs which is used to look up the registered domain,
 * from a rule list read over HTTP.
 */
class EffectiveTldBuilder {
	/**
	 * Inserts rules into the data structure which we will use to look up the registered domain from a host.
	 * @param rules The map as of uncompleted state
	 * @param rule The labels of an individual rule, consumed from the last label one at a time
	 */
	private static void addRule(HashMap<String, HashMap> rules, LinkedList<String> rule) {
		String tld;
		HashMap<String, HashMap> nextRules;
		boolean hasPrefix = false;

		tld = rule.removeLast();
		if (tld.startsWith(unnamed.I.C(""))) {
			hasPrefix = true;
			tld = tld.substring(1);
		}

		nextRules = rules.get(tld);
		if (nextRules == null) {
			nextRules = new HashMap<String, HashMap>();
			if (hasPrefix) {
				HashMap<String, HashMap> emptyMap = new HashMap<String, HashMap>(0);
				nextRules.put(unnamed.I.C(""), emptyMap);
			}
			rules.put(tld, nextRules);
		}

		if (!hasPrefix && rule.size() > 0)
			addRule(nextRules, rule);
	}

	public static void main(String[] args) throws Exception {
		@SuppressWarnings("unused")
		String interestingList = unnamed.I.C("");
		String SOURCE_URL = unnamed.I.C("");
		HttpFetcher fetcher = new HttpFetcher();
		String list = fetcher.readTextWithCharset(SOURCE_URL, Charset.forName(""));
		BufferedReader br = new BufferedReader(new StringReader(list));

		HashMap<String, HashMap> rules = new HashMap<String, HashMap>();
		String line;
		List<String> group;
		LinkedList<String> rule;
		while ((line = br.readLine()) != null) {
			if (line.startsWith(""))
				continue;
			if (line.isEmpty())
				continue;

			group = Arrays.asList(line.split(unnamed.I.C("")));
			// The algorithm below requires a LinkedList rather than ArrayList because of the nature of removeLast which is O(1)
			rule = new LinkedList<String>(group);
			addRule(rules, rule);
		}
		br.close();

		String fname = unnamed.I.C("");

		File f = new File(TempFiles.getInstance().getTempDirectory(), fname);
		FileOutputStream fos = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		XMLEncoder enc = new XMLEncoder(bos); 
		enc.writeObject(rules);
		enc.close();

		System.out.println(unnamed.I.C("") + f);
		System.out.println(unnamed.I.C(""));
	}
}
