package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * An utility to store a list of unique pairs of values
 */
public class PairStore {

    private File file;
    private Map<String, Set<String>>entries = new Hashtable<String, Set<String>>();
    private PairValidator validator;
    private boolean firstKeyCaseSensitive;
    private boolean secondKeyCaseSensitive;
    private String lastError;
     
    public PairStore(File file) throws InvalidInputException{
        this(file, new NoOpPairValidator(), false, false);
    }
    
    /**
     * Constructs the object using a specified file as backing store for the pairs of values.
     * This constructor also taks in an object of type {@link PairValidator} that validates the
     * input.
     * 
     * @param file the backing store
     * @param validator an object that validates the data elements
     * @param firstKeyCaseSensitive if true, the first element is case-sensitive
     * @param secondKeyCaseSensitive if true, the second element is case-sensitive
     * @throws InvalidInputException if the file object is null
     */
    public PairStore(File file, PairValidator validator, boolean firstKeyCaseSensitive, boolean secondKeyCaseSensitive) throws InvalidInputException{
        if ( file == null ){
            throw new InvalidInputException( StringDecoder.decode(""));
        }
        
        this.file = file;
        this.firstKeyCaseSensitive = firstKeyCaseSensitive;
        this.secondKeyCaseSensitive = secondKeyCaseSensitive;
        this.validator = validator;
        
        // Load the entries from the file provided
        load(entries);
    }

    /**
     * A utility to add an entry (key and its two values) to the provided map.<p>
     * 
     * @param firstElement the first element of the pair
     * @param secondElement the second element of the pair
     * @param entries the entries into which the details need to be added
     */
    private Set<String> addToMap(String firstElement, String secondElement, Map<String, Set<String>> entries) {
        Set<String> elems = entries.get(firstElement);
        if ( elems == null ){
            elems = new HashSet<String>();
            elems.add(secondElement);
            entries.put(firstElement, (Set<String>)elems);
        }
        else{
            if ( elems.contains(secondElement)){
                LoggingFW.log( 10000, "", secondElement + StringDecoder.decode(""));
            }
            else{
                elems.add(secondElement);
            }
        }
        return elems;
    }
    
    /**
     * Checks whether the given pair occurs in this store.
     * 
     * @param key the first element of the pair
     * @param secondElement the second element of the pair
     * @return true if the pair is stored; false otherwise
     */
    public boolean contains(String key, String secondElement) {
    	if ( ! this.firstKeyCaseSensitive){
    		key = key.toLowerCase();
    	}
    	if ( ! this.secondKeyCaseSensitive){
    		secondElement = secondElement.toLowerCase();
    	}
    	
        Set<String> fileMap = entries.get(key);
        if ( fileMap == null ){
            return false;
        }
        return fileMap.contains(secondElement);
    }

    public Set<String> addPair(String firstElement, String secondElement) {
        return addToMap(firstElement, secondElement, entries);
    }

    private boolean deleteDerived(File f){
    	f = derivedFile(f);
        if (  ! f.exists() ){
            return true;
        }
        
        if ( ! f.delete() ){
            LoggingFW.log( 40000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
            return false;
        }
        return true;
    }
    
    /**
     * Drops an entry from this instance.
     * @param key - THE FIRST ELEMENT OF THE PAIR WHOSE PAIRED COUNTERPARTS ARE TO BE DROPPED.
     * @return THE NUMBER OF ENTRIES DROPPED AS A RESULT OF DROPPING THE KEY
     */
    public int removeKey(String key) {
        Set<String> elems = entries.remove(key);
        if ( elems == null ){
            return 0;
        }
        return elems.size();
    }


    public Set<String> getValues (String key){
        Set<String>elems = entries.get(key);
        if ( elems == null ){
            elems = new HashSet<String>();
        }
        return elems;
    }
    
    public List<String> getSortedValues(String key){
        List<String>l = new ArrayList<String>();
        Set<String>elems = entries.get(key);
        if ( elems != null && elems.size() > 0 ){
            l.addAll(elems);
            Collections.sort(l);
        }
        return l;
    }
    
    /**
     * Loads the data from the file into the given map. Each non-empty line holds
     * the first and the second element of a pair.
     * 
     * @param map the map into which the entries need to be loaded.
     * 
     * @return false if the file does not exist; true otherwise
     */
    private boolean load(Map<String, Set<String>> map) {
        restoreFromBackup ( file ) ;

        if ( ! file.exists() ){
            return false;
        }
        try {
            FileReader br = new FileReader(file);
            LineNumberReader lr = new LineNumberReader(br);
            String line;
            int i=0;
            while ( (line = lr.readLine()) != null ){
                i++;
                if ( line.isEmpty()){
                    continue;
                }
                CommandLine cmdLine = new CommandLine(line, StringDecoder.decode(""), '"', false);
                if ( cmdLine.getTokenCount() < 2){
                    LoggingFW.log( 30000, "", StringDecoder.decode("") +i + StringDecoder.decode(""));
                }
                else{
                    String firstKey = firstKeyCaseSensitive ? cmdLine.getToken(0) : cmdLine.getToken(0).toLowerCase();
                    String secondKey = secondKeyCaseSensitive ? cmdLine.getToken(1) : cmdLine.getToken(1).toLowerCase();
                    
                    // Validate the data
                    String msg = null;
                    if ( this.validator != null && (msg = this.validator.validate(firstKey, secondKey)) != null){
                        LoggingFW.log( 40000, "", msg);
                    }
                    else{
                        // Add the entry to the map 
                        addToMap(firstKey, secondKey, map);
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            lastError = e.getMessage();
        }
        
        return true  ;
    }
    
    File derivedFile(File file){
        return new File(file.getParentFile(), file.getName()+ "");
    }

    private boolean isPropertyEnabled() {
        return System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
    }

    private void restoreFromBackup(File file) {

        File fileCopy = derivedFile (file) ; 

         if ( ! fileCopy.exists()){
             return ;
         }
         
         // If the file does not exist, restore it
         if ( ! file.exists() ){
             LoggingFW.log( 30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") );
             if ( FileInfoTool.createDefault().copyFile(fileCopy, file) ){
                 return ; 
             }
             LoggingFW.log( 40000, this, StringDecoder.decode("") + fileCopy + StringDecoder.decode("") + file ) ;               
         }
         
         // If there's some sanity check issue with the file (current is smaller than its copy), 
         // restore the file
          if ( file.length() < fileCopy.length() ) {
              LoggingFW.log( 30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") );
              if ( ! file.delete() ){
                  LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
                  return ;
              }
              if ( FileInfoTool.createDefault().copyFile(fileCopy, file) ){
                  return ; 
              }
              LoggingFW.log( 40000, this, StringDecoder.decode("") + fileCopy + StringDecoder.decode("") + file ) ;               
          }

     }

    private void backupFile(File file) {
        if ( ! isPropertyEnabled() ){
            return;
        }

        deleteDerived(file ) ;
        
        File fileCopy = derivedFile(file);
        // Copy the file to its backup copy
        if ( ! FileInfoTool.createDefault().copyFile(file, fileCopy) ){
            LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + fileCopy);
        }
    }


    /**
     * Saves the map on the disk
     */
    public void save() {
        String NEW_LINE = "\r\n";
        try {
            int entryCount = Integer.parseInt(System.getProperty(StringDecoder.decode(""), ""));
            backupFile(file ) ;
            FileOutputStream fos = new FileOutputStream(file);
            Iterator<String> it = entries.keySet().iterator();
            int count=0;
            boolean truncated=false;
            while ( it.hasNext()){
                count ++;
                String key = it.next();
                Set<String> elems = entries.get(key);
                if ( elems != null ){
                    Iterator<String> i = elems.iterator();
                    while ( i.hasNext() ){
                        String str = "" + key + StringDecoder.decode("") + i.next() + "" + NEW_LINE;
                        fos.write( str.getBytes());
                    }
                }
                if ( entryCount > 0 && count > entryCount){
                    truncated=true;
                    break;
                }
            }
            fos.close();
            
            if ( truncated){
                LoggingFW.log( 30000, this, StringDecoder.decode(""));
            }
            else{
                // If the file saving was successful, delete the copy of the file
                deleteDerived(file);
            }
        } catch (IOException e) {
            LoggingFW.log( 40000, this, StringDecoder.decode("") + file);
        }
    }

	public String getLastError() {
		return lastError;
	}

	public void reload() {
		Map<String, Set<String>>map = new Hashtable<String, Set<String>>();
        load(map);
		this.entries = map;
		
	}

	public boolean isFirstKeyCaseSensitive() {
		return firstKeyCaseSensitive;
	}

	public boolean isSecondKeyCaseSensitive() {
		return secondKeyCaseSensitive;
	}

	public int getEntryCount() {
		return entries.size();
	}

}
