package com.velronia.sradef.api;

public interface CacheConstants {
	/** This parameter indicates if the data cache used by many servlets
	 * should be ignored */
	public static final String NO_CACHE_PARAM = "NoCachePlease";

}
