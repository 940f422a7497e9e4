/*
 * Supplies name suffixes chosen by whether the client is mobile. getBaseSuffix picks one of two
 * decoded strings, and the other two methods append a further decoded string to that base, with
 * getDefaultSuffix always using the non-mobile base.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class SuffixProvider {

	private static SuffixProvider instance = null;

	private SuffixProvider() {
	}

	public String getDefaultSuffix() {
		return getBaseSuffix(false) + StringDecoder.decode("");
	}

	public String getSuffix(final boolean isMobile) {
		return getBaseSuffix(isMobile) + StringDecoder.decode("");
	}

	public String getBaseSuffix(final boolean isMobile) {
		if (isMobile) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}
	
	public static SuffixProvider getInstance() {
		if (instance == null) {
			instance = new SuffixProvider();
		}
		return instance;
	}
}
