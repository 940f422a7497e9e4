package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds transfer statistics: counts of successes, downloads, uploads,
 * skipped files, errors and deletions, and a list of entries.
 * 
 */
public class TransferStats  {
    private int successes, downloads, uploads, skipped, errors, deletions;
    private List<String> entries = new ArrayList<String>();
    

    /**
     * Increments the number of downloads
     */
    public void incrementDownloads() {
        downloads++;
    }
    

    /**
     * Increments the number of successes 
     */
    public void incrementSuccesses() {
        successes++;
    }

    
    /**
     * Increments the number of deletions 
     */
    public void incrementDeletions() {
        deletions++;
    }

    /**
     * Increments the number of uploads
     */
    public void incrementUploads() {
        uploads++;
    }
 
    
    /**
     * Returns the total number files/directories touched, not counting
     * skipped files.
     * 
     * @return The total number files/directories touched
     */
    public int getTotalCount() {
        return successes + downloads + deletions + uploads + errors;
    }

    /**
     * Increments the number of skipped files.
     */
    public void incrementSkipped() {
        skipped++;
    }

    /**
     * Gets the number of skipped files.
     * @return The number of skipped files
     */
    public int getSkipped() {
        return skipped;
    }
    
    
    /**
     * Increments the number of errors
     */
    public void incrementErrors() {
        errors++;
    }
    
    /**
     * Gets the number deletions
     * 
     * @return The number of deletions
     */
    public int getDeletions() {
        return(deletions);
    }

    /**
     * Gets the number uploads
     * 
     * @return The number of uploads
     */
    public int getUploads() {
        return uploads;
    }
 
    
    
    /**
     * Gets the number downloads
     * 
     * @return The number of downloads
     */
    public int getDownloads() {
        return(downloads);
    }

    public int getSuccesses() {
        return successes;
    }


    public void setSuccesses(int successes) {
        this.successes = successes;
    }
    

    public int getErrors() {
        return errors;
    }

    /**
     * Adds an entry to the list. Once the list holds more than 100000
     * entries, the entry is only logged.
     * 
     * @param entry An entry to add to the list.
     * 
     */
    public void addEntry(String entry) {
        if (entries.size() > 100000) {
            LoggingFW.log(20000, this, StringDecoder.xorDecode("") + entry);
        } else {
            entries.add(entry);
        }
    }

    /**
     * Concatenates all the entries, each wrapped in delimiters, and returns them as a String.
     * 
     * @return The joined entries, or null when there are none
     */
    public String joinEntries() {
        if (entries.size() == 0) return null;
        StringBuffer sb = new StringBuffer();
        for (String str: entries) {
            sb.append(StringDecoder.xorDecode("") + str + StringDecoder.xorDecode(""));
        }
        
        return(sb.toString());
        
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }
    public void setDeletions(int deletions) {
        this.deletions = deletions;
    }


    public void setUploads(int uploads) {
        this.uploads = uploads;
    }


    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }


    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }
}
