package com.velronia.commons.cache;

/**
 * A cache that lives for the whole run.
 */
public interface StaticCache extends Cache {
}
