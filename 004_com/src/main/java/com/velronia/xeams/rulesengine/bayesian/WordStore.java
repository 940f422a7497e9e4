/*
 * Keeps a ham word list and a spam word list for one named list, loading both from files in a
 * storage directory when constructed. Learning a message updates the matching list, writes it back
 * to its file and then notifies cluster peers with that file's path. File paths are rebuilt on
 * every call, and the directory is created if it is absent.
 */
package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.xeams.cluster.ClusterManager;

import java.io.File;

/**
 * Holds the ham and spam word lists of one named list, stores them on disk
 * and notifies the cluster peers when they change.
 */
public class WordStore {
    private WordList spamWords, hamWords;
    private String listName;
    private static final String storageDir = System.getProperty(unnamed.I.C(""), unnamed.I.C(""));
    
    
    public WordStore(String listName) {
    	this.listName = listName;
    	// With a null name nothing is loaded, so both lists stay null and the getters return null.
    	if (listName != null)
    		loadWordLists();
    }
        
    public WordList getSpamWords() {
        return spamWords;
    }
    
    public void learnSpam(byte[] msgBuff) {
        spamWords.updateRFC822(msgBuff);
        spamWords.saveWordList(getSpamFile());
        ClusterManager.getInstance().notifyPeers(getSpamFile().getPath(), 25, true );
    }

    public void learnHam(byte[] msgBuff) {
        hamWords.updateRFC822(msgBuff);
        hamWords.saveWordList(getHamFile());
        ClusterManager.getInstance().notifyPeers(getHamFile().getPath(), 24, true );
    }    
    
    public WordList getHamWords() {
        return hamWords;
    }
    
    private void loadWordLists() {
        hamWords = new WordList(10000, false);
        spamWords = new WordList(10000, true);
        
        File hamFile = getHamFile();
        File spamFile = getSpamFile();
        
        // A missing file leaves its list as freshly constructed, so a first run starts empty.
        if(hamFile.exists())
            hamWords.readWordList( hamFile );
        
        if(spamFile.exists())
            spamWords.readWordList( spamFile );        
    }

    private File getStorageDir() {
    	File bayesDir = new File(storageDir);
    	if (!bayesDir.exists())
    		bayesDir.mkdirs();
    	
    	return bayesDir;
    }
    
    /** 
     * Get the file which stores the 'ham' words
     */
    private File getHamFile() {
        // The file name is the list name with a fixed suffix appended.
        File ham = new File( getStorageDir(), listName + unnamed.I.C(""));
        return ham;
    }

    
    /** 
     * Get the file which stores the 'spam' words
     */
    private File getSpamFile() {
        File spam = new File(getStorageDir(), listName + unnamed.I.C(""));
        return spam;
    }     
}
