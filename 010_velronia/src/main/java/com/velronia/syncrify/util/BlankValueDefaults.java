/*
 * Subclasses PriceList, overriding its URL and item tag methods with values returned by
 * unnamed.G.L.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.pricing.PriceList;

public class BlankValueDefaults extends PriceList {

	@Override
	protected String getUrl() {
		return unnamed.G.L("");
	}

	@Override
	protected String getItemTag() {
		return unnamed.G.L("");
	}

}
