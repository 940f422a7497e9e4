package com.velronia.commons.cache;

/**
 * A cache that registers with the CacheRegistry.
 */
public interface Cache {
}
