package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Registers and keeps track of custom objects/attributes
 * desired.
 * 
 */
public class ObjectRegistry {
    // The entries
    private Hashtable<String, TrackedEntry> entries=new Hashtable<String, TrackedEntry>();
    
    /**
     * Iterates over all registered entries.
     */
    public Iterator<TrackedEntry> values()
    {
        return entries.values().iterator();
    }

    /**
     * Returns the entry for the given key, creating and registering it if missing.
     * @param dataRequested the key of the entry
     */
    public TrackedEntry getOrCreate(String dataRequested) {
        TrackedEntry te = entries.get(dataRequested);
        if (te == null) {
            te = new TrackedEntry(dataRequested);
            entries.put(dataRequested, te);
        }
        
        return te;
    }

    // Singleton and initialized on demand
    private static ObjectRegistry instance=null;

    public static ObjectRegistry getInstance() {
        if(instance==null) {
            instance = new ObjectRegistry();
        }
        return instance;
    }
}
