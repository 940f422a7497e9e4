/*
 * Passes an input through a shared, lazily built list of extractors and returns the first non-null
 * result, or null if none matches.
 */
package com.velronia.icapclient.header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtractorChain {
	private List<Extractor> extractors;
	private static ExtractorChain instance = null;

	private ExtractorChain() {
		extractors = new ArrayList<Extractor>();

		// --- Generic extractors
		extractors.add(new TokenExtractor());
	}

	public static ExtractorChain getInstance() {
		if (instance == null) {
			instance = new ExtractorChain();
		}
		return instance;
	}

	public String extract(String input) {
		Iterator<Extractor> itr;
		for (itr = extractors.iterator(); itr.hasNext();) {
			String result = itr.next().extract(input);
			// List order sets priority, and a null result falls through to the next extractor.
			if (result != null) {
				return (result);
			}
		}
		return null;
	}

}
