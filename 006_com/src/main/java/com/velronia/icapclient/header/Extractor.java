/*
 * Contract for pulling a string from an input; the chain treats null as no result.
 */
package com.velronia.icapclient.header;

public interface Extractor {
	public String extract(String input);
}
