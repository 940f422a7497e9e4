/*
 * Holds a single string marker constant for disabling caching.
 */
package com.velronia.sradef.api;

/**
 * 
 * Disable CACHE 
 * 
 */
public interface NoCacheConstants {
	
	public static final String NO_CACHE_MARKER = "NoCachePlease";
	
}
