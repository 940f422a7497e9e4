/*
 * Holds one shared string constant, NO_CACHE_PARAM, whose value is the text NoCachePlease.
 */
package com.velronia.sradef.api;

public interface CacheConstants {

	public static final String NO_CACHE_PARAM = "NoCachePlease";
}
