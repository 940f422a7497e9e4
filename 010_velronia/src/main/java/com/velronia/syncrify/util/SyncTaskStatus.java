/*
 * Tracks one sync task's progress and bookkeeping as mutable state that callers set: position
 * counters (current of total items, and done of currentTotal steps within the current item), byte
 * tallies, timing, flags and text fields. getProgressPercent combines the counters into an overall
 * percentage, and setCurrent clears the per-item counters whenever the position moves. A Hashtable
 * maps relative names to ChecksumFileInfo entries, lazily created sets hold included and excluded
 * SyncFolderRecords, and a lazily created list holds temporary files for deleteTempFiles.
 * setEnabled builds a DeleteRetentionCleaner from the folder path, so setFolderPath must come
 * first; matchesFilter and cleanup use that cleaner.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.transfer.TextResponse2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Status and progress of a single sync task.
 */
public class SyncTaskStatus {
	/**
	 * Codes returned by classifyType and resolveType; isPathReady treats any value above
	 * TYPE_FOLDER as at least a file.
	 */
	public static final int TYPE_FOLDER			= 0;
	public static final int TYPE_FILE			= 1;
	public static final int TYPE_LINK			= 2;

	private static final String EMPTY = "";
	
	/**
	 * Returns -1 while nothing can be measured on the first item. With step counts and several
	 * items, the result is the completed items' share plus this item's share divided by total:
	 * current 3 of total 4 with done 5 of currentTotal 10 gives iDonePct 50, a base of (2*100)/4 =
	 * 50, plus 50/4 = 12, so 62. With a single item it is just iDonePct. Values outside 0 to 100
	 * are logged as warnings but are still returned.
	 */
	public int getProgressPercent() {
		if (done == 0 && current <= 1) return -1;
		if(currentTotal == 0 && current <= 1) return -1;
		if(currentTotal != 0 && done != 0) {			
			int iDonePct = (done * 100) / currentTotal;
			
			// We are syncing more than one item.
			if(total > 1 && current > 0) {
				int iBaseIndex 				= 0;
				iBaseIndex 					= (((current -1) * 100) / total);
				iBaseIndex 					+= (iDonePct / total);				
				
				if(iBaseIndex > 100 || iBaseIndex < 0) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + iBaseIndex
							+ StringDecoder.decode("") + current 
							+ StringDecoder.decode("") + total
							+ StringDecoder.decode("") + done
							+ StringDecoder.decode("") + currentTotal );
					
				}
				
				return iBaseIndex;
				
			} else { // Just one item is being sync'd, return percent complete 
				if(iDonePct > 100 || iDonePct < 0) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + iDonePct
							+ StringDecoder.decode("") + done
							+ StringDecoder.decode("") + currentTotal );
				}
				return (iDonePct);
				
			}
		} else { // Being expanded
			// The early -1 checks leave only cases with current above 1 here, so the value counts
			// finished items only: current 3 of total 4 gives 50.
			int iActualIndex = 0;
			iActualIndex = (((current - 1) * 100) / total);
			if(iActualIndex < 0) return -1; // Special case
			if(iActualIndex > 100 || iActualIndex < 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + iActualIndex
						+ StringDecoder.decode("") + current
						+ StringDecoder.decode("") + total);
				
			}
			
			return iActualIndex;
		}
	}
	public void setCurrent(int current) {
		// Setting the same non-zero position again is ignored so that the current item's counts
		// survive; any real move, or 0 again, clears currentTotal and done because they belong to
		// the previous item.
		if(this.current == current && this.current != 0) return;
		
		this.current = current;
		this.currentTotal = 0;
		this.done 		= 0;
		
		LoggingFW.log(10000, this, StringDecoder.decode(""));
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public void putEntry(ChecksumFileInfo cfi, String sRelname) {
		// The debug log accepts a null cfi by showing chunk size -1, but the Hashtable then throws
		// NullPointerException for a null cfi or a null name.
		if(LoggingFW.isDebugEnabled(EMPTY)) {
			long lChunkSize = -1;
			if(cfi != null) lChunkSize = cfi.getChunkSize();			
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") 
					+ sRelname
					+ StringDecoder.decode("") + m_sName
					+ StringDecoder.decode("") + m_sFolderPath
					+ StringDecoder.decode("") + lChunkSize);
			
		}
		this.entries.put(sRelname, cfi);
	}
	public boolean isEnabled()		{ return enabled; }
	public boolean isReady()		{ return ready; }
	public void setMode(int mode) 	{ m_iMode = mode; }
	public void setTarget(String target) { this.target = target; }
	public void setAttempts(int attempts) { this.attempts = attempts; }
	public int getEntryCount() 		{ return entries.size(); } 
	public void setDetails(String details) { this.details = details; }
	public String getType() { return type; }
	public void incrementCurrentTotal() { currentTotal ++; }
	public boolean isComplete() { return complete; }
	public String getDetails() { return details; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public void setPrefix(String prefix) { this.prefix = prefix; }
	public void addBytesDone(long bytes) { m_lBytesDone += bytes; }
	public String getDescription() { return description; }
	
	// -------------------------------------------------------------
	public boolean isExpired() {
		// A deadline of zero or less, such as the constructor's -1, means the task never expires.
		if(deadline <= 0) return false;
		if(deadline < System.currentTimeMillis()) return true;
		return false;		
	}
	/**
	 * A null path throws NullPointerException from startsWith; with typeCheck, classifyType must
	 * also report a file or link.
	 */
	public boolean isPathReady(boolean typeCheck) {
		if(typeCheck) { // Also check the type is at least File 
			if(path.startsWith(EMPTY)) {
				if(classifyType() > TYPE_FOLDER) { // At least a File
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else { // Just check the path
			return path.startsWith(EMPTY);	
		}
	}
	public void setMessage(String sMessage) { m_sMessage = sMessage; }
	public void setLastActivity(long lLastActivity) { m_lLastActivity = lLastActivity; }
	public void setDescription(String description) { this.description = description; }
	public void addBytesTotal(long bytes) { m_lBytesTotal += bytes; }
	public void setCurrentTotal(int currentTotal) { this.currentTotal = currentTotal; }
	public String getOrigin() { return m_sOrigin; }
	public int getMode() { return m_iMode; }
	public long getStartTime() { return m_lStartTime; }
	public long getDeadline() { return deadline; }
	public long getTimestamp() { return timestamp; }
	public void setSizeBytes(long l) { m_lSizeBytes = l; } 
	public int getSize() { return size; }
	public void setDeadline(long deadline) { this.deadline = deadline;  }
	public void setType(String type) { this.type = type; }
	public void addTempFile(File temp) {
		// Created on first use; deleteTempFiles sets it back to null afterwards.
		if(m_listTempFiles == null) m_listTempFiles = new ArrayList<File>();
		
		m_listTempFiles.add(temp);
	}
	/**
	 * Tests codes 4, 3 and 5 of TextResponse2 in that order and maps them to folder, link and
	 * file; the first match wins, and an unrecognised or null type is logged as an error and
	 * handled as a folder.
	 */
	public int resolveType() {
		TextResponse2 tr2 = new TextResponse2(0, 0L);
		if(tr2.isType(type, 4)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return TYPE_FOLDER;
		} else if(tr2.isType(type, 3)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return TYPE_LINK;
		} else if(tr2.isType(type, 5)) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return TYPE_FILE;
			
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode("") + type + StringDecoder.decode(""));
			
		}	
		
		return TYPE_FOLDER; // If type is unknown, we treat it as dir
	}
	public void setRecursive(boolean recursive) { 
		// state moves to 1 here and to 2 in setFinished, and the constructor starts it at 0;
		// calling this after setFinished puts state back to 1.
		this.state = 1;
		this.recursive = recursive; 
	}
	public int getDone() { return done; }
	public int getAttempts() { return attempts; }
	
	@Override
	public void finalize() { // Supposed to be called by Java Garbage collector
		// Undoes the constructor's increment, so instanceCount counts instances that have been
		// built and not yet finalized.
		instanceCount --;
	}
	public void setDryRunAndReady(boolean dryrun, boolean ready) {
		dryRun 		= dryrun;  
		this.ready 	= ready;
	}
	public boolean isStale() { 
		// JobRegistry.systemLimit is read as a number of hours and measured against timestamp.
		return isOlderThan((float) JobRegistry.systemLimit); 	
	}
	public String getFolderPath() { return m_sFolderPath; }
	public void setFolderPath(String folderPath) { m_sFolderPath	= folderPath; }
	public boolean isDryRun() { return dryRun; }
	public long getBytesTotal() { return m_lBytesTotal; }
	public void setSkipped(int skipped) { this.skipped = skipped; }
	public boolean isFinished() { return finished; }
	public void addByteCount(long bytes) { byteCount += bytes; } 
	/**
	 * Every instance adds one to the shared instanceCount; index and deadline start at -1, meaning
	 * no index and no deadline.
	 */
	public SyncTaskStatus() {
		state 		= 0;
		current 	= 	0;
		
		index	= -1;
		m_lBytesDone	= 0;
		skipped	= 0;
		deadline		= -1;
		m_iDepth	= 0;
		done = 0;
		currentTotal = 0;
		total		= 0;
		instanceCount ++;
	}
	public String getReason() { return reason; }
	public void setExitCode(int exitCode) { this.exitCode = exitCode; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public int classifyType() {
		TextResponse2 tr2 = new TextResponse2(0, 0L); // Just want to access the methods
		// A type that does not match code 7 is a folder; within code 7, code 8 means file and
		// anything else means link.
		if(!tr2.isType(type, 7))
			return TYPE_FOLDER;
		else {
			if(tr2.isType(type, 8)) {
				return TYPE_FILE;
			} else {
				return TYPE_LINK;
			}
		}
	}
	public void setOrigin(String origin) { this.m_sOrigin = origin; }
	public int getIndex() { return index; }
	public long getElapsed() { return elapsed; }
	public void incrementDone() { done ++; } 
	public long getSizeBytes() { return m_lSizeBytes; }
	public String getMessage() { return m_sMessage; }
	public int getSkipped() { return skipped; }
	public long getBytesDone() { return m_lBytesDone; }
	public int getExitCode() { return exitCode; }
	public ChecksumFileInfo getEntry(String sTargetFile) { return entries.get(sTargetFile); }
	public void setComplete(boolean complete) { this.complete = complete; 	}
	public void addExcluded(SyncFolderRecord record) {
		// Created on first use, so iterateExcluded returns null until a record is added.
		if(excluded == null) excluded = new HashSet<SyncFolderRecord>();
		excluded.add(record); 
	}
	public void setFinished(boolean finished) { 
		state = 2;
		this.finished = finished; 
	}
	public int getErrors() { return errors; }
	public void setErrors(int errors) { this.errors = errors; }
	public void setEnabled(boolean enabled) { 
		this.enabled = enabled; 
		// A new cleaner is built from the current folder path on every call, including when
		// disabling, so matchesFilter and cleanup use it after any call to setEnabled.
		deleteCleaner = new DeleteRetentionCleaner(m_sFolderPath);
	}
	public String getTarget() { return target; }
	/**
	 * Joins current and total with a decoded separator between them.
	 */
	public String getPositionText() { return current + StringDecoder.decode("") + total; }
	public int getDepth() { return m_iDepth; }
	public void removeEntry(String sRelName, int iCount) {
		// iCount is used only in the debug message; removing a name that isn't present changes
		// nothing and only logs a different message.
		final ChecksumFileInfo cfi = entries.remove(sRelName);

		if(LoggingFW.isDebugEnabled(EMPTY)) {
			if(cfi == null) {
				LoggingFW.log(10000, EMPTY,
						StringDecoder.decode("") + iCount +
						StringDecoder.decode("") + sRelName
						+ StringDecoder.decode("") + m_sName
						+ StringDecoder.decode("") + m_sFolderPath
						+ StringDecoder.decode(""));
				
			} else {
				LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + iCount
						+ StringDecoder.decode("") + sRelName
						+ StringDecoder.decode("") + m_sName
						+ StringDecoder.decode("") + m_sFolderPath
						+ StringDecoder.decode("") + cfi.getChunkSize()
						+ StringDecoder.decode("") + cfi.getTargetFile());
			}
		}
	}
	public void deleteTempFiles() {
		if(m_listTempFiles == null) return;
		
		// A false return from File.delete is ignored, and any Throwable ends the loop silently;
		// the list is dropped either way, so remaining files are not tried again.
		try {
	    	Iterator<File> iter = m_listTempFiles.iterator();
			while(iter.hasNext()) {
	    		File fl = (File) iter.next();
	    		fl.delete();
			}
    	} catch (Throwable t) {
    		// Don't do anything
    	}
    	m_listTempFiles = null;
	}
	public Iterator<SyncFolderRecord> getRecordIterator() { 
		// Returns null rather than an empty iterator before the first addRecord, so callers must
		// check for null.
		if(records == null) return null;
		
		return records.iterator();
		
	}
	public long getByteCount() { return byteCount; }
	public boolean isRecursive() { return recursive; }
	
	public String getDisplayName() { return displayName; }

	public void setReason(String reason) { this.reason = reason; }
	public int getTotal() { return total;}
	public String getPath() { return path; }
	public void setDepth(int iDepth) { this.m_iDepth = iDepth; }
	public void setElapsed(long elapsed) { this.elapsed = elapsed; }
	public boolean isOlderThan(float f) { // f is in hours
		// 3.6E06 is milliseconds per hour: f = 2 means timestamp is more than 7200000 ms before
		// now; a timestamp of 0 counts as older for any ordinary f.
		if(System.currentTimeMillis() - 3.6E06F * f > timestamp) return true;
		return false;
	}
	public void setDetailsWithPrefix(String sBase, String sPrefixed) {
		// With prefix "/base" and sPrefixed "/base/x", details become sBase + "/x"; otherwise a
		// space separates them, and a null sPrefixed appends the text "null".
		if(sPrefixed != null && prefix != null	// It has a prefix
				&& sPrefixed.startsWith(prefix)) { 

			sPrefixed = sPrefixed.substring(prefix.length()); 
			setDetails(sBase + sPrefixed);
		} else {
			setDetails(sBase + " " + sPrefixed); // No prefix found
		}
	}
	public boolean matchesFilter(String sFilter) {
		if(deleteCleaner != null) {
			return deleteCleaner.isRegistered(sFilter);
		} else {
			return false; // Not enabled, so there is no cleaner
		}		
	}
	public void clearEntries() { entries.clear();	}
	public void setStartTime(long startTime) { this.m_lStartTime = startTime; }
	public Iterator<ChecksumFileInfo> iterateEntries() { return entries.values().iterator(); }
	public int getCurrentTotal() { return currentTotal; }
	public String getName() { return m_sName; }
	@Override
	public String toString() {
		// Writes name, folder path, path, size, timestamp and details, one per line, each line
		// ending in CRLF.
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode("")).append(m_sName).append("\r\n");
		sb.append(StringDecoder.decode("")).append(m_sFolderPath).append("\r\n");
		sb.append(StringDecoder.decode("")).append(path).append("\r\n");
		sb.append(StringDecoder.decode("")).append(FileUtil.formatDate(m_lSizeBytes)).append("\r\n");
		sb.append(StringDecoder.decode("")).append(FileUtil.formatDate(timestamp)).append("\r\n");
		sb.append(StringDecoder.decode("")).append(details).append("\r\n");
		return sb.toString();
	}
	public int getState() { return state; }
	public void setName(String name) { m_sName = name; }
	public void setPath(String path) { this.path = path; }
	public void incrementCurrent() { current ++; }
	public void setStopped(boolean stopped) { this.stopped = stopped; }
	public long getLastActivity() { return m_lLastActivity; }
	public void addRecord(SyncFolderRecord record) {
		if(records == null) records = new HashSet<SyncFolderRecord>();
		records.add(record);
		
	}
	public int getCurrent() { return current; }
	public void cleanup() {
		// Does nothing until setEnabled has built a cleaner; passes true to the cleaner's cleanup.
		if(deleteCleaner != null) deleteCleaner.cleanup(true);
	}
	public void setIndex(int iIndex) {
		this.index = iIndex;
	}
	public void setSize(int size) { this.size = size; }
	public boolean isStopped() { return stopped; }

	public Iterator<SyncFolderRecord> iterateExcluded() {
		if(excluded == null) return null;
		return excluded.iterator();
	}

	private String path	= null;
	private String m_sName			= null;
	private String m_sFolderPath	= null;
	private String type	= null;
	private String m_sMessage		= null;
	private String description		= null;
	private String details			= null;
	private String m_sOrigin		= null;
	private String prefix			= null;
	private long timestamp			= 0;
	private long m_lSizeBytes		= 0;
	private int size				= 0;
	private int state				= 0;
	private int m_iMode				= 0;
	private boolean enabled			= false;
	private long byteCount			= 0;
	private long m_lBytesDone		= 0;
	private boolean recursive		= false;
	
	/**
	 * Hashtable is synchronized and rejects null keys and values; it starts with a capacity of 11.
	 */
	private Map<String, ChecksumFileInfo> 	entries		= new Hashtable<String, ChecksumFileInfo>(11);
	private Set<SyncFolderRecord> 			records		= null;
	/**
	 * Shared by all instances: the constructor increments it and finalize decrements it.
	 */
	public static long instanceCount = 0;	

	private boolean dryRun			= false;
	private int exitCode 			= 0;
	private int index				= -1;
	private long elapsed 			= 0;
	private int total 				= 0;
	private int current 			= 0;
	private boolean complete		= false;
	private String reason			= null;
	private int skipped				= 0;
	private String target			= null;
	private int attempts			= 0;
	private int errors				= 0;
	private boolean finished		= false;
	private Set<SyncFolderRecord> 	excluded		= null;
	private boolean stopped			= false;
	private int m_iDepth			= 0;
	private long m_lStartTime		= 0;
	private boolean ready			= false;
	private long m_lLastActivity	= 0;
	private int done = 0; // Different to current, this is per record
	/**
	 * Number of steps counted for the current item; incrementCurrentTotal raises it and setCurrent
	 * resets it to 0.
	 */
	private int currentTotal		= 0;
	private List<File> m_listTempFiles	= null;
	private long deadline			= -1;
	private String displayName	= null;
	
	private long m_lBytesTotal		= 0;	
	
	private DeleteRetentionCleaner deleteCleaner = null;
	
}
