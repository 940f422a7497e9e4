package com.velronia.sradef.installer;

/**
 * Constants related to browser caching.
 *
 */
public interface CacheConstants {
  /**
   * Parameter name that, if present, asks for the response not to be cached.
   */
  public static final String NO_CACHE_PARAM = "NoCachePlease";

}
