/*
 * Tracks counts for one sync identified by two keys: completed, skipped, unmatched and total, with
 * pending as total minus the other three. scanDirectory seeds pending file and folder names from a
 * local folder, raising unmatchedCount once per name. recordResult then removes a name as its
 * result arrives and lowers the count again. When built with recordResultDetails, entries also
 * holds a ScanState per name; equality and hashing use only the two keys.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class SyncStats {

    public int completedCount ;
    public int skippedCount;
    public int unmatchedCount;
    public int totalCount ;

    public List<String> messages = new ArrayList<String>();
    public boolean finished;
    
    private String primaryKey;
    private String secondaryKey;
    
    public List<String> names = new ArrayList<String>();
    public Hashtable<String,ScanState> entries;

    public Set<String> pendingFiles =  new HashSet<String>();
    public Set<String> pendingDirs =  new HashSet<String>();

    /**
     * Does nothing without detail recording or for an unknown name; otherwise stores status as the
     * entry's count.
     */
    public void updateEntry( String name, int status ){
        if ( entries == null ){
            return ;
        }
        ScanState entry = entries.get(name);
        if( entry != null ){
            entry.setCount(status);
        }
    }
    public Hashtable<String,ScanState> getEntries(){
        return entries;
    }
    public boolean equals( Object o ){
        if ( o instanceof SyncStats ){
            SyncStats s = (SyncStats) o ;
            // Both objects need both keys non-null, so an instance missing a key is unequal even
            // to itself.
            if ( primaryKey != null && secondaryKey != null && s.primaryKey != null && s.secondaryKey != null ){
                return (primaryKey.equals(s.primaryKey)) && (secondaryKey.equals(s.secondaryKey));
            }
            return false;
        }
        else{
            return false;
        }

    }

    public int getPendingCount(){


        // Total 10 with 4 completed, 1 skipped and 2 unmatched gives 3; nothing keeps the result
        // from going negative.
        return totalCount - ( completedCount+skippedCount+unmatchedCount) ;
    }

    public int hashCode(){

        // Matches equals: equal objects share both keys and so the concatenation, and objects
        // without keys all hash to 0.
        if ( primaryKey == null || secondaryKey == null )
            return 0;
        else
            return (primaryKey + secondaryKey).hashCode();

    }

    /**
     * Folders get entries with cancelled false and files with cancelled true; filesToo sets count
     * 3 on both, and a file whose name matches dso.fileName is skipped entirely, with no count or
     * entry.
     */
    public void scanDirectory( File folder, RwPreventionState dso, boolean filesToo ){

        // Sanity check
        if ( folder == null || !folder.exists()){
            return ;
        }

        File files[] = folder.listFiles();

        for( File file : files){
            if ( file.isDirectory()){
                // Pending sets hold bare names, so recordResult matches on a result's name alone.
                pendingDirs.add( file.getName());
                unmatchedCount ++;
                if ( entries != null ){
                    ScanState entry = new ScanState();
                    entry.setCancelled(false);
                    if ( filesToo){
                        entry.setCount(3);
                    }
                    entries.put(file.getName(), entry);
                }
                continue ;
            }
            else if ( file.isFile()){
                // Skip the file named by the state object
                if ( dso != null && dso.fileName != null && dso.fileName.equals( file.getName())){
                    continue ;
                }

                if ( entries != null ){
                    ScanState entry = new ScanState();
                    entry.setCancelled(true);
                    if ( filesToo){
                        entry.setCount(3);
                    }
                    entries.put(file.getName(), entry);
                }
                unmatchedCount ++;
                pendingFiles.add( file.getName());
            }
        }
    }

    /**
     * An unknown name gets a new entry with count 2, cancelled when its size is at least 0. A
     * known entry gets count 1 only when the size is -1. The name is then removed from both
     * pending sets, and each removal lowers unmatchedCount once.
     */
    public void recordResult(ConfigBase dataSet){

        if ( entries != null ){
            ScanState entry = entries.get( dataSet.getName());
            if ( entry == null ){
                entry = new ScanState();
                entry.setCount(2);
                entry.setCancelled( dataSet.getSize() >= 0 );
                entries.put(dataSet.getName(), entry);
            }
            else if ( entry != null ){
                if ( dataSet.getSize() == -1 )
                    entry.setCount(1);
            }
        }

        if ( pendingFiles.remove(dataSet.getName())){
            unmatchedCount --;
        }
        if ( pendingDirs.remove(dataSet.getName())){
            unmatchedCount --;
        }
    }

    /**
     * Without recordResultDetails, entries stays null and all ScanState bookkeeping is skipped.
     */
    public SyncStats(String primary, String secondary, boolean recordResultDetails){
        primaryKey = primary;
        secondaryKey = secondary;
        if ( recordResultDetails ){
            entries = new Hashtable<String,ScanState>();
        }
    }

    /**
     * Reports the counts in the order completed, unmatched, skipped, total.
     */
    public String describe(){
        return StringDecoder.xorDecode("") + completedCount + StringDecoder.xorDecode("")+
                unmatchedCount + StringDecoder.xorDecode("")+
                skippedCount + StringDecoder.xorDecode("")+
                totalCount;
    }
}
