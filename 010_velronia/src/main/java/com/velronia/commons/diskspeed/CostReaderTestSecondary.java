/*
 * Mirrors CostReaderTestPrimary: a PriceList whose item tag and URL come from unnamed.G.L, holding
 * the SyncrifyCostReaderTest passed to its constructor.
 */
package com.velronia.commons.diskspeed;

import com.velronia.commons.app.SyncrifyCostReaderTest;
import com.velronia.commons.pricing.PriceList;

class CostReaderTestSecondary extends PriceList {

	final SyncrifyCostReaderTest test;
	
	@Override
	protected String getItemTag() {
		return unnamed.G.L("");
	}

	@Override
	protected String getUrl() {
		return unnamed.G.L("");
	}

	CostReaderTestSecondary(SyncrifyCostReaderTest app) {
		super();
		test = app;
	}
}
