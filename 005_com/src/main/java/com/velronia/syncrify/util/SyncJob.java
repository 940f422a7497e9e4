/*
 * Holds the state of one synchronization job: its identity (label, server, paths), a keyed table
 * of per-file transfer states, sets of folder entries, counters for files, bytes, errors and
 * passes, and timing values for staleness and expiry checks. Most members are plain accessors, but
 * several setters have side effects: setPassNumber resets the per-pass file counters, setCompleted
 * and setForced overwrite the shared mode, and setValidated builds the filter rules from the
 * server name. getProgressPercent combines the per-pass counters with the pass number and count.
 * getVersionType and getTransferMode interpret the raw version string through flag checks.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.transfer.StatusResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncJob {
	
	public static final int MODE_COMPLETED = 2;
	public static final int MODE_FORCED = 1;
	public static final int MODE_NONE = 0;
	
	/**
	 * Counts instances not yet finalized: the constructor increments it and finalize decrements it
	 * when the garbage collector finalizes an instance.
	 */
	public static long instanceCount = 0;

	private static final String EMPTY = "";
	
	private List<File> pendingDeletes;
	private String rawVersion;
	private boolean verified;
	private long totalSize;
	private int limit;
	private Set<FolderCacheEntry> entries;
	private int parallelism;
	private String label;
	private long modifiedTime;
	private long startTime;
	private String sourcePath;
	private long totalBytes;
	private String destination;
	private int processedCount;
	private int passNumber;
	private Map<String,FileTransferState> itemsByName = new Hashtable<String,FileTransferState>(11);
	private long transferredBytes;
	private FilterRules filter;
	private boolean forced;
	private int priority;
	private String statusMessage;
	private int errorLevel;
	private long lastCheckTime;
	private String prefixToStrip;
	private boolean ignoreErrors;
	/**
	 * Holds whichever of MODE_FORCED or MODE_COMPLETED was set last by setForced or setCompleted,
	 * or MODE_NONE if neither has been called.
	 */
	private int mode = MODE_NONE;
	private long lastBackupTime;
	private int errorCount;
	private boolean completed;
	private Set<FolderCacheEntry> pendingItems;
	private String serverName;
	private String currentDir;
	private String tag;
	private int retryCount;
	private long processedBytes;
	private String lastResult;
	private int attemptCount;
	private boolean recursive;
	private boolean skipped;
	private int totalFiles;
	private String message;
	private int passCount;
	private boolean readOnly;
	private long expiryTime;
	private int statusCode;
	private String backupName;
	private int threadCount;
	private long queuedTime;
	private boolean extendedMode;
	
	public SyncJob() {
		passNumber = 0;
		// Constructor defaults: statusCode -1, expiryTime -1 (treated as no expiry by isExpired),
		// and counters at zero.
		statusCode = -1;
		processedBytes = 0;
		errorLevel = 0;
		expiryTime = -1;
		priority = 0;
		processedCount = 0;
		totalFiles = 0;
		passCount = 0;
		instanceCount++;
	}
	
	@Override
	public void finalize() {
		instanceCount--;
	}
	
	public boolean hasCurrentDir( boolean collecting ) {
		if( collecting  ) {
			// When collecting, the directory test must also pass together with a non-zero version
			// type from the raw version flags.
			if( currentDir.startsWith( "" ) && getVersionType() > 0 ) {
				return true;
			}
			return false;
		}
		return currentDir.startsWith( "" );
	}
	
	public String getCurrentDir() {
		return currentDir;
	}

	public void setCurrentDir( String backupDir) {
		this.currentDir = backupDir;
	}

	/**
	 * Returns true, when the last time this {@link SyncJob} was checked 
	 * was more than the number of hours specified by the value of the parameter
	 * @param hours
	 * @return
	 */
	public boolean isStale( float hours ) {
		// Subtracts the window in milliseconds from the current time: for 2 hours that is
		// 7,200,000 ms, and the job is stale when its last check is earlier than that point.
		float diffHours = System.currentTimeMillis() - 60 * 60 * 1000.0f * hours;
		if( diffHours > lastCheckTime ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same as {@link #isStale(float)} using the configured default number of hours
	 * @return
	 */
	public boolean isStaleByDefault() {
		// Uses SessionRegistry.MAX_SESSIONS, cast to float, as the number of hours.
		return isStale( (float) SessionRegistry.MAX_SESSIONS );
	}
	
	public boolean isExpired() {
		// A value of zero or below, such as the constructor's -1, means the job never expires.
		if( expiryTime <= 0 ) {
			return false;
		}
		if( expiryTime < System.currentTimeMillis() ) {
			return true;
		}
		return false;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getParallelism() {
		return parallelism;
	}

	public void setParallelism(int parallelism) {
		this.parallelism = parallelism;
	}

	public void addItem( FileTransferState fe, String key ) {
		// The size is only looked up for the debug message, so a null state is tolerated here but
		// not by the Hashtable put below.
		if (LoggingFW.isDebugEnabled( EMPTY )) {
			long size = -1;
			if( fe != null ) {
				size = fe.getSize();
			}
			LoggingFW.log( 10000, EMPTY, unnamed.F.c("") + key + unnamed.F.c("") + label + unnamed.F.c("") + serverName + unnamed.F.c("") + size );
		}
		// Replaces any existing state under the same key; Hashtable throws NullPointerException
		// for a null key or a null value.
		itemsByName.put( key, fe );
	}
	
	public void removeItem( String key, int reason ) {
		// The entry is removed before logging, so removal happens whether or not debug logging is
		// on; reason only appears in the log message.
		FileTransferState removed = itemsByName.remove( key );
		if (LoggingFW.isDebugEnabled( EMPTY )) {
			if( removed == null ) {
				LoggingFW.log( 10000, EMPTY, unnamed.F.c("") + reason + unnamed.F.c("") + key + unnamed.F.c("") + label
						+ unnamed.F.c("") + serverName + unnamed.F.c("") );
				return;
			}
			LoggingFW.log( 10000, EMPTY, unnamed.F.c("") + reason + unnamed.F.c("") + key + unnamed.F.c("") + label
					+ unnamed.F.c("") + serverName + unnamed.F.c("") + removed.getSize()
					+ unnamed.F.c("") + removed.getFile() );
		}
	}
	
	public FileTransferState getItem( String key ) {
		return itemsByName.get( key );
	}
	
	public int getItemCount() {
		return itemsByName.size();
	}
	
	public void clearItems() {
		itemsByName.clear();
	}
	
	public Iterator<FileTransferState> iterateItems() {
		// Iterates the live values of the table; changing the table other than through this
		// iterator while iterating makes Hashtable's fail-fast iterator throw
		// ConcurrentModificationException.
		return itemsByName.values().iterator();
	}
	
	public void setOptions(boolean verify, boolean readOnly) {
		// The first argument is stored as the flag that isRecursive returns.
		recursive = verify;
		this.readOnly = readOnly;
	}
	
	public boolean isRecursive() {
		return recursive;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public int getPassNumber() {
		return passNumber;
	}
	
	/**
	 * Changing the pass number resets the file counters of the pass
	 */
	public void setPassNumber( int passNumber ) {
		// Also resets when the current pass number is 0, so the first call always clears
		// totalFiles and processedCount, even when passing 0.
		if( passNumber != this.passNumber || this.passNumber == 0 ) {
			this.passNumber = passNumber;
			totalFiles = 0;
			processedCount = 0;
			LoggingFW.log( 10000, this, unnamed.F.c("") );
		}
	}
	
	public void incrementPassNumber() {
		// Unlike setPassNumber, this does not reset the per-pass counters.
		passNumber++;
	}
	
	public int getPassCount() {
		return passCount;
	}
	
	public void setPassCount( int passCount ) {
		this.passCount = passCount;
	}
	
	public String getPassDescription() {
		return passNumber + unnamed.F.c("") + passCount;
	}
	
	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted(boolean value) {
		// Mode is set even when value is false, so getMode reflects the last of setCompleted and
		// setForced to be called.
		mode = 2;
		completed = value;
	}
	
	public boolean isForced() {
		return forced;
	}
	
	public void setForced( boolean value ) {
		// Mode becomes MODE_FORCED whatever the value passed.
		mode = 1;
		forced = value;
	}
	
	public int getMode() {
		return mode;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}
	
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public boolean isSkipped() {
		return skipped;
	}
	
	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public void addPendingDelete( File file ) {
		if( pendingDeletes == null) {
			pendingDeletes = new ArrayList<File>();
		}
		pendingDeletes.add( file );
	}
	
	/**
	 * Deletes all files registered with {@link #addPendingDelete(File)}; failures are ignored
	 */
	public void deletePendingFiles() {
		// Nothing to do when no file was ever registered.
		if( pendingDeletes == null ) {
			return;
		}
		try {
			Iterator<File> iter = pendingDeletes.iterator();
			while( iter.hasNext() ) {
				// The result of delete is ignored, and a thrown error stops the loop, leaving the
				// remaining files undeleted.
				iter.next().delete();
			}
		} catch( Throwable e ) {
			// ignored
		}
		// The list is dropped even after an error, so files are never retried by a later call.
		pendingDeletes = null;
	}
	
	public void addEntry( FolderCacheEntry item ) {
		if( entries == null ) {
			entries = new HashSet<FolderCacheEntry>();
		}
		entries.add( item );
	}
	
	public Iterator<FolderCacheEntry> iterateEntries() {
		if( entries == null ) {
			// Returns null rather than an empty iterator when no entry was ever added, so callers
			// must check for null.
			return null;
		}
		return entries.iterator();
	}
	
	public void addPendingItem( FolderCacheEntry item ) {
		if( pendingItems == null ) {
			pendingItems = new HashSet<FolderCacheEntry>();
		}
		pendingItems.add( item );
	}
	
	public Iterator<FolderCacheEntry> iteratePendingItems() {
		if( pendingItems == null ) {
			// Returns null when no pending item was ever added, as with iterateEntries.
			return null;
		}
		return pendingItems.iterator();
	}

	public int getTotalFiles() {
		return totalFiles;
	}
	
	public void setTotalFiles( int totalFiles ) {
		this.totalFiles = totalFiles;
	}
	
	public void incrementTotalFiles() {
		totalFiles++;
	}
	
	public int getProcessedCount() {
		return processedCount;
	}
	
	public void incrementProcessedCount() {
		processedCount++;
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public void setRetryCount( int retryCount ) {
		this.retryCount = retryCount;
	}
	
	public int getAttemptCount() {
		return attemptCount;
	}
	
	public void setAttemptCount( int attemptCount ) {
		this.attemptCount = attemptCount;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode( int statusCode ) {
		this.statusCode = statusCode;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}
	
	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getLastCheckTime() {
		return lastCheckTime;
	}
	
	public void setLastCheckTime(long heartBeat) {
		this.lastCheckTime = heartBeat;
	}
	
	public long getLastBackupTime() {
		return lastBackupTime;
	}
	
	public void setLastBackupTime(long refresh) {
		this.lastBackupTime = refresh;
	}
	
	public long getExpiryTime() {
		return expiryTime;
	}
	
	public void setExpiryTime( long expiryTime ) {
		this.expiryTime = expiryTime;
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}
	
	public void addTotalBytes( long bytes ) {
		totalBytes += bytes;
	}
	
	public long getProcessedBytes() {
		return processedBytes;
	}
	
	public void addProcessedBytes( long bytes ) {
		processedBytes += bytes;
	}
	
	public long getTransferredBytes() {
		return transferredBytes;
	}
	
	public void addTransferredBytes( long bytes ) {
		transferredBytes += bytes;
	}
	
	public void setRawVersion( String rawVersion ) {
		this.rawVersion = rawVersion;
	}
	
	public String getRawVersion() {
		return rawVersion;
	}
	
	public int getVersionType() {
		// Each check uses a new StatusResponse: result 0 when flag 7 is unset, 1 when flags 7 and
		// 8 are both set, 2 when only flag 7 is set.
		if( !new StatusResponse( 0, 0L ).isFlagSet( rawVersion, 7 )) {
			return 0;
		}
		if( new StatusResponse( 0, 0L ).isFlagSet( rawVersion, 8 )) {
			return 1;
		}
		return 2;
	}
	
	public int getTransferMode() {
		StatusResponse response;
		// Flags are tested in the order 4, 3, 5, so when several are set the first match wins:
		// flags 3 and 5 together give 2.
		if( ( response = new StatusResponse( 0, 0L )).isFlagSet( rawVersion, 4 )) {
			LoggingFW.log( 10000, EMPTY, unnamed.F.c("") );
			return 0;
		}
		if( response.isFlagSet( rawVersion, 3 )) {
			LoggingFW.log( 10000, EMPTY, unnamed.F.c("") );
			return 2;
		}
		if( response.isFlagSet( rawVersion, 5 )) {
			LoggingFW.log( 10000, EMPTY, unnamed.F.c("") );
			return 1;
		}
		// No known flag is set: the raw version is logged at level 40000 and 0 is returned, the
		// same as for flag 4.
		LoggingFW.log( 40000, this, unnamed.F.c("") + rawVersion + unnamed.F.c("") );
		return 0;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag( String tag ) {
		this.tag = tag;
	}
	
	public String getLastResult() {
		return lastResult;
	}
	
	public void setLastResult( String lastResult ) {
		this.lastResult = lastResult;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage( String message ) {
		this.message = message;
	}
	
	public String getBackupName() {
		return backupName;
	}
	
	public void setBackupName( String backupName ) {
		this.backupName = backupName;
	}
	
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}
	
	public void setIgnoreErrors( boolean ignoreErrors ) {
		this.ignoreErrors = ignoreErrors;
	}
	
	public void setPrefixToStrip( String prefixToStrip ) {
		this.prefixToStrip = prefixToStrip;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public void setStatusMessage( String statusMessage ) {
		this.statusMessage = statusMessage;
	}
	
	/**
	 * Builds the status message from the action and the path, removing the prefix to strip from the path when present
	 */
	public void setStatusMessage( String action, String path ) {
		// With a matching prefix the rest of the path follows the action directly: action "Copy",
		// prefix "/data" and path "/data/a.txt" give "Copy/a.txt". Otherwise a space separates
		// them, and a null path gives the action followed by "null".
		if( path != null && prefixToStrip != null && path.startsWith( prefixToStrip )) {
			setStatusMessage( action + path.substring( prefixToStrip.length() ));
			return;
		}
		setStatusMessage( action + " " + path );
	}

	public boolean isValidated() {
		return verified;
	}
	
	/**
	 * Also creates the filter rules for the current server name
	 */
	public void setValidated( boolean verified ) {
		this.verified = verified;
		// Builds new filter rules on every call from the server name at that moment, so
		// setServerName must come first; until this is called, isFiltered returns false.
		filter = new FilterRules( serverName );
	}
	
	public boolean isFiltered( String path ) {
		if( filter != null ) {
			return filter.isRecorded( path );
		}
		return false;
	}
	
	public void activateFilter() {
		if( filter != null ) {
			filter.setEnabled( true );
		}
	}
	
	/**
	 * @return
	 * Overall progress in percent across all passes, or -1 when it cannot be determined yet
	 */
	public int getProgressPercent() {
		// No estimate is given on the first pass until files are both counted and processed.
		if( processedCount == 0 && passNumber <= 1 ) {
			return -1;
		}
		if( totalFiles == 0 && passNumber <= 1 ) {
			return -1;
		}
		if( totalFiles != 0 && processedCount != 0 ) {
			int percent = processedCount * 100 / totalFiles;
			// Few files give an unreliable estimate
			if( totalFiles < 10 && percent > 25 ) {
				percent = 25;
			}
			if( passCount > 1 && passNumber > 0 ) {
				int completedPasses;
				// Completed passes plus this pass's share: with passCount 3, passNumber 2 and 50
				// of 200 files, percent is 25, completedPasses is 100 / 3 = 33, and overall is 33
				// + 25 / 3 = 41.
				int overall = ( completedPasses = ( passNumber - 1 ) * 100 / passCount ) + percent / passCount;
				if (LoggingFW.isDebugEnabled( EMPTY )) {
					LoggingFW.log( 10000, EMPTY, unnamed.F.c("") + passCount + unnamed.F.c("") + passNumber
							+ unnamed.F.c("") + completedPasses + unnamed.F.c("") + percent + unnamed.F.c("") + overall
							+ unnamed.F.c("") + totalFiles + unnamed.F.c("") + processedCount );
				}
				// Out-of-range values are only logged, not clamped, and are still returned.
				if( overall > 100 || overall < 0 ) {
					LoggingFW.log( 30000, this, unnamed.F.c("") + overall + unnamed.F.c("") + passNumber
							+ unnamed.F.c("") + passCount + unnamed.F.c("") + processedCount
							+ unnamed.F.c("") + totalFiles );
				}
				return overall;
			}
			if( percent > 100 || percent < 0 ) {
				LoggingFW.log( 30000, this, unnamed.F.c("") + percent + unnamed.F.c("") + processedCount
						+ unnamed.F.c("") + totalFiles );
			}
			return percent;
		}
		int percent;
		// Reached on a later pass whose counters are still zero: passNumber 3 with passCount 4
		// gives 50. passCount must be non-zero here, as integer division by zero throws
		// ArithmeticException.
		if( ( percent = ( passNumber - 1 ) * 100 / passCount ) < 0 ) {
			return -1;
		}
		if( percent > 100 || percent < 0 ) {
			LoggingFW.log( 30000, this, unnamed.F.c("") + percent + unnamed.F.c("") + passNumber
					+ unnamed.F.c("") + passCount );
		}
		return percent;
	}
	
	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount( int threadCount ) {
		this.threadCount = threadCount;
	}

	public long getQueuedTime() {
		return queuedTime;
	}

	public void setQueuedTime( long queuedTime ) {
		this.queuedTime = queuedTime;
	}

	public boolean isExtendedMode() {
		return extendedMode;
	}

	public void setExtendedMode( boolean extendedMode ) {
		this.extendedMode = extendedMode;
	}

	public void addTotalSize( long size ) {
		totalSize += size;
	}
	
	@Override
	public String toString() {
		// Six lines, each ending in CRLF: label, server name, current directory, start time, last
		// check time and status message.
		StringBuffer buffer = new StringBuffer( 512 );
		buffer.append( unnamed.F.c("") ).append( label ).append( "\r\n" );
		buffer.append( unnamed.F.c("") ).append( serverName ).append( "\r\n" );
		buffer.append( unnamed.F.c("") ).append( currentDir ).append( "\r\n" );
		buffer.append( unnamed.F.c("") ).append( CommonUtil.formatDateTime( startTime ) ).append( "\r\n" );
		buffer.append( unnamed.F.c("") ).append( CommonUtil.formatDateTime( lastCheckTime ) ).append( "\r\n" );
		buffer.append( unnamed.F.c("") ).append( statusMessage ).append( "\r\n" );
		return buffer.toString();
	}
	
}
