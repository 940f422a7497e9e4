package com.velronia.commons.cache;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * A cache implementation that stores an entry on a file object.
 */
public class CacheFileStore {

    private File baseDir ;
    private static CacheFileStore instance=null ;

    public void store (File baseDirOverride, File file, String valueInput, String key) {
        // If no value provided, get rid of the cache entry
        if ( valueInput == null || FileUtil.normalize(valueInput,false).length() == 0 ) {
            File entryFile = entryFile(baseDirOverride, file);
            entryFile.delete();
            return ;
        }
        
        CacheEntry entry = load(baseDirOverride, file);
        if ( entry == null ) {
            entry = new CacheEntry () ;
        }
        
        entry.setDirty(true);
        entry.setKey(key);
        entry.setValue(valueInput);
        
        saveEntry( baseDirOverride, file, entry) ;

    }

    /**
     * Saves this entry to the file that belongs to the given file.
     * @param baseDirOverride the directory to use; the default base directory if null
     * @param file
     * @param entry
     */
    public void saveEntry( File baseDirOverride, File file, CacheEntry entry) {
        if ( baseDirOverride == null ) {
            baseDirOverride = baseDir ;
        }
        entry.save(entryFile(baseDirOverride, file));
     }

    private File entryFile(File baseDirOverride, File file) {
        String fileName = HashUtil.toHexString(HashUtil.digestText(file.getAbsolutePath()))+"" + 
            file.getAbsolutePath().hashCode() + "" + 
            file.getName();
        return new File(baseDirOverride, fileName + StringDecoder.decode(""));
    }
    
     
    /**
     * Gets the a single instance of the class
     * @return CacheFileStore
     */
    public static CacheFileStore getInstance() {
        if ( instance== null ) {
            instance = new CacheFileStore() ;
        }
        return instance ;
    }

    /**
     *  Private constructor so that the class cannot be instantiated
     *
     */
    private CacheFileStore() {
    }
    
    /**
     * Loads an entry into a cache entry
     * 
     * @param baseDirOverride
     * @param file - the file for which the cache entry is stored
     * @return the entry, or null if it does not exist or cannot be read
     */
    public CacheEntry load(File baseDirOverride, File file) {
        File entryFile = entryFile ( baseDirOverride, file);
        if ( ! entryFile.exists() ) {
            return null ;
        }
        CacheEntry entry = new CacheEntry () ;
        if( entry.load(entryFile) ) {
            return entry ;
        } else {
            return null;
        }
    }
    
    /**
     * Loads the cache entry using the default baseDir.
     * @param file
     * @return the cache 
     */
    public CacheEntry loadDefault(File file) {
        return load ( baseDir, file) ;        
    }
    
    /**
     * Sets the default base directory
     * @param baseDir
     */
    public void setBaseDir(File baseDir) {
        this.baseDir=baseDir ;
    }

}
