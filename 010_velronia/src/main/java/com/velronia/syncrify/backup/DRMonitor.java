package com.velronia.syncrify.backup;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.StringDecoder;

public class DRMonitor {

	private Hashtable<Long, FileTransferStatus> activeTransfers;
	private long idCounter;
	
	private static DRMonitor instance	= null;
	
	private static final String LOG_SOURCE = "DRMonitor";

	public long getIdCounter() {
		return idCounter;
	}
	
	/**
	 * Monitor a new file transfer operation
	 * @param file File being tracked
	 * @return Status object of the tracked transfer
	 */
	public synchronized FileTransferStatus startTracking(File file) {

		if (file == null) { // Without a file, return an untracked status object
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return new FileTransferStatus(-1);
		} else {
			LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + file.getAbsolutePath());
		}

		idCounter++;
		FileTransferStatus fts = new FileTransferStatus(idCounter);
		fts.setFile(file);
		
		activeTransfers.put(new Long(idCounter), fts);
		return fts;
	}
	
	public static DRMonitor getInstance() {
		if (instance == null) {
			instance = new DRMonitor();
		}
		return instance;
	}
	
	/**
	 * Stops monitoring a file transfer
	 * @param fts FileTransferStatus object returned by {@link #startTracking(File)}
	 * @return true if monitoring associated with the object has been successfully stopped
	 */
	public boolean stopTracking(FileTransferStatus fts) {
		if (fts == null) {
			return false;
		}
		boolean success = (activeTransfers.remove(new Long(fts.getId())) != null);
		if (fts.getFile() == null) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			success = true;
		} else {
			if (success) {
				LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + fts.getFile().getAbsolutePath());
			} else {
				LoggingFW.log(10000, LOG_SOURCE, StringDecoder.decode("") + fts.getFile().getAbsolutePath());
			}
		}
		return success;
	}
	
	public Iterator<FileTransferStatus> iterateActiveTransfers() {
		return activeTransfers.values().iterator();
	}
	
	
	// Hidden constructor
	private DRMonitor() {
		activeTransfers = new Hashtable<Long, FileTransferStatus>();
		idCounter = 0;
	}
}
