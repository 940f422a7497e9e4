/*
 * Supplies PriceCatalog with its source URL and item tag name, each returned from
 * StringDecoder.xorDecode on a stored string.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.pricing.PriceCatalog;

import unnamed.StringDecoder;

public class ReportTemplate extends PriceCatalog {

	@Override
	protected String getSourceUrl() {
		return StringDecoder.xorDecode("");
	}

	@Override
	protected String getItemTagName() {
		return StringDecoder.xorDecode("");
	}
}
