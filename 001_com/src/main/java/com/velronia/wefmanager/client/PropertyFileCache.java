/*
 * Records one hash value per cache name in a small properties file and answers whether a stored
 * hash still matches and is under a day old. Each name maps to two possible files, chosen by a
 * boolean flag that appends one of two suffixes. storeNew, remove and reads with the flag false
 * use one variant; storeOverwrite, delete2 and reads with the flag true use the other. A single
 * instance is handed out by getInstance.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class PropertyFileCache {
    private static PropertyFileCache instance = null;

    private PropertyFileCache() {
    }

    /**
     * Deletes the flag-false file for this name. Any failed delete, including one where the file
     * never existed, is logged and not thrown.
     */
    public void remove(String propertyName) {
        File propertyFile = getCacheFile(propertyName, false);
        if (! propertyFile.delete()){
            LoggingFW.log(40000, this, StringDecoder.decode("") + propertyName);
        }
    }

    public boolean storeNew(String cacheName, String expectedHash) {
        return storeValue( cacheName,  expectedHash, false);
    }

    public boolean storeOverwrite(String cacheName, String expectedHash) {
        return storeValue( cacheName,  expectedHash, true);
    }

    /**
     * The same cache name gives two distinct file names depending on the flag, so the two variants
     * never overwrite each other.
     */
    private File getCacheFile(String cacheName, boolean isUntrustedSite) {
        String fileName = cacheName + (isUntrustedSite? StringDecoder.decode("") : StringDecoder.decode(""));
        File propertyFile = new File(getCacheDirectory(), fileName);
        return propertyFile;
    }

    /**
     * Returns true only when the file exists, was modified within the last 86,400,000 ms, and its
     * stored value equals expectedHash. For example, a file written 30 hours ago fails whatever it
     * contains. A read error is logged and yields false.
     */
    public boolean isCacheValid(String cacheName, String expectedHash, boolean isUntrusedSite) {
        File propertyFile = getCacheFile(cacheName, isUntrusedSite );

        if (!propertyFile.exists()){
            return false;
        }

        // cache files expire after one day
        if (propertyFile.exists() && (propertyFile.lastModified() > (System.currentTimeMillis()-86400000L) )) {
            try {
                Properties properties = new Properties();
                FileInputStream in = new FileInputStream(propertyFile);
                properties.load(in);
                in.close();
                String value = properties.getProperty(StringDecoder.decode(""));
                if (value.equals(expectedHash)) {
                    return true;
                }
            } catch (IOException ioe) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }
        }
        return false; // if we have reached here, signal the caller that we do not have the value in the cache.
    }

    public void delete2(String propertyName) {
        // Deletes the flag-true variant, the one storeOverwrite writes.
        File propertyFile = getCacheFile(propertyName, true);
        if (!propertyFile.delete()){
            LoggingFW.log(40000, this, StringDecoder.decode("") + propertyName);
        }
    }

    public static PropertyFileCache getInstance() {
        if (instance == null) {
            instance = new PropertyFileCache();
        }
        return instance;
    }

    private File getCacheDirectory() {
        // The path is a system property plus a fixed suffix. It is created on demand, so
        // getCacheFile can always resolve against it.
        File directory = new File(System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
        if (!directory.exists()){
            directory.mkdirs(); // Ensuring that we always have a cache directory.
        }
        return directory;
    }

    /**
     * Returns false without writing when a fresh, matching entry already exists. Otherwise the
     * file is rewritten, which restarts the one-day window, and the method returns true even if
     * the write failed and was only logged.
     */
    private boolean storeValue(String cacheName, String expectedHash, boolean isUntrusedSite) {

        if (isCacheValid( cacheName, expectedHash, isUntrusedSite )) {
            return false;
        }

        File file = getCacheFile(cacheName, isUntrusedSite );
        Properties properties = new Properties();
        properties.put(StringDecoder.decode(""), expectedHash);
        try{
            FileOutputStream fos = new FileOutputStream(file);
            properties.store(fos,"");
            fos.close();
        }catch(IOException e){
            LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage());
        }
        return true;
    }
}
