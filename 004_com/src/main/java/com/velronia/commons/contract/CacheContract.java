package com.velronia.commons.contract;

public interface CacheContract {

    /**
     * String representation of all data
     */
    public abstract String printCachedData();
    
    /**
     * String representation of size 
     */
    public abstract String printCachedSize();

    /**
     * Implementing class must register itself with a CacheManager to receive notifications to trim cache
     */
    public abstract void registerWithCacheManager();

    /**
     * Implementing class must remove itself from the CacheManager
     */
    public abstract void removeFromCacheManager();

    /**
     * Remove the oldest, expired items from the cache
     */
    public abstract void trimCache();

    /**
     * For statistics. Name of the Cache (for information)
     * @return String
     */
    public abstract String getCacheName();

    /**
     * Return how many entries are in the cache
     * @return int
     */
    public abstract int getCacheSize();
    
    /**
     * Is called when immediate clearing of the cache is required.
     * @return boolean true if the cache was cleared.
     */
    public abstract boolean clearCache();

    /**
     * Be able to say if the cache can be cleared.  It could be that a cache has some data that must not go - a holding tank
     * @return boolean true if the cache can be cleared.
     */
    public abstract boolean isCacheClearable();
    
    /**
     * Return the stack trace from the location where the cache was instantiated.  By looking at the stack trace,
     * one might get a feel where the cache was created
     */
    public abstract String getCreationStack();
   
}
