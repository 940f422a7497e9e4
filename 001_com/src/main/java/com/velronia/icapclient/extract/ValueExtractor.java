/*
 * Pulls one value from text; null means nothing was found.
 */
package com.velronia.icapclient.extract;

public interface ValueExtractor {
	String extract(String content);
}
