package com.velronia.syncrify.backup;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * The Disaster Recovery Monitor manages entries of all running threads. Nothing is written to 
 * the disk, everything happens in memory. 
 */
public class DRMonitor {
	private static final String LOG_TAG = "DRMonitor";
	private Hashtable<Long, FileProgress> entries = new Hashtable<Long, FileProgress>();	
	
	/**
	 * Returns an iterator to traverse the entries currently monitored
	 */
	public Iterator<FileProgress> entryIterator(){
		return entries.values().iterator();
	}
	
	private long counter = 0;
	
	/**
	 * Get the most recent counter value
	 */
	public long getCounter(){
		return counter;
	}

	

	private static DRMonitor instance = null;
	
	/**
	 * Removes the instance of the progress thread from the memory
	 * @param fp Instance of the progress to remove
	 * @return true on successful removal or when the entry has no file, and false otherwise.
	 */
	public boolean removeEntry( FileProgress fp ){
		if( fp == null)
			return false;
		
		// Must remove monitoring entry
		boolean b = entries.remove( Long.valueOf( fp.getKey() )) != null; // remove the object that is received
		
		if( fp.getFile() != null){
			if( b ) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + fp.getFile().getAbsolutePath() );
			}
			else {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + fp.getFile().getAbsolutePath() );
			}
		}
		else {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return true;
		}
		return b;
	}

	/**
	 * This is a Singleton
	 */
	private DRMonitor(){}
	public static DRMonitor getInstance(){
		if( instance == null )
			instance = new DRMonitor();
		return instance;
	}

	/**
	 * Creates a progress entry
	 */
	public synchronized FileProgress createEntry( File file ){
	
		if( file == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return new FileProgress(-1L); // return default to ignore the errors
		}
		LoggingFW.log(10000, "DRMonitor", StringDecoder.decode("") + file.getAbsolutePath());

		FileProgress f = new FileProgress(++counter);
		f.setFile( file );
		entries.put( counter, f);
		return f;
	}

}
