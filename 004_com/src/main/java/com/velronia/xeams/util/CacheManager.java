/*
 * Keeps one MessageFileCache per integer cache type in a single shared instance and forwards bulk
 * operations to every cache it holds. Caches are created only by getCache; each other method loops
 * over the map's current values. The initialized flag links loadAll and refreshAll: refreshAll
 * does nothing until loadAll has once found every cache loaded.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Singleton holding one {@link MessageFileCache} per cache type.
 */
public class CacheManager {

    /**
     * Keys are boxed Integer cache types and values are MessageFileCache objects; entries are
     * added only by getCache.
     */
    HashMap caches;
    /**
     * Set only by loadAll and never reset here; refreshAll checks it.
     */
    private boolean initialized = false;

    /**  Singleton **/
    private static CacheManager instance = null;
    
    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static CacheManager getInstance() {
        if(instance ==null){
            instance = new CacheManager();
        }
        return instance;
    }
    
    /**
     *  Passes the given value to {@link MessageFileCache#removeDateFromAll} of every cache.
     */
    public void setSourceForAll(String source) {
        // Hands the string to removeDateFromAll of each cache; with no caches nothing happens.
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache cache = (MessageFileCache) iter.next();
            cache.removeDateFromAll(source);
        }
        
    }
    
    /** 
     * Returns the distinct file dates of the given cache type over all caches.
     * @param cacheType
     * @return ArrayList of date strings
     */
    public ArrayList getFileDates(int cacheType){
        // Dates seen in several caches are kept once, and the result follows HashSet order rather
        // than sorted order; for example, caches listing ["a","b"] and ["b"] yield two entries.
        Set folderNames = new HashSet(11); // a set so that no date appears twice
        ArrayList foldersInList = new ArrayList(20);
        List dbList;
        MessageFileCache instance;

        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            instance = (MessageFileCache) iter.next();
            // Each list item is cast to MessageFileHolder to read its file date.
            dbList = instance.getCacheList(cacheType);
            for (int i = 0; i < dbList.size(); i++) 
                folderNames.add(((MessageFileHolder)dbList.get(i)).getFileDate());
        }
        for (Iterator iter = folderNames.iterator(); iter.hasNext();) {
            foldersInList.add((String)iter.next());
        }
        return foldersInList;
    } 
    
    // Only on a loaded cluster slave: sends every cache to the server again
    public boolean refreshAll() {
        // Returns false without touching any cache if the cluster slave setting is off or loadAll
        // has not yet succeeded.
        if(!AppConfig.getInstance().isClusterSlaveEnabledOld() || !initialized)
            return false;
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            instance.sendInitialCacheToServer();
            LoggingFW.log(10000, this, StringDecoder.decode("") + instance.getCacheName() + StringDecoder.decode(""));  //$NON-NLS-1$ //$NON-NLS-2$
        }
        return true;
    }
    
    private CacheManager() {
        caches = new HashMap(11);
    }
    
    public MessageFileCache getCache(int cacheType) {
        MessageFileCache outValue = null;
        // Boxing the type lets equal int values find the same entry.
        outValue = (MessageFileCache) caches.get(new Integer(cacheType));
        // An unknown type gets a new cache stored in the map, so later calls and bulk methods
        // share it.
        if (outValue == null) {
            outValue = new MessageFileCache(cacheType);
            caches.put(new Integer(cacheType), outValue);
        }
        return outValue;
    }

    public void updateAll(long maxTime) {
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            // The same maxTime goes unchanged to each cache.
            instance.reloadFromMachine(maxTime);
        }
    }
    
    public void reloadAll() {
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            // Calls persistCacheLists on each cache, then logs its name.
            instance.persistCacheLists();
            LoggingFW.log(10000, this, StringDecoder.decode("") + instance.getCacheName() + StringDecoder.decode(""));  //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public boolean loadAll() {
        // Once initialized, returns true without checking the caches again.
        if(initialized)
            return true;
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            // The first cache not yet loaded ends the check and leaves initialized false, so a
            // later call can retry. With an empty map the loop is skipped and initialized becomes
            // true.
            if(!instance.isLoaded())
                return false;
        }
        initialized = true;
        return true;
    }
    
    public int countAll(int cacheType){
        int totalSize = 0;
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            // Adds each cache's count, for example 3 and 5 give 8; an empty map gives 0.
            totalSize += instance.countFiles(cacheType);
        }
        return totalSize;
    }

    public void addToAll(String fileName, int cacheType) {
        for (Iterator iter = caches.values().iterator(); iter.hasNext();) {
            MessageFileCache instance = (MessageFileCache) iter.next();
            // Passes the file name with the type to removeByDate of each cache.
            instance.removeByDate(cacheType, fileName);
        }
    }

    public void clearAll() {
        Iterator cacheValues = caches.values().iterator();
        while (cacheValues.hasNext()) {
            MessageFileCache instance = (MessageFileCache) cacheValues.next();
            // Each cache is cleared before loadAllCaches runs on it.
            instance.clearCache();
            instance.loadAllCaches();
        }
        
    }
}
