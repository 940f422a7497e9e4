/*
 * Supplies a PriceList with its item tag and URL, both taken from unnamed.G.L lookups, and keeps
 * the SyncrifyCostReaderTest it was built with.
 */
package com.velronia.commons.diskspeed;

import com.velronia.commons.app.SyncrifyCostReaderTest;
import com.velronia.commons.pricing.PriceList;

class CostReaderTestPrimary extends PriceList {

	final SyncrifyCostReaderTest test;
	
	CostReaderTestPrimary(SyncrifyCostReaderTest app) {
		super();
		test = app;
	}
	
	@Override
	protected String getItemTag() {
		return unnamed.G.L("");
	}

	@Override
	protected String getUrl() {
		return unnamed.G.L("");
	}

}
