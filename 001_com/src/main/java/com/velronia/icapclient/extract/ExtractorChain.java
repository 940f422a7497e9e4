/*
 * Runs a list of value extractors over text and returns the first non-null result. The shared
 * chain is created lazily and holds one FirstTokenExtractor.
 */
package com.velronia.icapclient.extract;

import java.util.ArrayList;
import java.util.List;

public class ExtractorChain {

	/**
	 * Extractors are tried in list order, and a null result passes to the next one. Null is
	 * returned when every extractor yields null.
	 */
	public String extractFirst(String content) {
		for (ValueExtractor valueExtractor : extractors) {
			String extracted = valueExtractor.extract(content);
			if (extracted != null) {
				return extracted;
			}
		}
		return null;
	}
	
	public static ExtractorChain getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ExtractorChain();
		}
		return INSTANCE;
	}

	/**
	 * The order of the adds sets the priority that extractFirst uses.
	 */
	private ExtractorChain() {
		extractors.add(new FirstTokenExtractor());
	}

	private static ExtractorChain INSTANCE = null;
	
	private List<ValueExtractor> extractors = new ArrayList<ValueExtractor>();

}
