/*
 * Keeps three in-memory lists of message file entries for one machine id: received, sent and
 * archived, chosen by group numbers 0, 1 and 2. The lists are filled on a background thread, from
 * a per-group index file written since the time given by calculateMidnightTime or else by scanning
 * the group's folder. After loading, the lists go to the master when this node is a cluster slave,
 * and later additions are reported one at a time. Moving a file between groups renames the message
 * and its companion file, moves recipient records through the current report collector, then
 * updates both lists; a cluster master moves a file missing from its local source folder through
 * the master facade instead. Before index files or serialized lists are written, entries whose
 * machine IP is not 0 are dropped.
 */
package com.velronia.xeams.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CacheRegistry;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.NumberedFileFilter;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MessageFileCache  implements CacheContract {
	/**
	 * Used for the folder file filter, the cache file paths, remote moves and the cache name.
	 */
	private int machineId;

	// Monitoring Variables
	private String			creationStack;

	/**
	 * Appends without sorting, so a list is only in sorted order right after a bulk load.
	 */
	public void addToCache(MessageFileHolder  holder) {		
		
		// Uses the same guard as the constructor, which leaves the lists null when CURRENT_PROG is
		// not 1.
		if ( AppConfig.CURRENT_PROG!=1 ){
			return;
		}							
		
		// Any file type other than 0 or 2 lands in the sent list.
		getListFor(holder.getFileType()).add(holder);
		
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld() ){
			// Update Master with this file name
			SlaveFacade.getInstance().sendSavedFileName(holder);
		}				
	}
	
	/**
	 * Filters first so only local entries are written; loadIndexFile reads these files on the next
	 * load if they were written since the time given by calculateMidnightTime.
	 */
	public void persistCacheLists(){
		reloadFromMachine(-1);
		writeFileNames(sentFiles, getCacheFilePath(1));
		writeFileNames(receivedFiles, getCacheFilePath(0));
		writeFileNames(archivedFiles, getCacheFilePath(2));
	}
	
	@Override
	public String printCachedSize() {
		// Counts appear in the order received, archived, sent.
		return StringDecoder.decode("") + receivedFiles.size() + StringDecoder.decode("") + archivedFiles.size() + StringDecoder.decode("") + sentFiles.size() + StringDecoder.decode("");		
	}	
	
	@Override
	public String getCreationStack(){
		if (creationStack!=null)
			return creationStack;
		else
			return "";
	}
	
	/**
	 * These three lists are replaced by reloadFromMachine and trimToSize, so a list fetched
	 * earlier through getCacheList can stop being the live one.
	 */
	private List<MessageFileHolder>	sentFiles;
	private List<MessageFileHolder>	receivedFiles;
	private List<MessageFileHolder>	archivedFiles;		
	
	/**
	 * Set only at the very end of loadAllCaches and polled by waitForLoad.
	 */
	private boolean loaded;
	
	private void initLists(){
		// Vector grows by a fixed step of 1000 (500 for archived) rather than doubling.
		receivedFiles = new Vector<MessageFileHolder>(1000, 1000);
		sentFiles = new Vector<MessageFileHolder>(1000, 1000);;
		archivedFiles = new Vector<MessageFileHolder>(500, 500);	
	}
	
	/**
	 * Loading runs on a new thread so the constructor returns at once; callers must check isLoaded
	 * or wait before relying on the lists.
	 */
	private void startLoaderThread(){
		Runnable r = new Runnable(){
			public void run(){
				loadAllCaches();
			}
		};

		new Thread(r).start();		
	}
	public boolean isCacheClearable(){
		return true;
	}
	
	/**
	 * With -1 only entries with IP 0 are kept; otherwise entries equal to machineIp are dropped.
	 * For IPs [0, 7, 0], both -1 and 7 give a new list of two entries, while 9 matches nothing and
	 * returns the original list.
	 */
	private List<MessageFileHolder>  filterByMachineIp(int fileType, long machineIp){

		boolean altered = false;
		List<MessageFileHolder> list = getListFor(fileType);
		List<MessageFileHolder> temp = new Vector<MessageFileHolder>(list.size());
		MessageFileHolder holder;
		for ( int i=0; i < list.size(); i++ ) {
			holder = (MessageFileHolder)list.get(i);
			if ( machineIp  == -1 ){
				if ( holder.getMachineIp() == 0  ){
					temp.add(list.get(i));
				}else{
					altered = true;
				}				
			}else if ( holder.getMachineIp() == machineIp  ){
				// Entries of the given machine are dropped
				altered = true;
			}else{
				temp.add(list.get(i));
			}
		}

		// Returning the same object when nothing was dropped avoids a copy and keeps earlier
		// references live.
		if ( !altered ){
			return list;
		}else{
			return temp;		
		}
	}
	/**
	 * Clears in place, so callers holding these lists see them empty.
	 */
	public boolean clearCache(){
		getListFor(0).clear();
		getListFor(1).clear();
		getListFor(2).clear();		
		return true;
	}

	/**
	 * Returns true only after a successful remote move; false sends moveFile on to the local
	 * rename path.
	 */
	private boolean sendFileToMaster(String fileName, int sourceGroup, int targetGroup){

		if ( !AppConfig.getInstance().isClusterMasterOld() ){
			// Not a part of cluster, or not master
			return false;
		}
		
		// A file found locally in the source folder is not moved remotely
		if (fileExistsInFolder(fileName, sourceGroup) ) {
			return false;
		}

		if ( MasterFacade.getInstance().moveRemoteFile(machineId, fileName, sourceGroup, targetGroup) ){
			
			// Local lists are updated as if the move happened here, by removing from the source
			// group and adding to the target.
			removeByFileName(fileName, sourceGroup);
			addByFileName(fileName, targetGroup);			
			return true;
		}		
		
		// The call was not successful.
		return false;
		
	}
	
	public void removeFromCacheManager() {		
		CacheRegistry.getInstance().unregister(this);
	}

	public boolean isLoaded() {
		return this.loaded;
	}
	
	public void registerWithCacheManager(){
		// The captured stack records where this instance was registered and is returned by
		// getCreationStack.
		creationStack = TGlob.getStackTrace(new Throwable());
		CacheRegistry.getInstance().register(this);
	}

	public String printCachedData() {
		
		// Preallocates 4,096,000 characters; sections are written as received, archived, then
		// sent.
		StringBuffer buffer = new StringBuffer(1024 * 1000 * 4);
		buffer.append(StringDecoder.decode(""));
		buffer.append(dumpCache(0)).append("\r\n");

		buffer.append(StringDecoder.decode(""));
		buffer.append(dumpCache(2)).append("\r\n");

		buffer.append(StringDecoder.decode(""));
		buffer.append(dumpCache(1)).append("\r\n");
		
		return buffer.toString();
		
	}

	/**
	 * Does nothing when no collector exists for the report program; any parse or move error is
	 * logged and the caller still moves the message.
	 */
	private void moveRecipientFiles(File origFile, int sourceGroup, int targetGroup, int reportProgram){
	
		ReportCollector collector = ReportsManager.getInstance().getCurrentCollector(reportProgram);
		if (collector == null) {
			return;
		}
		
		try {
			// Get message file contents
			byte[] messageData = TGlob.readFileToBytes(origFile);
			// Parse the message
			MailParser mailParser = new MailParser(messageData);

			// Get all recipients of this message
			String[] recipients = mailParser.getMimeMessage().getHeader("");
			// A message without the header yields no recipients, so no recipient records are
			// moved.
			if (recipients == null){
				return;
			}

			// Each recipient's record is moved from the source group to the target group under the
			// message's file name.
			for(int i=0; i < recipients.length; i++){
				collector.moveRecipientFile(recipients[i], origFile.getName(), sourceGroup, targetGroup);
			}
			
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + origFile.getName() + StringDecoder.decode("") + e.getMessage());
		}

	}

	/**
	 * One line per entry: the file name, then the holder's string form, ending in CRLF.
	 */
	private String dumpCache( int group ){
		
		List<MessageFileHolder>  list = getListFor(group);

		StringBuffer buffer = new StringBuffer(1024000);
		for ( int i=0; i < list.size(); i++ ){
			buffer.append( list.get(i).getFileName() ).append(StringDecoder.decode(""))
					.append( list.get(i).toString() ).append("\r\n");
		}		

		return buffer.toString();
	}
	
	/**
	 * A successful index load returns before the final sort, so entries keep the index file's
	 * order.
	 */
	private void loadFromDirectory (File directory, int dest){
		final long start = System.currentTimeMillis();;
		if ( loadIndexFile(dest) ){
			
			if ( LoggingFW.isDebugEnabled(this) ) { LoggingFW.log(10000, this, StringDecoder.decode("") + machineId + StringDecoder.decode("") + dest + StringDecoder.decode("") + getListFor(dest).size() + StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode("")); }
			
			return;
			
		}else{
			
			// loadIndexFile can fail after adding some lines, so entries may already exist when
			// the folder scan starts and adds more on top.
			if ( getListFor(dest).size() > 0 ){
				LoggingFW.log(30000, this, StringDecoder.decode("") + dest );
			}
			
			// With the skip flag set the list is left as is and only sorted.
			if ( !AppConfig.getInstance().isSkipInitialMessageCache() ){
				// Get all files in the folder.
				File[] files = directory.listFiles(new NumberedFileFilter(machineId));
				
				// Add the loaded objects to the relevant cache
				for ( int i=0; i < files.length; i++ ){
					
					try {
						// A name the holder cannot parse is logged and skipped; the rest of the
						// folder still loads.
						MessageFileHolder fileHolder = new MessageFileHolder(files[i].getName(), dest);
						getListFor(dest).add(fileHolder);
						
					} catch (VelroniaException e) {
						LoggingFW.log(30000, this, e.getMessage());
					}
										
				}	
			}
		}	
		
		// Sort the list once the data has been loaded
		Collections.sort(getListFor(dest));

				
	}
	
	// Drops the entries of the given machine; with -1 only local entries (IP 0) are kept
	public void reloadFromMachine( long machineIp ){
		// The received count before and after filtering is logged to show how many entries were
		// dropped.
		int originalCount = receivedFiles.size();
		
		sentFiles = filterByMachineIp(1, 		machineIp);
		archivedFiles = filterByMachineIp(2,machineIp);	
		
		// This will reset the receivedFiles object
		receivedFiles = filterByMachineIp(0,machineIp);
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + originalCount + StringDecoder.decode("") + receivedFiles.size());
	}
	
	/**
	 * Matches the stored date string exactly and removes entries in place through the iterator.
	 */
	public void removeByDate(int group, String strDate){

		List<MessageFileHolder>  list = getListFor(group);
		for ( Iterator i = list.iterator(); i.hasNext(); ){
			MessageFileHolder holder = (MessageFileHolder)i.next();
			if ( holder.getFileDate().equals(strDate) ){
				i.remove();
			}
		}
		
	}

	/**
	 * Dates are compared as strings, so they must sort lexically in date order; an entry whose
	 * date equals fromDate is included and null entries are skipped.
	 */
	public List<MessageFileHolder> getFilesAfterDate(int fileType, String fromDate){
		List<MessageFileHolder>  list = getListFor(fileType);
		ArrayList<MessageFileHolder> filtered = new ArrayList<MessageFileHolder>(list.size()); 
		
		for ( int i=0; i < list.size(); i++ ){
			MessageFileHolder holder = (MessageFileHolder)list.get(i);
			if ( holder == null){
				continue;
			}
			
			if ( holder.getFileDate().compareTo(fromDate) >= 0 ){
				filtered.add(holder);
			}
		}
		return filtered;
	}
	
	/**
	 * Logs the caller's stack, then loads groups in order 0, 1, 2.
	 */
	public void loadAllCaches(){

		LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
		
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		final long start = System.currentTimeMillis();
		
		// First load received items, then sent items, and finally archived items
		loadFromDirectory(new File(RulesEngine.resolveKey(0, "")),0);
		
		loadFromDirectory(new File(RulesEngine.resolveKey(1, "")),1);
		
		loadFromDirectory(new File(RulesEngine.resolveKey(2, "")),2);
				
		LoggingFW.log(10000, this, StringDecoder.decode("") + (System.currentTimeMillis()-start) + StringDecoder.decode(""));
		// The initial send happens before loaded is set, so waitForLoad returns only after the
		// lists have gone to the master.
		sendInitialCacheToServer();
		loaded = true;
		
	}
		
	/**
	 * Returns the live list, not a copy.
	 */
	public List<MessageFileHolder>  getCacheList( int group ){
		return getListFor(group);
	}
	
	public int countFiles(int fileType){
		return getListFor(fileType).size();		
	}

	public int getCacheSize(){
		return getListFor(0).size() + 
				getListFor(1).size() + 
				getListFor(2).size();
	}
	
	public void sendInitialCacheToServer(){
		
		if ( AppConfig.getInstance().isClusterSlaveEnabledOld() ){
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			// Lists go in the order sent, archived, received, with this machine id.
			SlaveFacade.getInstance().sendInitialMessageCacheToServer(sentFiles, archivedFiles, receivedFiles, machineId);
		}
	}
	/**
	 * Uses the same local-only filter and the same paths as persistCacheLists; an I/O error is
	 * logged and skips the lists not yet written.
	 */
	public void serializeCache() {
		try {

			reloadFromMachine(-1);
			
			TGlob.serializeObjectToFile(false, sentFiles, getCacheFilePath(1));
			TGlob.serializeObjectToFile(false, receivedFiles, getCacheFilePath(0));
			TGlob.serializeObjectToFile(false, archivedFiles, getCacheFilePath(2));			
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
				
	}	
	
	/**
	 * When CURRENT_PROG is not 1 the object stays empty: null lists, no loader thread and no
	 * registration.
	 */
	public MessageFileCache(int machineId){
	
		if ( AppConfig.CURRENT_PROG!=1 ){
			return;
		}		
		
		initLists();

		this.machineId = machineId;
		this.loaded = false;
		startLoaderThread();
		// Registration happens after the thread starts, so the registry can see lists that are
		// still loading.
		registerWithCacheManager();
	}
	
	/**
	 * Polls once a second and gives up on the 361st check, about six minutes, logging the timeout;
	 * interrupts are ignored and polling continues.
	 */
	private void waitForLoad(){
		int counter = 0;

		while(!isLoaded()){
			try {
				counter++;
				Thread.sleep(1000);

				if ( counter > (60*6) ){
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					break;
				}

			} catch (InterruptedException e) {
				//NOOP
			}

		}			
	}
	
    public String getCacheName(){
    		
    		return StringDecoder.decode("") + machineId;
    }
 
    /**
     * Removes entries with the given date from sent, received and archived in turn.
     */
    public void removeDateFromAll( String strDate ){
 	   removeByDate(1, strDate);
 	   removeByDate(0, strDate);     
 	   removeByDate(2, strDate);
    }
     
    /**
     * Each group has its own path under the config folder that includes the machine id; any other
     * type gives an empty string.
     */
    private String getCacheFilePath( int fileType ){
    		
    		switch ( fileType ){
    			
    			case 0:{
    				return AppConfig.getConfigPath() + StringDecoder.decode("") + machineId + StringDecoder.decode("");
    				
    			}
    			case 1:{
    				return AppConfig.getConfigPath() + StringDecoder.decode("") + machineId + StringDecoder.decode("");
    				
    			}
    			case 2:{
    				return AppConfig.getConfigPath() + StringDecoder.decode("") + machineId + StringDecoder.decode("");
    				
    			}    			
    			
    		}
    		
    		return "";
    }    
    
    public List<MessageFileHolder>  getRange(int group, int from, int to){
    	// A view backed by the list, with from inclusive and to exclusive; out-of-range bounds
    	// throw IndexOutOfBoundsException.
    	return getListFor(group).subList(from, to);
    }
    
    /**
     * Loads the cache for machine 1, prints load time, list sizes and memory before and after
     * garbage collection, then calls getSubject on every entry and prints memory again.
     */
    public static void main(String[] args) {
    		
    		long start = System.currentTimeMillis();
    		
    		MessageFileCache cache = new MessageFileCache(1);
    		cache.waitForLoad();
    		
    		System.out.println(StringDecoder.decode("") + (System.currentTimeMillis() - start) + StringDecoder.decode("") + cache.receivedFiles.size() + StringDecoder.decode("") + cache.sentFiles.size() + StringDecoder.decode("") + cache.archivedFiles.size() + StringDecoder.decode(""));
    		
			String mem1 = TGlob.getMemoryAllocated();
			String mem2 = TGlob.getMemoryUsed();
			
			System.gc();
			System.gc();			
			System.gc();
			
			System.out.println(StringDecoder.decode("") + mem1 + StringDecoder.decode("") + TGlob.getMemoryAllocated());
			System.out.println(StringDecoder.decode("") + mem2 + StringDecoder.decode("") + TGlob.getMemoryUsed());    		
    		
    		List<MessageFileHolder> filteredList = cache.getListFor(1);
    		
    		for ( MessageFileHolder holder : filteredList ){
    			holder.getSubject();
    		}
    		
    		filteredList = cache.getListFor(0);
    		for ( MessageFileHolder holder : filteredList ){
    			holder.getSubject();
    		}    			
    		filteredList = cache.getListFor(2);
    		for ( MessageFileHolder holder : filteredList ){
    			holder.getSubject();
    		}

    		System.out.println(StringDecoder.decode(""));   		
    		
			mem1 = TGlob.getMemoryAllocated();
			mem2 = TGlob.getMemoryUsed();
			
			System.gc();
			System.gc();			
			System.gc();
			
			System.out.println(StringDecoder.decode("") + mem1 + StringDecoder.decode("") + TGlob.getMemoryAllocated());
			System.out.println(StringDecoder.decode("") + mem2 + StringDecoder.decode("") + TGlob.getMemoryUsed());	    		

    }     
	

	    
    /**
     * Returns false when the index is missing or older than the time given by
     * calculateMidnightTime, deleting an old one first.
     */
    private boolean loadIndexFile(int group){
    		
    		// Check if the index file exists
    		File indexFile = new File(getCacheFilePath(group));
    		if ( indexFile.exists() && indexFile.lastModified() >= TGlob.calculateMidnightTime() ){
    			// The index file was written today, load from it
    		}else{
    			// Index file is missing or old
    			if ( indexFile.exists() ){
    				// Index file is old                 				
    				LoggingFW.log(10000, this, StringDecoder.decode("") + indexFile.getName());                				
    				indexFile.delete();    				                    			
    			}
    			return false;
    		}
    		
        LineNumberReader lineRead = null;
		
			try {
				
				lineRead = new LineNumberReader(new BufferedReader(new FileReader(indexFile)));
				
				String aLine = null;
				while (( aLine=lineRead.readLine()) != null ) {
					
					try {							
						
						// Each line is taken as one file name, the format writeFileNames produces;
						// unparseable lines are logged and skipped.
						MessageFileHolder fileHolder = new MessageFileHolder(aLine, group);
						getListFor(group).add(fileHolder);
						
					} catch (VelroniaException e) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + aLine + StringDecoder.decode("") + e.getMessage());
					}

				}
				lineRead.close();
			} catch (IOException e) {
				return false;
			}finally{
				// The index is deleted whether reading worked or not, so it serves one load and
				// must be written again before the next.
				indexFile.delete();
			}
			
			// True even for an empty index, in which case the folder is not scanned.
			return true;
			
    }		    
    // Group 0 holds received, 1 sent and 2 archived files
    private List<MessageFileHolder> getListFor(int group){
    		if ( group == 0){
    			return receivedFiles;
    		}
    		if ( group == 2){
    			return archivedFiles;
    		}    		
    		// Any group other than 0 and 2, including out-of-range values, falls back to the sent
    		// list.
    		return sentFiles;
    }
    
    /**
     * Appends all given entries, then sorts the whole list by the holders' natural order.
     */
    public void addAllToList(List<MessageFileHolder> messageFileList, int group ){
    		
        List<MessageFileHolder> list = getListFor(group);    	
    	
        int originalSize = list.size();  
    	list.addAll(messageFileList);
    	LoggingFW.log(10000, this, StringDecoder.decode("") + originalSize + StringDecoder.decode("") + list.size() + StringDecoder.decode("") + machineId);
    	
    	// Sort the list after the data is loaded
    	Collections.sort(getListFor(group));    	
    }	
    
    /**
     * Calls trim on every holder in all three lists before cutting each list's length.
     */
    public void trimCache(){
    		
    		List<MessageFileHolder> list = getListFor(0);
    		for ( MessageFileHolder holder : list ){
    			holder.trim();
    		}
    		list = getListFor(1);
    		for ( MessageFileHolder holder : list ){
    			holder.trim();
    		}    			
    		list = getListFor(2);
    		for ( MessageFileHolder holder : list ){
    			holder.trim();
    		}
    		
    		// Keep the number of entries to 5000 or less
    		trimToSize(5000);
    		
    }
	
    /**
     * Builds the path from the group and the date parsed from the name; a name that cannot be
     * parsed counts as absent.
     */
    private static boolean fileExistsInFolder( String fileName, int group){
    	
    	File newFile;
		try {
			MessageFileHolder holder = new MessageFileHolder(fileName, group);    		
	    	newFile = new File(RulesEngine.resolveKey(group, holder.getFileDate()) + TGlob.FILE_SEP + fileName);
	    	return newFile.exists();		
		} catch (VelroniaException e) {
			return false;
		}    	
	}	
    
	/**
	 * Removes only the first matching entry and marks it deleted first, so other holders of the
	 * same object can see it was removed.
	 */
	private void removeByFileName(String fileName, int group){
		List<MessageFileHolder>  list = getListFor(group);
		for (int i=0; i < list.size(); i++){
			MessageFileHolder fileHolder = (MessageFileHolder)list.get(i);
			if ( fileHolder.getFileName() == null ){
				continue;
			}
			if ( fileHolder.getFileName().equals(fileName) ){
				fileHolder.setDeleted(true);
				list.remove(i);
				break;
			}
		}
		
	}
	
	/**
	 * Writes one file name per line and skips null entries; if the file cannot be opened the error
	 * is logged and nothing is written.
	 */
	private void writeFileNames(List<MessageFileHolder>  list, String instructionFile){

		long startTime = System.currentTimeMillis();
		
    	PrintWriter pw;
		try {
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(instructionFile)));
		} catch (FileNotFoundException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return;
		}
        MessageFileHolder holder;
        for ( int i=0; i < list.size(); i++ ){
			holder = (MessageFileHolder)list.get(i);
			if ( holder != null ){
				pw.println(holder.getFileName());
			}
        }
        

        pw.flush();
        pw.close();
        
        if (LoggingFW.isDebugEnabled(this)){
	        	LoggingFW.log(10000, this, StringDecoder.decode("") + (System.currentTimeMillis()-startTime) + StringDecoder.decode("") + instructionFile + StringDecoder.decode("") + list.size() + StringDecoder.decode(""));
        }
        
	}

	/**
	 * The master route is tried first; only when it declines or fails is the file moved on local
	 * disk.
	 */
	public boolean moveFile(String fileName, int sourceGroup, int destGroup, int reportProgram){

		if ( sendFileToMaster(fileName, sourceGroup, destGroup)){
			return true;
		}			
		
		String fileDate = MessageFileHolder.parseFileDate(fileName);
		File origFile = new File(RulesEngine.resolveKey(sourceGroup, fileDate) + TGlob.FILE_SEP + fileName );
		File newFile = new File(RulesEngine.resolveKey(destGroup, fileDate) + TGlob.FILE_SEP + fileName );
		
		// The companion name keeps all but the last four characters of the file name, so a
		// 12-character name keeps its first 8; names shorter than four throw
		// StringIndexOutOfBoundsException.
		File origInfoFile = new File(RulesEngine.resolveKey(sourceGroup, fileDate) + TGlob.FILE_SEP + fileName.substring(0, fileName.length()-4) + "" );
		File newInfoFile = new File(RulesEngine.resolveKey(destGroup, fileDate) + TGlob.FILE_SEP + fileName.substring(0, fileName.length()-4) + "" );

		// The message file and its companion must both exist in the source folder.
		if ( !(origFile.exists() && origInfoFile.exists()) ){
			return false;
		}
		
		// Move the recipient files before the message itself
		moveRecipientFiles(origFile, sourceGroup, destGroup, reportProgram);		
		
		// The companion is renamed only if the message rename worked, and the lists change only
		// when both renames succeed.
		if ( origFile.renameTo(newFile) && origInfoFile.renameTo(newInfoFile) ){
			// Delete from the old list 
			removeByFileName(fileName, sourceGroup);   	    			
			// Add to the new list
			addByFileName(fileName, destGroup);    

			return true;
		}			
		return false;

	}
	
	/**
	 * Returns false when the name cannot be parsed; it still returns true when addToCache returns
	 * early.
	 */
	public boolean addByFileName(String fileName, int group){
		try {
			MessageFileHolder fileHolder = new MessageFileHolder(fileName, group);
			addToCache(fileHolder);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}    		
		return false;
	}	    
	
    /**
     * Keeps the last maxSize entries of each list; for 5200 entries and 5000 as the limit,
     * beginIndex is 200 and entries 200 to 5199 are copied into a new Vector.
     */
    private void trimToSize(final int maxSize) {

        if ( receivedFiles.size() > maxSize ){
	        	List<MessageFileHolder> tempList = new Vector<MessageFileHolder>(1000, 1000);
	        	int beginIndex = (receivedFiles.size() - maxSize);
	        	tempList.addAll(receivedFiles.subList(beginIndex, receivedFiles.size()));
	        	// The tail is copied before clearing, since the sublist is a view of the list
	        	// being cleared.
	        	receivedFiles.clear();
	        	receivedFiles = tempList;
        }

        if ( sentFiles.size() > maxSize ){
	        	List<MessageFileHolder> tempList = new Vector<MessageFileHolder>(1000, 1000);
	        	int beginIndex = (sentFiles.size() - maxSize);
	        	tempList.addAll(sentFiles.subList(beginIndex, sentFiles.size()));
	        	sentFiles.clear();    	
	        	sentFiles = tempList;
        }
        
        if ( archivedFiles.size() > maxSize ){
	        	List<MessageFileHolder> tempList = new Vector<MessageFileHolder>(1000, 1000);
	        	int beginIndex = (archivedFiles.size() - maxSize);
	        	tempList.addAll(archivedFiles.subList(beginIndex, archivedFiles.size()));
	        	archivedFiles.clear();
	        	archivedFiles = tempList;
        }        
    }	    
	
}
