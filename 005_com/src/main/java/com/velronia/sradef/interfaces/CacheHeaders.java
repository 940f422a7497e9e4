/*
 * Declares one shared string constant, NO_CACHE, for code that uses this interface.
 */
package com.velronia.sradef.interfaces;

public interface CacheHeaders {
    public static final String NO_CACHE = "NoCachePlease"; 
}
