/*
 * Same shape as CostReaderStub: a PriceCatalog subclass that holds a SyncrifyCostReaderTest
 * reference, with its catalog URL and query prefix both produced by StringDecoder.xorDecode.
 */
package com.velronia.commons.split;

import com.velronia.commons.app.SyncrifyCostReaderTest;
import com.velronia.commons.pricing.PriceCatalog;

import unnamed.StringDecoder;

class CostReaderStubAlt extends PriceCatalog {

	final SyncrifyCostReaderTest reader;

	@Override
	protected String getCatalogUrl() {
		return StringDecoder.xorDecode("");
	}

	@Override
	protected String getQueryPrefix() {
		return StringDecoder.xorDecode("");
	}

	CostReaderStubAlt(SyncrifyCostReaderTest reader) {
		this.reader = reader;
	}

}
