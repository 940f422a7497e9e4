package com.velronia.syncrify.util;

import com.velronia.commons.pricing.PriceCatalog;

import unnamed.StringDecoder;

public class ReportTemplate extends PriceCatalog {

	@Override
	protected String getCatalogUrl() {
		return StringDecoder.xorDecode("");
	}

	@Override
	protected String getQueryPrefix() {
		return StringDecoder.xorDecode("");
	}
}
