/*
 * Lazily created singleton holding one optional TextFilter; isAllowed delegates to it.
 */
package com.velronia.sradef.util;

public class FilterRegistry {
	private TextFilter checker;
	private static FilterRegistry instance = null;

	// ===========================
	public void setChecker( TextFilter checker ) {
		this.checker = checker;
	}

	// ===========================
	public static FilterRegistry getInstance() {
		if(instance == null) {
			instance = new FilterRegistry();
		}
		return instance;
	}

	// ===========================
	public boolean isAllowed(String wordsOrKeywords) {
		// With no checker set, everything is allowed.
		if(checker == null) return true;

		return checker.accept( wordsOrKeywords );
	}

	private FilterRegistry() {
	}
}
